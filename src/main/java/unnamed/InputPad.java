/*
 * Shows a modal on-screen text entry pad over a host scene and reports the typed text back. The
 * static show builds the pad entity once per host, with a frame, a message line, an edit box, five
 * buttons and a 4 by 10 key grid, and reuses it on later calls. Each time it opens, it takes over
 * the host's pointer and key listeners and pauses the scene. Pointer releases on buttons and keys,
 * and physical key presses, edit the text through appendChar, deleteLast and clearText. Ok or
 * Cancel call dismiss, which restores the saved listeners, may write the text to the target cell
 * and settings, notifies listener and resumes the scene.
 */
package unnamed;

import com.omnigsoft.minifc.miniawt.Application;
import com.omnigsoft.minifc.miniawt.KeyHandler;
import com.omnigsoft.minifc.miniawt.PointerHandler;
import com.omnigsoft.minifc.miniawt.Screen;
import com.omnigsoft.minifc.miniawt.ScreenScale;

public final class InputPad
        implements KeyHandler, PointerHandler
{
    /**
     * Characters that can never be typed: appendChar rejects them, and updateKeyLabels greys out
     * and disables any key showing one.
     */
    private static String invalidChars = "~!@#$%^&*()+`=[]\\{}|;':\",/<>?";

    /**
     * Selects which of the two 40-character key sets updateKeyLabels shows and whether typed
     * letters are upper- or lower-cased; dismiss always clears it.
     */
    private boolean capsOn;
    /**
     * Created by the first show call only, so the maxLength and allowEmpty passed then stay in
     * force for every later call.
     */
    private static InputPad instance;
    private static Label editBox;
    /**
     * Index in the pad entity's groups of the first key label; updateKeyLabels relies on the
     * keyCount keys being stored consecutively from here, row by row.
     */
    private static int firstKeyIndex;
    /**
     * Matches the 4 rows of 10 keys built in show and the length of both key character strings.
     */
    private static int keyCount = 40;

    /**
     * Receives onClose(targetCell, text, ok, tag) from dismiss each time the pad closes, if set.
     */
    public static PadListener listener;
    private static int textColor;

    // appearance of the pad
    private static String resourcePrefix;
    private static String frameImageName;
    private static String keyImageName;
    private static String buttonImageName;

    /**
     * A null value means nothing has been captured yet; dismiss restores these to the host and
     * clears them.
     */
    private PointerHandler
            previousPointerListener;
    private KeyHandler
            previousKeyListener;
    private Label
            targetCell;
    private Container
            host;
    private String text;
    /**
     * Whether the host scene was running when shown, so dismiss resumes it only in that case.
     */
    private boolean resumeOnClose;
    private int maxLength;
    private boolean allowEmpty;
    private String tag;

    private InputPad(Container host, int maxLength, boolean allowEmpty)
    {
        this.host = host;
        text = "";
        tag = null;
        // Lengths are capped at 20, so a maxLength of 30 becomes 20, and show truncates a longer
        // initial text to that.
        this.maxLength = Math.min(maxLength, 20);
        this.allowEmpty = allowEmpty;
        capsOn = false;
        previousPointerListener = null;
        previousKeyListener = null;
    }

    /**
     * Sets the colour and image names used when the pad entity is built; since show builds it only
     * once per host, later calls do not change an existing pad. A null prefix keeps the previous
     * one, while a null image name clears it so the built-in colours are used instead.
     */
    public static void configure(String resourcePrefix, int textColor, String framePng, String keyPng, String buttonPng)
    {
        InputPad.textColor = textColor;
        if (resourcePrefix != null)
            InputPad.resourcePrefix = new String(resourcePrefix);
        if (framePng != null)
            InputPad.frameImageName = new String(framePng);
        else
            InputPad.frameImageName = null;
        if (keyPng != null)
            InputPad.keyImageName = new String(keyPng);
        else
            InputPad.keyImageName = null;
        if (buttonPng != null)
            InputPad.buttonImageName = new String(buttonPng);
        else
            InputPad.buttonImageName = null;
    }

    /**
     * Opens the pad for targetCell with the given initial text and message; tag is handed back
     * unchanged through listener.onClose.
     */
    public static void show
        (Container hostScene,
         String tag,
         Label targetCell, String text,
         String message, int maxLength, boolean allowEmpty)
    {

        // create the single instance on first use
        if (instance == null)
            instance = new InputPad(hostScene, maxLength, allowEmpty);
        instance.targetCell = targetCell;
        instance.tag = tag != null ? new String(tag) : null;
        // With maxLength 20, a 25-character initial text keeps its first 20 characters; null
        // starts the pad empty.
        if (text != null)
            instance.text = text.substring(0, Math.min(text.length(), instance.maxLength));
        else
            instance.text = "";
        // The pad is stored in the host under a fixed name, so the first show on a host builds it
        // and later ones find and reuse it.
        Entity rg = (Entity) instance.host.getEntity("$$$_scene_OG_InputPad_$$$");
        if (rg == null)
        {
            InputPad m = instance;
            ResourceLoader loader = m.host.loader;
            // names containing a '.' are loaded as files, others are looked up in the scene
            AnimatedImage images = frameImageName == null ? null : frameImageName.indexOf('.') == -1 ? m.host.getImage(frameImageName) : loader.load(resourcePrefix, frameImageName, false);
            AnimatedImage imaged = keyImageName == null ? null : keyImageName.indexOf('.') == -1 ? m.host.getImage(keyImageName) : loader.load(InputPad.resourcePrefix, keyImageName, false);
            AnimatedImage imagef = buttonImageName == null ? null : buttonImageName.indexOf('.') == -1 ? m.host.getImage(buttonImageName) : loader.load(InputPad.resourcePrefix, buttonImageName, false);
            int height;
            int width = ScreenScale.scale(230);
            height = ScreenScale.scale(160);
            // Centres the pad: subtraction binds before the shift, so a 240-wide host and a
            // 230-wide pad give x = (240-230)>>1 = 5.
            int px = ((Container) m.host).width - width >> 1;
            int py = ((Container) m.host).height - height >> 1;

            // create and populate the pad box
            rg = new Entity(px, py, width, height, -1, null, 16776960, 10, -10, 1);
            m.host.putEntity("$$$_scene_OG_InputPad_$$$", rg);

            Label frameLabel =
                new Label(0, 0, width, height);
            rg.addComponent("sptFrame_INPUTPAD", frameLabel);
            if (images == null)
            {
                // Without a frame image, a grey fill and a border are used; when textColor is dark
                // (luminance below 128), both are inverted to keep contrast.
                rg.fillColor = ColorUtil.packRgb(75, 75, 75);
                frameLabel.borderColor0 = 16777215;
                if (ColorUtil.luminance(textColor) < 128)
                {
                    rg.fillColor = ColorUtil.invertColor(rg.fillColor);
                    frameLabel.borderColor0 = ColorUtil.invertColor(frameLabel.borderColor0);
                }
            }
            else
            {
                frameLabel.setImages(images, null, null);
            }
            int fontSize = ScreenScale.scale(16);
            Label messageLabel =
                    new Label(ScreenScale.scale(6), ScreenScale.scale(5), ScreenScale.scale(220), ScreenScale.scale(16));
            messageLabel.padding = fontSize;
            messageLabel.textColor0 = messageLabel.textColor1 = textColor;
            messageLabel.lineSpacing = 1;
            messageLabel.hasInset = true;
            rg.addComponent("sptMessage_INPUTPAD", messageLabel);

            // The edit box uses the text colour as its background and the inverse colour for its
            // text and border.
            InputPad.editBox = new Label(ScreenScale.scale(21), ScreenScale.scale(25), ScreenScale.scale(190), ScreenScale.scale(16));
            editBox.bgColor0 = textColor;
            editBox.borderColor0 = ColorUtil.invertColor(textColor);
            editBox.textColor0 = editBox.textColor1 = ColorUtil.invertColor(textColor);
            editBox.padding = fontSize;
            editBox.hasInset = false;
            rg.addComponent("btnEditbox_INPUTPAD", editBox);

            Label labelCaps = new Label(0, 0, ScreenScale.scale(40), ScreenScale.scale(20));
            labelCaps.setImages(imagef, imagef, null);
            labelCaps.padding = fontSize;
            labelCaps.borderWidth = ScreenScale.scale(1);
            labelCaps.textColor0 = labelCaps.textColor1 = ColorUtil.invertColor(textColor);
            labelCaps.lineSpacing = 1;
            labelCaps.hasInset = true;
            labelCaps.mode = 1;
            if (imagef == null)
            {
                labelCaps.bgColor0 = ColorUtil.packRgb(90, 80, 60);
                labelCaps.bgColor1 = ColorUtil.packRgb(50, 40, 20);
                labelCaps.borderColor0 = 0;
                labelCaps.borderColor1 = -1;
                if (ColorUtil.luminance(labelCaps.textColor0) < 128)
                {
                    labelCaps.bgColor0 = ColorUtil.invertColor(labelCaps.bgColor0);
                    labelCaps.bgColor1 = ColorUtil.invertColor(labelCaps.bgColor1);
                }
            }

            // The other four buttons are copied before Caps gets mode 2, so they keep mode 1 and
            // only Caps differs.
            Label labelClear = labelCaps.copy();
            Label labelDel = labelCaps.copy();
            Label labelCancel = labelCaps.copy();
            Label labelOk = labelCaps.copy();

            labelCaps.mode = 2;

            labelCaps.setText("Caps");
            labelClear.setText("Clear");
            labelDel.setText("Del");
            labelCancel.setText("Canc.");
            labelOk.setText("Ok");

            int ypos = ScreenScale.scale(128);
            labelCaps.setPosition(ScreenScale.scale(10), ypos);
            labelClear.setPosition(ScreenScale.scale(51), ypos);
            labelDel.setPosition(ScreenScale.scale(92), ypos);
            labelOk.setPosition(ScreenScale.scale(140), ypos);
            labelCancel.setPosition(ScreenScale.scale(181), ypos);

            // remember each label's resting position as (x << 16) + y
            labelCaps.tag = new Integer((labelCaps.x << 16) + labelCaps.y);
            labelClear.tag = new Integer((labelClear.x << 16) + labelClear.y);
            labelDel.tag = new Integer((labelDel.x << 16) + labelDel.y);
            labelCancel.tag = new Integer((labelCancel.x << 16) + labelCancel.y);
            labelOk.tag = new Integer((labelOk.x << 16) + labelOk.y);

            rg.addComponent("btnCaps_INPUTPAD", labelCaps);
            rg.addComponent("btnClear_INPUTPAD", labelClear);
            rg.addComponent("btnDel_INPUTPAD", labelDel);
            rg.addComponent("btnCancel_INPUTPAD", labelCancel);
            rg.addComponent("btnOk_INPUTPAD", labelOk);

            firstKeyIndex = (int) rg.groups.size; // save the offset of the first key
            // Keys are 18 scaled units square with a key image and 16 without one.
            int smallMargin = ScreenScale.scale(18 - (imaged != null ? 0 : 2));
            int keyT = -1; // they will only be used if no imaged is set
            int keyB = -1;
            int keyBG = -1;
            if (imaged == null)
            {
                keyT = ColorUtil.packRgb(100, 100, 100);
                keyB = ColorUtil.packRgb(60, 60, 60);
                keyBG = 0;
                if (ColorUtil.luminance(textColor) < 128)
                {
                    keyT = ColorUtil.invertColor(keyT);
                    keyB = ColorUtil.invertColor(keyB);
                }
            }
            // Builds 4 rows of 10 keys at a 21-unit pitch, each named key_ plus (row << 8 |
            // column); for example, row 2, column 3 gives key_515_INPUTPAD. Their characters are
            // set afterwards by updateKeyLabels.
            for (int i = 0; i < 4; i++)
            {
                for (int j = 0; j < 10; j++)
                {
                    int left = ScreenScale.scale(11 + j * 21);
                    int top = ScreenScale.scale(45 + i * 21);
                    Label m1 = new Label(left, top, smallMargin, smallMargin);
                    m1.tag = new Integer((left << 16) + top);
                    m1.hasInset = false;
                    m1.padding = fontSize;
                    m1.setImages(imaged, imaged, null);
                    m1.mode = 1;
                    if (imaged == null)
                    {
                        m1.bgColor0 = keyT;
                        m1.bgColor1 = keyB;
                        m1.borderColor0 = keyBG;
                    }
                    rg.addComponent("key_" + ((i << 8) | j) + "_INPUTPAD", m1);
                }
            }

            // Fills in the key characters now that all 40 key labels exist.
            instance.updateKeyLabels();
        }
        else
        {
            // make sure the resource group is at the top of the stack
            ObjectList list = instance.host.entities;
            // Moving it to the end of the host's entity list puts it after entities added since it
            // was built.
            if (list.indexOf(rg) < list.size - 1)
            {
                list.remove(rg);
                list.add(rg);
            }
        }

        // set the initial text in the editbox label and the message
        editBox.setText(instance.text);
        rg.getTile("sptMessage_INPUTPAD").setText(message);

        // make the OK button the current tile
        rg.currentTile = rg.getTile("btnOk_INPUTPAD");

        // set the listeners
        if (instance.previousPointerListener == null)
        {
            // Captured only when not already held, so a second show before dismiss keeps the
            // original listeners rather than saving the pad itself.
            instance.previousPointerListener = instance.host.pointerListener;
        }
        if (instance.previousKeyListener == null)
        {
            instance.previousKeyListener = instance.host.keyListener;
        }
        instance.host.pointerListener = instance;
        instance.host.keyListener = instance;

        // show the resource group containing everything
        rg.visible = true;

        // rebuild the entity if it is dirty
        if (rg.buffered)
            rg.refresh(true);

        // pause the scene while the pad is open
        instance.resumeOnClose = ((Screen) instance.host).running;
        ((Screen) instance.host).running = false;

        // update the screen
        Container.repaintAll();
        Application.clearAllEvents();
    }

    /**
     * Empties the text and the edit box; used by the Clear button and by key code 27.
     */
    private void clearText()
    {
        text = "";
        editBox.setText(text);
    }

    /**
     * Removes the last character, if any; empty text is left unchanged.
     */
    private void deleteLast()
    {
        int len = text.length();
        if (len > 0)
        {
            text = text.substring(0, len - 1);
            editBox.setText(text);
        }
    }

    /**
     * Adds only the first character of c, and only while the text is shorter than maxLength and
     * the character is not in invalidChars; with maxLength 20 and 20 characters typed, further
     * keys are ignored.
     */
    private void appendChar(MutableString c)
    {
        char cc = c.charAt(0);
        if (text.length() < maxLength && invalidChars.indexOf(cc) == -1)
        {
            text = text + cc;
            editBox.setText(text);
        }
    }

    /**
     * Acts on the host's activeLabel rather than the given x and y; only labels whose tag holds a
     * packed position react, which covers the pad's buttons and keys.
     */
    public void onPointerEvent(Screen p, int type, int x, int y)
    {
        // 1 = pressed, 0 = released
        if (type == 1 || type == 0)
        {
            Container c = (Container) host;
            Label attn = c.activeLabel;
            if (attn != null && attn.tag != null)
            {
                // A tag of 140*65536+128 = 9175168 unpacks to x = 9175168>>16 = 140 and y =
                // 9175168 & 0xFFFF = 128; this works while y stays within 0 to 65535.
                int pos = ((Integer) attn.tag).intValue();
                int ox = pos >> 16;
                int oy = pos & 0x0000FFFF;
                int h = ScreenScale.scale(1);
                // A press only offsets the label by one scaled unit; the action runs on release,
                // which also puts the label back in its resting place.
                if (type == 1)
                {
                    // shift the pressed label a little
                    attn.x = ox + h;
                    attn.y = oy + h;
                    return;
                }
                else
                {
                    attn.x = ox;
                    attn.y = oy;
                    MutableString s = attn.name;
                    if (s.compareTo("btnCaps_INPUTPAD") == 0)
                    {
                        // The button's state after the press decides Caps, and the key labels are
                        // then redrawn with the other character set.
                        capsOn = attn.state == 1;
                        attn.setText(capsOn ? "CAPS" : "Caps");
                        updateKeyLabels();
                        return;
                    }
                    if (s.compareTo("btnClear_INPUTPAD") == 0)
                    {
                        clearText();
                        return;
                    }
                    if (s.compareTo("btnDel_INPUTPAD") == 0)
                    {
                        deleteLast();
                        return;
                    }
                    if (s.compareTo("btnCancel_INPUTPAD") == 0)
                    {
                        dismiss(false);
                        return;
                    }
                    if (s.compareTo("btnOk_INPUTPAD") == 0)
                    {
                        dismiss(true);
                        return;
                    }
                    // Any other label whose name contains key_ types the character it currently
                    // shows, so Caps changes what is appended.
                    if (s.indexOf("key_") != -1)
                    {
                        appendChar(attn.getText());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Handles presses only (type 1) from a physical keyboard; unlike the pointer path, it repaints
     * after each edit itself.
     */
    public void onKeyEvent(Screen p, int type, int code)
    {
        if (type == 1)
        {
            if (code == 27)
            {
                clearText();
                Container.repaintAll();
                return;
            } else if (code == 127)
            {
                deleteLast();
                Container.repaintAll();
                return;
            } else if ((code >= 48 && code <= 90)
                    || code == 32)
            // codes 0x30-0x5A (digits, upper-case letters and the symbols between) or space 0x20
            {
                // Codes 58 to 64 (':' to '@') also reach appendChar, which refuses them all as
                // invalid.
                char[] arr = new char[1];
                arr[0] = (char) code;
                MutableString s = MutableString.valueOf(arr, 0, 1);
                // Case follows Caps rather than the key code: with Caps off, code 65 appends 'a',
                // while digits and space are unaffected.
                if (capsOn)
                    s.toUpperCase();
                else
                    s.toLowerCase();
                appendChar(s);
                Container.repaintAll();
            }
        }
    }

    /**
     * An empty text counts as a cancel unless allowEmpty is set, so ok is reported as false even
     * after Ok.
     */
    private void dismiss(boolean ok)
    {
        if (text.length() == 0 && !allowEmpty)
            ok = false;

        // restore the listeners and hide the pad resource group
        host.pointerListener = previousPointerListener;
        // Clearing the saved listeners lets the next show capture whatever is current then.
        // Restoring them before the forwarded release below makes that release reach the previous
        // listener rather than the pad.
        previousPointerListener = null;
        host.keyListener = previousKeyListener;
        previousKeyListener = null;
        Entity rg = (Entity) host.getEntity("$$$_scene_OG_InputPad_$$$");

        if (rg != null)
        {
            if (targetCell != null)
            {
                // store current contents of the button
                if (ok)
                {
                    targetCell.setText(text);
                    // Also records the text under the target cell's name in the settings of the
                    // loader reached through the cell's parent's parent.
                    targetCell.parent.parent.loader.getSettings().set(targetCell.name.toString(), "text", text);
                }
                // forward a release at the target cell to the previous listener
                if (host.pointerListener != null)
                {
                    // The release is aimed at the centre of the target cell: a parent at absolute
                    // x 20, a cell x of 30 and a width of 60 give 20+30+30 = 80.
                    int x = targetCell.parent.getAbsoluteX() + targetCell.x + (targetCell.width >> 1);
                    int y = targetCell.parent.getAbsoluteY() + targetCell.y + (targetCell.height >> 1);
                    host.activeLabel = targetCell;
                    host.pointerListener.onPointerEvent(host, 0, x, y);
                    host.activeLabel = null;
                }
            }
            // Caps is switched off below, so its button and the keys go back to lower case.
            rg.getTile("btnCaps_INPUTPAD").state = 0;
            rg.getTile("btnCaps_INPUTPAD").setText("Caps");
            rg.visible = false;
            Container.repaintAll();
        }
        // The listener is told even when the pad entity is missing, and it gets the text as it
        // stands even when ok is false.
        if (listener != null)
            listener.onClose(targetCell, text, ok, tag);
        // resume is called only if the scene was running when show paused it.
        if (resumeOnClose)
            host.resume();
        capsOn = false;
        updateKeyLabels();
    }

    /**
     * Sets each key's character from the lower or upper string by its offset from firstKeyIndex
     * and picks font 2 or 3 by Caps. Keys whose character is invalid get the grey colour and mode
     * 0. Does nothing before the pad is built.
     */
    private void updateKeyLabels()
    {
        Entity rg = (Entity) host.getEntity("$$$_scene_OG_InputPad_$$$");

        if (rg == null)
            return;
        for (int i = firstKeyIndex; i < firstKeyIndex + keyCount; i++)
        {
            Label m = (Label) rg.groups.get(i);
            char k;
            if (!capsOn)
            {
                // Each string holds 40 characters, one per key in row order, so offset 10 is the
                // first key of the second row ('q' or 'Q').
                k = "1234567890qwertyuiopasdfghjkl/zxcvbnm-=.".charAt(i - firstKeyIndex);
            }
            else
            {
                k = "!@#$%^`*()QWERTYUIOPASDFGHJKL\\ZXCVBNM_+:".charAt(i - firstKeyIndex);
            }
            m.setText(String.valueOf(k));
            m.fontIndex = capsOn ? 2 : 3;
            // characters that may not be typed are greyed out
            if (invalidChars.indexOf(k) != -1)
            {
                m.textColor0 = m.textColor1 = 8421504;
                m.mode = 0;
            }
            else
            {
                m.textColor0 = m.textColor1 = textColor;
                m.mode = 1;
            }
        }
    }
}
