package unnamed;

/** Told when the InputPad closes. */
public interface PadListener {
    /** ok is false for Cancel (or an empty text that is not allowed); tag is the one given to show. */
    public void onClose(Label cell, String text, boolean ok, String tag);
}
