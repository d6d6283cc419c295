package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.omnigsoft.minifc.miniawt.Application;
import com.omnigsoft.minifc.miniawt.Event;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game as a player runs it: ChessGame started in the headless emulator, driven by events. */
public class GameTest {
    private static Container screen;

    @BeforeClass
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {
            "--resizableDevice", "240", "320", "--appclassloader", "system", "unnamed.ChessGame" });
        for (int i = 0; i < 100 && Application.current == null; i++) {
            Thread.sleep(100);
        }
        screen = (Container) Application.current;
    }

    private static Label tile(String entity, String name) {
        return ((Entity) screen.getEntity(entity)).getTile(name);
    }

    private static void press(String entity, String name) throws Exception {
        Label l = tile(entity, name);
        Entity e = (Entity) l.parent;
        int x = e.getAbsoluteX() + l.x + l.width / 2;
        int y = e.getAbsoluteY() + l.y + l.height / 2;
        Application.postEvent(new Event(Event.POINTER, 1, x, y, 0));
        Application.postEvent(new Event(Event.POINTER, 0, x, y, 0));
        Thread.sleep(300);
    }

    /** Opens the pad with Move, types text on the phone keys and presses Ok. */
    private static void type(String button, String text) throws Exception {
        if (button != null) {
            press("game", button);
        }
        for (int i = 0; i < text.length(); i++) {
            Application.postEvent(new Event(Event.KEY, 1, 0, 0, text.charAt(i)));
        }
        Thread.sleep(300);
        press("$$$_scene_OG_InputPad_$$$", "btnOk_INPUTPAD");
    }

    private static void waitForDepth(int depth) throws Exception {
        for (int i = 0; i < 100 && GameState.depth != depth; i++) {
            Thread.sleep(100);
        }
        assertEquals(depth, GameState.depth);
    }

    @Test
    public void movesAnswersTakesBackAndKeepsTheScore() throws Exception {
        // a move, the computer's answer, a refused move, then Undo and Redo of the pair
        type("Move", "e2e4");
        waitForDepth(2);
        assertEquals("P", tile("game", "sq36").getText().toString());
        assertEquals(1, GameState.state.board[36]);
        type("Move", "e2e4");
        Thread.sleep(300);
        assertEquals(2, GameState.depth);
        assertTrue(tile("game", "status").getText().toString().startsWith("Refused"));
        press("game", "Undo");
        assertEquals(0, GameState.depth);
        assertEquals("P", tile("game", "sq52").getText().toString());
        press("game", "Redo");
        assertEquals(2, GameState.depth);

        // the player mates: the pad asks a name, the score is kept, and Yes starts a new game
        press("game", "New");
        press("$$$_scene_OG_MsgPad_$$$", "btnYes_MSGBOX");
        assertEquals(0, GameState.depth);
        // castling typed for the side not to move, squares, files and ranks off the board are refused, the board kept
        String start = BoardTest.dump(GameState.state);
        String[] wrong = { "E8G8", "E8C8", "J2A3", "=1E4", "N9F3", "N@F3" };
        for (int i = 0; i < wrong.length; i++) {
            assertEquals(wrong[i], -1, GameState.dispatch(0, wrong[i]));
        }
        assertEquals(start, BoardTest.dump(GameState.state));
        GameState.dispatch(0, "E2E4");
        String afterE4 = BoardTest.dump(GameState.state);
        assertEquals(-1, GameState.dispatch(0, "E1G1"));
        assertEquals(afterE4, BoardTest.dump(GameState.state));
        GameState.dispatch(2, null);
        String opening[] = { "E2E4", "E7E5", "BFC4", "NBC6", "QDH5", "NGF6" };
        for (int i = 0; i < opening.length; i++) {
            GameState.dispatch(0, opening[i]);
        }
        type("Move", "qhf7");
        Thread.sleep(500);
        assertEquals(Penalty.MATE, Penalty.getStatus());
        type(null, "ann");
        Entity scores = (Entity) screen.getEntity("scores");
        assertTrue(scores.visible);
        // the table takes pooled strings each frame and the pool serves one thread: hidden, it
        // leaves the pool to the tests that read the store from this one
        scores.visible = false;
        Thread.sleep(200);
        ObjectList stored = new ObjectList(8, "");
        ScoreBoard.loadRecords(javax.microedition.rms.RecordStore.openRecordStore(ScoreBoard.getStoreName(), false), "", stored);
        assertEquals(1, stored.size);
        assertTrue(stored.get(0).toString().indexOf(",name:ann,score:39,") > 0);
        press("$$$_scene_OG_MsgPad_$$$", "btnYes_MSGBOX");
        assertEquals(0, GameState.depth);
    }
}
