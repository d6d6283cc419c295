/*
 * Builds a screen as the game does and drives its widgets through Container.dispatchPointer and
 * dispatchKey, recording what the game's own listeners receive in heard so the tests can see which
 * events reach the game and in what order. gameScreen must run first in a test, since it creates
 * screen and installs the listeners that click and key rely on. MessageBox and InputPad are
 * static, so each test configures them before show. Scores go through the emulator's in-memory
 * record stores, which memoryRms installs before ScoreBoard.init; ConfigTable, the bitmap
 * TextRenderer on pixel Canvases and RandomSource are checked on their own.
 */
package unnamed;

import static org.junit.Assert.*;

import com.omnigsoft.minifc.miniawt.Application;
import com.omnigsoft.minifc.miniawt.KeyHandler;
import com.omnigsoft.minifc.miniawt.PointerHandler;
import com.omnigsoft.minifc.miniawt.Screen;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The widgets as the game joins them: a Container with Entities of Labels, the MessageBox and the
 * InputPad driven through the Container's dispatch (no painting: lcdui images need the emulator),
 * the score store (on the emulator's in-memory RMS), ConfigTable, the bitmap font on pixel
 * Canvases, and RandomSource.
 */
public class WidgetTest {
    /** What the game's own listeners heard. */
    final Vector heard = new Vector();
    /**
     * The board fills the whole 240 x 320 screen and holds the one game button, cell, at (10, 10),
     * 100 x 20 in size.
     */
    final Entity board = new Entity(0, 0, 240, 320, -1, null, 0, 0, 0, 0);
    final Label cell = new Label(10, 10, 100, 20);
    Container screen;

    /** A 240x320 screen with one full-screen entity holding one push button, as the game builds it. */
    Container gameScreen() {
        screen = new Container(240, 320);
        Application.current = screen;
        cell.mode = 1;
        board.addComponent("cell", cell);
        screen.putEntity("board", board);
        screen.pointerListener = new PointerHandler() {
            public void onPointerEvent(Screen s, int type, int x, int y) {
                // activeLabel is recorded so the test can see which label the screen took the
                // pointer to be over.
                heard.addElement("ptr " + type + " " + x + "," + y + " " + screen.activeLabel);
            }
        };
        screen.keyListener = new KeyHandler() {
            public void onKeyEvent(Screen s, int type, int code) {
                heard.addElement("key " + type + " " + code);
            }
        };
        return screen;
    }

    /**
     * Press (type 1) then release (type 0) one pixel inside the label's top-left corner, in
     * absolute coordinates from the entity's position plus the label's offset.
     */
    void click(Entity e, Label l) {
        int x = e.getAbsoluteX() + l.x + 1;
        int y = e.getAbsoluteY() + l.y + 1;
        screen.dispatchPointer(1, x, y);
        screen.dispatchPointer(0, x, y);
    }

    /**
     * The expected records show 65 reaching the listener for 'a', so the screen hands on a code
     * different from the one dispatched.
     */
    void key(int code) {
        screen.dispatchKey(1, code);
        screen.dispatchKey(0, code);
    }

    @Test
    public void messageBoxTakesTheEventsUntilYesAndGivesTheHandlerBack() {
        gameScreen();
        // The MessageBox state is static and would otherwise carry over from an earlier test.
        MessageBox.reset();
        MessageBox.configure(0x102030, 0x405060, null, null, null, null, null, null);
        MessageBoxListener l = new MessageBoxListener() {
            public void onMessageClosed(String message) {
                heard.addElement("closed " + message);
            }

            public void onButtonPressed(String message, int button) {
                heard.addElement("button " + message + " " + button);
            }
        };
        MessageBox.show(screen, "Start?", "Chess", "new", 2, l);
        assertTrue(screen.handler instanceof MessageBox);
        Entity dialog = MessageBox.currentDialog();
        // The dialog is expected as the last entity added to the screen, above the board.
        assertSame(dialog, screen.entities.get(screen.entities.size - 1));
        assertEquals(0x102030, MessageBox.titleLabel().textColor0);
        assertEquals(0x405060, MessageBox.buttonAt(1).textColor0);
        assertEquals("[]", heard.toString());

        // Modal: the game's button and keys get nothing.
        click(board, cell);
        key('a');
        assertEquals("[]", heard.toString());

        click(dialog, MessageBox.buttonAt(1));
        // onMessageClosed comes before onButtonPressed, and afterwards the handler, the active
        // label and the dialog's visibility are all cleared, giving events back to the game.
        assertEquals("[closed new, button new 1]", heard.toString());
        assertNull(screen.handler);
        assertFalse(dialog.visible);
        assertNull(screen.activeLabel);
        heard.removeAllElements();
        key('a');
        assertEquals("[key 1 65, key 0 65]", heard.toString());

        // Ok alone: the disabled Yes under the same point is not hit.
        MessageBox.show(screen, "Mate", "Chess", "end", 1, l);
        assertTrue(dialog.visible);
        heard.removeAllElements();
        // 95 pixels into the dialog is where the test expects the disabled button to lie; y comes
        // from button 0's row.
        int x = dialog.getAbsoluteX() + 95;
        int y = dialog.getAbsoluteY() + MessageBox.buttonAt(0).y + 5;
        screen.dispatchPointer(1, x, y);
        screen.dispatchPointer(0, x, y);
        assertEquals("[closed end, button end 0]", heard.toString());
    }

    @Test
    public void inputPadTypesIntoTheCellAndStoresIt() {
        gameScreen();
        InputPad.configure(null, 0xffffff, null, null, null);
        InputPad.listener = new PadListener() {
            public void onClose(Label c, String text, boolean ok, String tag) {
                heard.addElement("close " + (c == cell) + " " + text + " " + ok + " " + tag);
            }
        };
        // The tag "name" comes back to the listener in onClose.
        InputPad.show(screen, "name", cell, "", "Your name", 20, false);
        Entity pad = (Entity) screen.getEntity("$$$_scene_OG_InputPad_$$$");
        // The screen stops running while the pad is open and runs again once it closes.
        assertFalse(screen.running);

        key('a');
        key('b');
        key(-8);   // CLEAR deletes
        key('c');
        key(';');  // refused
        key(8);    // Backspace deletes
        key('c');
        // Caps toggles state between 0 and 1, and with caps on key 0 shows "!", which the pad
        // refuses like ';'.
        Label caps = pad.getTile("btnCaps_INPUTPAD");
        click(pad, caps);
        assertEquals(1, caps.state);
        Label key0 = pad.getTile("key_0_INPUTPAD");
        assertEquals("!", key0.getText().toString());
        click(pad, key0);  // refused
        click(pad, caps);
        assertEquals(0, caps.state);
        click(pad, pad.getTile("key_258_INPUTPAD"));  // row 1, column 2: 'e'
        // Nothing reaches the game while the pad is open.
        assertEquals("[]", heard.toString());

        click(pad, pad.getTile("btnOk_INPUTPAD"));
        assertEquals("ace", cell.getText().toString());
        assertFalse(pad.visible);
        assertTrue(screen.running);
        // The release is forwarded to the game at the middle of the cell, then the pad listener.
        assertEquals("[ptr 0 60,20 " + cell + ", close true ace true name]", heard.toString());
        // The text is stored in a settings section keyed by the component name "cell", not by the
        // tag.
        ConfigTable section = (ConfigTable) screen.loader.getSettings().get("cell");
        assertEquals("text:ace", section.toText().toString());
        heard.removeAllElements();
        key('a');
        assertEquals("[key 1 65, key 0 65]", heard.toString());
    }

    /** The emulator's in-memory record stores, as the Headless emulator gives them. */
    static void memoryRms() {
        // The proxy answers getRecordStoreManager with the in-memory manager and every other call
        // with null.
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                WidgetTest.class.getClassLoader(), new Class[] {MicroEmulator.class},
                (p, m, a) -> m.getName().equals("getRecordStoreManager") ? rms : null));
    }

    /**
     * Loads every stored record, checks that none was lost, sorts by score and formats the list as
     * name=score pairs.
     */
    static String best() throws Exception {
        ObjectList list = new ObjectList(8, "test");
        RecordStore rs = RecordStore.openRecordStore(ScoreBoard.getStoreName(), false);
        ScoreBoard.loadRecords(rs, "", list);
        assertEquals(rs.getNumRecords(), list.size);
        ScoreBoard.sortScores(list);
        String s = "";
        for (int i = 0; i < list.size; i++) {
            MutableString e = (MutableString) list.get(i);
            s += ScoreBoard.readField(e, "name") + "=" + ScoreBoard.readField(e, "score") + " ";
        }
        return s.trim();
    }

    @Test
    public void scoreBoardKeepsTheBestSixAndQualifiesAgainstTheWorst() throws Exception {
        memoryRms();
        TextScrambler.label = "T";
        ScoreBoard.init(6);
        assertTrue(ScoreBoard.qualifies(1));
        for (int s = 10; s <= 70; s += 10) {
            ScoreBoard.addScore("p" + s, s, null, null);
        }
        assertEquals("p70=70 p60=60 p50=50 p40=40 p30=30 p20=20", best());
        // After seven adds the list is full and its worst score is 20, so a new score must beat 20
        // strictly: 20 fails and 21 passes.
        assertFalse(ScoreBoard.qualifies(5));
        assertFalse(ScoreBoard.qualifies(20));
        assertTrue(ScoreBoard.qualifies(21));
        // A name holding a field's name is not read as that field.
        ScoreBoard.addScore("scorer", 90, null, null);
        // p20 drops out when a seventh entry arrives, and the name "scorer" must not be read as
        // the score field.
        assertEquals("scorer=90 p70=70 p60=60 p50=50 p40=40 p30=30", best());
        assertFalse(ScoreBoard.qualifies(30));
    }

    @Test
    public void scoreBoardStoresTheHourOnA24HourClock() throws Exception {
        memoryRms();
        TextScrambler.label = "H";
        ScoreBoard.init(6);
        TimeZone old = TimeZone.getDefault();
        // A zone where it is now about 3 pm.
        int off = 15 - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        off = off > 14 ? off - 24 : off;
        TimeZone.setDefault(TimeZone.getTimeZone(off < 0 ? "GMT" + off : "GMT+" + off));
        try {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // An afternoon hour checks that the stored hour comes from a 24-hour clock rather than
            // a 12-hour one.
            assertTrue(hour >= 12);
            ScoreBoard.addScore("x", 1, null, null);
            RecordStore rs = RecordStore.openRecordStore(ScoreBoard.getStoreName(), false);
            ObjectList list = new ObjectList(8, "test");
            ScoreBoard.loadRecords(rs, "", list);
            String time = ScoreBoard.readField((MutableString) list.get(0), "timestamp").toString();
            // The next hour is also accepted in case the clock crosses the hour between the two
            // readings.
            assertTrue(time, time.startsWith(hour + ":") || time.startsWith((hour + 1) % 24 + ":"));
        } finally {
            TimeZone.setDefault(old);
        }
    }

    @Test
    public void configTableParsesAndWritesBackItsText() {
        // The quoted value keeps its comma, spaces around keys and values are dropped, TRUE counts
        // as true, and 0x10 is read as hex through getIntValue.
        ConfigTable t = new ConfigTable(MutableString.of("a:1, b:\"x, y\",c: TRUE,d:0x10"), ',', ':');
        // The text written back must parse to the same four entries.
        ConfigTable back = new ConfigTable(t.toText(), ',', ':');
        for (ConfigTable c : new ConfigTable[] {t, back}) {
            assertEquals(4, c.size());
            assertEquals(1, c.getInt("a", -1));
            assertEquals("x, y", c.getString("b").toString());
            assertTrue(c.getBoolean("c", false));
            assertEquals(16, c.getIntValue("d", -1));
            assertEquals(7, c.getInt("none", 7));
        }
        // Built empty, as the settings store builds its sections.
        ConfigTable made = new ConfigTable();
        made.put("k", "v");
        made.put("n", "2");
        ConfigTable again = new ConfigTable(made.toText(), ',', ':');
        assertEquals("v", again.getString("k").toString());
        assertEquals(2, again.getInt("n", -1));
        // the separators the caller gives
        ConfigTable other = new ConfigTable(MutableString.of("a=1;b=x"), ';', '=');
        assertEquals(2, other.size());
        assertEquals("x", other.getString("b").toString());
    }

    /**
     * A 14x3 proportional strip: row 0 marks glyph starts at 0, 5 and 9 (A 5, B 4, C 5 wide), rows
     * 1-2 are the glyphs in red, green and blue.
     */
    static TextRenderer stripFont() {
        Canvas strip = new Canvas(14, 3, true);
        int[] colour = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
        for (int x = 0; x < 14; x++) {
            // Row 0 is a marker row: black at each glyph's first column, opaque white elsewhere,
            // which sets the widths A 5, B 4, C 5.
            strip.pixels[x] = x == 0 || x == 5 || x == 9 ? 0xFF000000 : -1;
            int g = x < 5 ? 0 : x < 9 ? 1 : 2;
            strip.pixels[14 + x] = strip.pixels[28 + x] = colour[g];
        }
        return new TextRenderer(strip, 3, 1, 0, 'A', 0, false);
    }

    static String row(Canvas c, int y) {
        String s = "";
        for (int x = 0; x < c.width; x++) {
            int p = c.pixels[y * c.width + x];
            // Any non-zero pixel that is neither red nor green is shown as C.
            s += p == 0 ? '.' : (char) ("ABC".charAt(p == 0xFFFF0000 ? 0 : p == 0xFF00FF00 ? 1 : 2));
        }
        return s;
    }

    @Test
    public void textRendererMeasuresTheStripAndDrawsIt() {
        Canvas out = new Canvas(20, 2, true);
        // Drawn from x = 1 with no gap between glyphs: A 5 + C 5 + B 4 fill columns 1 to 14.
        stripFont().drawChars(out, 1, 0, MutableString.of("ACB"), 0);
        assertEquals(".AAAAACCCCCBBBB.....", row(out, 0));
        assertEquals(row(out, 0), row(out, 1));
        // scaled by 1.5, each glyph stays inside the scaled strip
        TextRenderer big = stripFont();
        // 98304 is 1.5 * 65536; glyph edges at 0, 7.5, 15 and 21 give A 8, C 7 and B 6 columns.
        big.scale(98304);
        Canvas wide = new Canvas(24, 3, true);
        big.drawChars(wide, 0, 0, MutableString.of("ACB"), 0);
        // Row 2 is checked because the scaled glyphs are 3 rows tall.
        assertEquals("AAAAAAAACCCCCCCBBBBBB...", row(wide, 2));
    }

    @Test
    public void textRendererWrapsWithinTheWidthAndCentresEachLine() {
        Canvas out = new Canvas(20, 6, true);
        stripFont().drawWrapped(out, 0, 0, 15, 6, MutableString.of("ABCABCA"), 0, 1);
        // Lines step 2 rows, the glyph height; AB is 9 wide and centred in 15 starts at (15 - 9) /
        // 2 = 3.
        assertEquals("...AAAAABBBB........", row(out, 0));
        // CA is 10 wide, so it starts at (15 - 10) / 2 = 2.5, taken down to 2.
        assertEquals("..CCCCCAAAAA........", row(out, 2));
        // the last A wraps like the others, onto a line below the box
        assertEquals("...BBBBCCCCC........", row(out, 4));
        // a final newline draws nothing and takes no room
        Canvas right = new Canvas(20, 2, true);
        stripFont().drawWrapped(right, 0, 0, 12, 2, MutableString.of("AB\n"), 0, 2);
        // AB is 9 wide and ends at the box's right edge 12, so it starts at 12 - 9 = 3.
        assertEquals("...AAAAABBBB........", row(right, 0));
    }

    @Test
    public void randomSourceGivesTheIsaac64Values() {
        // ISAAC-64 seeded with the words 1, 0, 0, ...
        RandomSource.seed(1);
        // The three outputs after seed(1) are compared with fixed reference values, so any change
        // in seeding or output order fails here.
        assertEquals(0xE19ED5D2CA98AF2DL, RandomSource.nextLong());
        assertEquals(0xA7A18D07CAB39B52L, RandomSource.nextLong());
        assertEquals(0xA0AB0232D180AF14L, RandomSource.nextLong());
    }
}
