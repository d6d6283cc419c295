package unnamed;

public interface ItemPredicate{

    /**
     * Paints over a Label once the Label has painted itself, with the arguments of Label.paint:
     * the target, whether it is a Canvas, the Label's position, the frame time and the frame parity.
     */
    public boolean accept(
                          Label lbl, Object target, boolean isCanvas, int x, int y, float dt, boolean parity);

}
