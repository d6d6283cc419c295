package unnamed;

/**
 * The animation every Entity is created with. An Entity has nothing that moves on its own, so
 * it does nothing.
 */
public final class EntityAnimator extends Animation {
    public EntityAnimator(Entity entity) {
    }

    public void advance(float dt) {
    }
}
