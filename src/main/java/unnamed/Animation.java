package unnamed;

/** Something a SceneNode runs every frame. */
public abstract class Animation {
    /** Moves the animation on by dt seconds. */
    public abstract void advance(float dt);

    public void dispose() {
    }
}
