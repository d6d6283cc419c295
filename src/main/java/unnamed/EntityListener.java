package unnamed;

/** Told when an Entity's current tile (its focus) changes. */
public interface EntityListener {
    /** old may be null. */
    public void onTileChanged(Label old, Label neu);
}
