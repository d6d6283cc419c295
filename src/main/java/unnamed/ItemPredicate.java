package unnamed;

public interface ItemPredicate{

    /**
     * A Label's own painting, called by the Container after the Label paints, with the arguments
     * of Label.paint: the target, whether it is a Canvas, the Label's screen position, the frame
     * time and the frame parity.
     */
    public boolean accept(
                          Label tableLabel, Object target, boolean isCanvas, int x, int y, float frameDelta, boolean parity);

}
