/*
 * Shows one shared modal dialog with a title, a message and Ok or Yes/No buttons inside a screen
 * container, and reports the chosen button through a static listener. The first show builds the
 * dialog entity and stores it in the container under a fixed key. Later calls find that entity,
 * replace its texts and move it to the end of the entity list. show saves the container's event
 * handler and installs the MessageBox in its place. handleEvent restores the saved handler when a
 * button is released, hides the dialog, then calls the listener with the message id and a button
 * index of 0 for Ok, 1 for Yes and 2 for No.
 */
package unnamed;

import com.omnigsoft.minifc.miniawt.Application;
import com.omnigsoft.minifc.miniawt.Event;
import com.omnigsoft.minifc.miniawt.EventHandler;
import com.omnigsoft.minifc.miniawt.Resolution;

public final class MessageBox implements EventHandler {
    /**
     * Container the dialog lives in, bound when the instance is created; later show calls ignore
     * their container argument.
     */
    private Container screen;
    /**
     * Copy of the message id from the latest show, handed back to the listener when the dialog
     * closes.
     */
    private String message;
    /**
     * Handler that was active before the dialog opened; null whenever no dialog is waiting for
     * input.
     */
    private EventHandler previousHandler;
    private static MessageBox instance;
    /**
     * The colour and name fields below are read only while the dialog entity is being built, so
     * changes after the first show do not reach an existing dialog.
     */
    private static int textColor = 0;
    private static int buttonColor = 0xffffff;
    /**
     * Passed to the loader for icon names that are file names; configure keeps the old value when
     * given null, and reset leaves it alone.
     */
    private static String resourcePrefix;
    /**
     * icon1 is the dialog background, icon2 the buttons' first image and icon3 their second image,
     * with icon2 used when icon3 is missing.
     */
    private static String icon1Name;
    private static String icon2Name;
    private static String icon3Name;
    /**
     * fontName becomes renderer0 and buttonFontName renderer1 on every label of the dialog.
     */
    private static String fontName;
    private static String buttonFontName;
    /**
     * Replaced on every show, so only the caller of the latest show is notified; may be null.
     */
    private static MessageBoxListener listener;

    private MessageBox(Container container) {
        screen = container;
        message = null;
    }

    /**
     * Copies each name; null clears a name, except resourcePrefix, which keeps its previous value.
     */
    public static void configure(
            int textColor2,
            int buttonColor2,
            String resourcePrefix2,
            String icon1Name2,
            String icon2Name2,
            String icon3Name2,
            String fontName2,
            String buttonFontName2) {

        MessageBox.textColor = textColor2;
        MessageBox.buttonColor = buttonColor2;

        if (resourcePrefix2 != null) {
            MessageBox.resourcePrefix = new String(resourcePrefix2);
        }

        if (icon1Name2 != null) {
            MessageBox.icon1Name = new String(icon1Name2);
        } else {
            MessageBox.icon1Name = null;
        }

        if (icon2Name2 != null) {
            MessageBox.icon2Name = new String(icon2Name2);
        } else {
            MessageBox.icon2Name = null;
        }

        if (icon3Name2 != null) {
            MessageBox.icon3Name = new String(icon3Name2);
        } else {
            MessageBox.icon3Name = null;
        }

        if (fontName2 != null) {
            MessageBox.fontName = new String(fontName2);
        } else {
            MessageBox.fontName = null;
        }

        if (buttonFontName2 != null) {
            MessageBox.buttonFontName = new String(buttonFontName2);
        } else {
            MessageBox.buttonFontName = null;
        }
    }

    /**
     * Drops the instance so the next show binds to the container it is given; colours and
     * resourcePrefix are kept.
     */
    public static void reset() {
        icon1Name = null;
        icon2Name = null;
        icon3Name = null;
        fontName = null;
        buttonFontName = null;
        instance = null;
    }

    /**
     * Returns at once; the result arrives later through listener2. buttonsType 0 disables all
     * buttons, 1 enables only Ok, 2 enables Yes and No, and any other value leaves the buttons as
     * they were.
     */
    public static void show(
            Container container,
            String text,
            String title,
            String messageId,
            int buttonsType,
            MessageBoxListener listener2) {

        Entity dialogEntity;
        Label buttonOk;
        Label buttonYes;
        Label buttonNo;

        if (MessageBox.instance == null) {
            MessageBox.instance = new MessageBox(container);
        }

        MessageBox.listener = listener2;
        MessageBox messageBox = MessageBox.instance;

        // Copied so the id returned to the listener belongs to this call even if the caller reuses
        // its string.
        messageBox.message = messageId != null ? new String(messageId) : null;

        // The fixed key is how later calls, currentDialog and handleEvent all find the same
        // entity.
        if ((dialogEntity = (Entity) messageBox.screen.getEntity("$$$_scene_OG_MsgPad_$$$"))
                == null) {

            ResourceLoader resourceLoader;
            AnimatedImage image1;
            AnimatedImage image2;
            AnimatedImage image3;
            Label bgTile;
            int dialogWidth;
            int dialogHeight;
            int dialogX;
            int dialogY;
            int spacing;
            TextRenderer titleFont;
            TextRenderer defaultFont;
            Label titleLabel;
            Label messageLabel;
            Label defaultButtonTemplate;
            int buttonY;

            resourceLoader = messageBox.screen.loader;

            // A name containing '.' is a file to load, otherwise a named image of the screen
            if (icon1Name != null) {
                if (icon1Name.indexOf('.') != -1) {
                    image1 = resourceLoader.load(resourcePrefix, icon1Name, false);
                } else {
                    image1 = messageBox.screen.getImage(icon1Name);
                }
            } else {
                image1 = null;
            }

            if (icon2Name != null) {
                if (icon2Name.indexOf('.') != -1) {
                    image2 = resourceLoader.load(resourcePrefix, icon2Name, false);
                } else {
                    image2 = messageBox.screen.getImage(icon2Name);
                }
            } else {
                image2 = null;
            }

            if (icon3Name != null) {
                if (icon3Name.indexOf('.') != -1) {
                    image3 = resourceLoader.load(resourcePrefix, icon3Name, false);
                } else {
                    image3 = messageBox.screen.getImage(icon3Name);
                }
            } else {
                image3 = null;
            }

            // Without a separate second image, buttons use the same image in both slots.
            if (image3 == null) {
                image3 = image2;
            }

            // The size is given for a base resolution and scaled. With a scale of 1 on a screen
            // 240 wide, dialogX = (240 - 220) >> 1 = 10, which centres the dialog; the subtraction
            // binds tighter than the shift.
            dialogWidth = Resolution.scale(220);
            dialogHeight = Resolution.scale(85);
            dialogX = messageBox.screen.width - dialogWidth >> 1;
            dialogY = ((Container) messageBox.screen).height - dialogHeight >> 1;
            dialogEntity =
                    new Entity(
                            dialogX, dialogY, dialogWidth, dialogHeight, -1, null, 0xffff00, 10, -10,
                            1);
            messageBox.screen.putEntity("$$$_scene_OG_MsgPad_$$$", dialogEntity);

            bgTile = new Label(0, 0, dialogWidth, dialogHeight);
            dialogEntity.addComponent("sptFrame_MSGBOX", bgTile);

            // Without a background image the dialog is drawn as a flat grey panel with no border.
            if (image1 == null) {
                bgTile.bgColor0 = 0x808080;
                bgTile.borderWidth = 0;
            } else {
                bgTile.setImages(image1, null, null);
            }

            spacing = Resolution.scale(16);
            defaultFont = messageBox.screen.getFont(fontName);
            titleFont = messageBox.screen.getFont(buttonFontName);

            // Single-line title strip near the top; the message label below it may wrap over its
            // 32 scaled pixels.
            titleLabel = new Label(Resolution.scale(10), Resolution.scale(8), Resolution.scale(200), Resolution.scale(18));
            titleLabel.padding = spacing;
            titleLabel.textColor0 = MessageBox.textColor;
            titleLabel.renderer0 = defaultFont;
            titleLabel.renderer1 = titleFont;
            titleLabel.lineSpacing = 1;
            titleLabel.maxLines = 1;
            titleLabel.hasInset = true;
            titleLabel.setText(title);

            dialogEntity.addComponent("pSptTitle_MSGBOX", titleLabel);

            messageLabel = new Label(Resolution.scale(10), Resolution.scale(26), Resolution.scale(200), Resolution.scale(32));
            messageLabel.padding = spacing;
            messageLabel.textColor0 = MessageBox.textColor;
            messageLabel.renderer0 = defaultFont;
            messageLabel.renderer1 = titleFont;
            messageLabel.lineSpacing = 0;
            messageLabel.hasInset = true;
            messageLabel.setText(text);

            dialogEntity.addComponent("pSptMessage_MSGBOX", messageLabel);

            // A single template is configured for all three buttons. Ok is the template itself,
            // and Yes and No are copied from it before any text is set, so each button can carry
            // its own caption.
            defaultButtonTemplate = new Label(0, 0, Resolution.scale(40), Resolution.scale(18));
            defaultButtonTemplate.setImages(image2, image3, null);
            defaultButtonTemplate.padding = spacing;
            defaultButtonTemplate.renderer0 = defaultFont;
            defaultButtonTemplate.renderer1 = titleFont;
            defaultButtonTemplate.shadowOffset = Resolution.scale(1);
            defaultButtonTemplate.textColor0 = defaultButtonTemplate.textColor1 = buttonColor;
            defaultButtonTemplate.lineSpacing = 1;
            defaultButtonTemplate.hasInset = true;
            defaultButtonTemplate.mode = 1;

            // Solid fallback colours apply only when neither the background image nor the button
            // image is present.
            if (image1 == null && image2 == null) {
                defaultButtonTemplate.bgColor0 = ColorUtil.packRgb(90, 80, 60);
                defaultButtonTemplate.bgColor1 = ColorUtil.packRgb(50, 40, 20);
                defaultButtonTemplate.borderWidth = 0;
                defaultButtonTemplate.borderColor1 = -1;
            }

            buttonOk = defaultButtonTemplate;
            buttonYes = defaultButtonTemplate.copy();
            buttonNo = defaultButtonTemplate.copy();
            buttonOk.setText("Ok");
            buttonYes.setText("Yes");
            buttonNo.setText("No");

            // Ok spans 90 to 130 and so sits centred in the 220-wide dialog. Yes spans 60 to 100
            // and No spans 120 to 160, one on each side of the centre at 110.
            buttonY = Resolution.scale(58);
            buttonOk.setPosition(Resolution.scale(90), buttonY);
            buttonYes.setPosition(Resolution.scale(60), buttonY);
            buttonNo.setPosition(Resolution.scale(120), buttonY);
            // Rest position packed as (x << 16) + y, restored after the press offset
            buttonOk.tag = new Integer((buttonOk.x << 16) + buttonOk.y);
            buttonYes.tag = new Integer((buttonYes.x << 16) + buttonYes.y);
            buttonNo.tag = new Integer((buttonNo.x << 16) + buttonNo.y);

            dialogEntity.addComponent("btnOk_MSGBOX", buttonOk);
            dialogEntity.addComponent("btnYes_MSGBOX", buttonYes);
            dialogEntity.addComponent("btnNo_MSGBOX", buttonNo);

        } else {
            // Reuse path: only the texts change, so icons, fonts and colours set through configure
            // since the dialog was built are not applied.
            dialogEntity.getTile("pSptTitle_MSGBOX").setText(title);
            dialogEntity.getTile("pSptMessage_MSGBOX").setText(text);
            buttonOk = dialogEntity.getTile("btnOk_MSGBOX");
            buttonYes = dialogEntity.getTile("btnYes_MSGBOX");
            buttonNo = dialogEntity.getTile("btnNo_MSGBOX");
            ObjectList entities = messageBox.screen.entities;

            // Moves the dialog to the end of the container's entity list unless it is already
            // last.
            if (entities.indexOf(dialogEntity) < entities.size - 1) {
                entities.remove(dialogEntity);
                entities.add(dialogEntity);
            }
        }

        if (buttonsType == 0) {
            buttonOk.enabled = false;
            buttonYes.enabled = false;
            buttonNo.enabled = false;

        } else if (buttonsType == 2) {
            buttonOk.enabled = false;
            buttonYes.enabled = true;
            buttonNo.enabled = true;
            // The focused tile starts on Yes, so that button is the one active when Yes/No is
            // shown.
            dialogEntity.currentTile = buttonYes;

        } else if (buttonsType == 1) {
            buttonOk.enabled = true;
            buttonYes.enabled = false;
            buttonNo.enabled = false;
            dialogEntity.currentTile = buttonOk;
        }

        // Saving only when empty stops a second show, made while the dialog is still open, from
        // recording the MessageBox as its own previous handler.
        if (messageBox.previousHandler == null) {
            messageBox.previousHandler = messageBox.screen.handler;
        }

        messageBox.screen.handler = messageBox;
        dialogEntity.visible = true;

        if (dialogEntity.buffered) {
            dialogEntity.refresh(true);
        }

        // Tells the entity's listener which tile holds focus; null stands for no previous tile.
        if (dialogEntity.listener != null && dialogEntity.currentTile != null) {
            dialogEntity.listener.onTileChanged(null, dialogEntity.currentTile);
        }

        Label focusedLabel;
        // An active label left over from the dialog's last use is cleared. Focus is then released
        // and pending events are discarded, so input queued before this show does not reach the
        // new dialog.
        if ((focusedLabel = messageBox.screen.activeLabel) != null
                && focusedLabel.parent == currentDialog()) {
            messageBox.screen.activeLabel = null;
        }

        Container.releaseFocus();
        Application.clearAllEvents();
    }

    /**
     * Null before the first show and after reset.
     */
    public static Entity currentDialog() {
        if (instance == null) {
            return null;
        }

        return (Entity) instance.screen.getEntity("$$$_scene_OG_MsgPad_$$$");
    }

    /**
     * Call this only once a dialog exists, because currentDialog can return null.
     */
    public static Label messageLabel() {
        return currentDialog().getTile("pSptMessage_MSGBOX");
    }

    public static Label titleLabel() {
        return currentDialog().getTile("pSptTitle_MSGBOX");
    }

    /**
     * Index 0 is Ok, 1 is Yes and any other value is No; returns null when no dialog exists.
     */
    public static Label buttonAt(int index) {
        Entity currentDialog;

        if ((currentDialog = currentDialog()) != null) {
            if (index == 0) {
                return currentDialog.getTile("btnOk_MSGBOX");

            } else if (index == 1) {
                return currentDialog.getTile("btnYes_MSGBOX");

            } else {
                return currentDialog.getTile("btnNo_MSGBOX");
            }
        }

        return null;
    }

    /**
     * Type 1 (press) nudges the focused button one scaled pixel down and right. Type 0 (release)
     * restores the button and closes the dialog. Only tiles carrying a tag react.
     */
    public final void handleEvent(Event event, int eventType, int x, int y) {
        Container container;
        Label focusedLabel;
        MessageBox messageBox;
        MutableString textBuffer;
        Entity dialog;
        int packedPosition;
        int offsetX;
        int offsetY;
        int offsetStep;
        int buttonIndex = 0;
        int selectedIndex;

        // Other event types are ignored. The pointer coordinates are not used; the target is the
        // container's active label.
        if (eventType == 1 || eventType == 0) {
            if ((focusedLabel = (container = screen).activeLabel) != null) {
                // Only the three buttons carry a tag, so the title, message and background labels
                // never react.
                if (focusedLabel.tag != null) {
                    textBuffer = focusedLabel.name;
                    packedPosition = ((Integer) focusedLabel.tag).intValue();
                    offsetX = packedPosition >> 16;
                    offsetY = packedPosition & 0xffff;
                    offsetStep = Resolution.scale(1);

                    if (eventType == 1) {
                        focusedLabel.x = offsetX + offsetStep;
                        focusedLabel.y = offsetY + offsetStep;

                    } else {
                        focusedLabel.x = offsetX;
                        focusedLabel.y = offsetY;

                        // Buttons are matched by name prefix, and the index stays 0 when no name
                        // matches.
                        if (textBuffer.indexOf("btnYes_MSGBOX") == 0) {
                            buttonIndex = 1;
                        } else if (textBuffer.indexOf("btnNo_MSGBOX") == 0) {
                            buttonIndex = 2;
                        } else if (textBuffer.indexOf("btnOk_MSGBOX") == 0) {
                            buttonIndex = 0;
                        }

                        selectedIndex = buttonIndex;
                        messageBox = this;
                        // The saved handler is restored and then cleared, so the next show records
                        // whichever handler is current at that time.
                        screen.handler = messageBox.previousHandler;
                        messageBox.previousHandler = null;

                        if ((dialog = (Entity) messageBox.screen.getEntity("$$$_scene_OG_MsgPad_$$$"))
                                != null) {
                            dialog.visible = false;
                            Container.releaseFocus();
                        }

                        // Both callbacks receive the id from the latest show, and onMessageClosed
                        // always runs before onButtonPressed.
                        if (listener != null) {
                            listener.onMessageClosed(instance.message);
                            listener.onButtonPressed(instance.message, selectedIndex);
                        }
                    }
                }
            }
        }
    }


}
