package unnamed;

/**
 * Adds no members and only gives PositionState a separate final type.
 */
public final class DefaultScene extends PositionState {}
