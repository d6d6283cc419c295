/*
 * Callback an Entity holds as moveCheck, judging entry into a Label at a distance.
 */
package unnamed;

public interface MoveCheck {
    public boolean canEnter(Entity e, Label lbl, float dist);
}
