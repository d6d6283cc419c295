package unnamed;

/**
 * Adds no members and only gives MngHeader a separate final type.
 */
public final class DefaultScene extends MngHeader {}
