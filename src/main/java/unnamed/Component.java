package unnamed;

/**
 * A widget that an Entity holds (a Label): its name, position and size relative to the Entity,
 * visual state and how it reacts to the pointer.
 */
public abstract class Component {
    public MutableString name;
    public int x;
    public int y;
    public int width;
    public int height;
    public int layer;
    /** 0 normal, 1 pressed or on. */
    public int state;
    public int id;
    public Object tag;
    /** The Entity that holds it. */
    public SceneNode parent;
    /** A disabled component is neither painted nor hit by the pointer. */
    public boolean enabled = true;
    /** 0 inert, 1 push button, 2 toggle. */
    public int mode;

    public Component() {
        name = MutableString.create();
    }

    public void dispose() {
        if (name != null) {
            name.release();
            name = null;
        }
    }

    public int hashCode() {
        return super.hashCode();
    }

    /**
     * A String argument matches when it equals the name; any other argument uses identity.
     */
    public boolean equals(Object obj) {
        if (obj instanceof String) {
            return name != null && name.compareTo((String) obj) == 0;
        }
        return this == obj;
    }
}
