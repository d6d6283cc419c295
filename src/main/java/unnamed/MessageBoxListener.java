/*
 * Callbacks made when the message box closes, with its id and button.
 */
package unnamed;

public abstract interface MessageBoxListener {
    public abstract void onMessageClosed(String message);
    public abstract void onButtonPressed(String message, int button);
}
