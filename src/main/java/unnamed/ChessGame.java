/*
 * Builds the chess screen and then drives play from two callbacks. A released pointer on a button
 * label opens the InputPad or a MessageBox, shows the score overlay, or steps GameState back or
 * forward. The InputPad's onClose applies the typed move through GameState.dispatch and posts a
 * REPLY event, and onKeyEvent then has the computer answer. Every change goes through show, which
 * refreshes the 64 square labels from GameState.state.board and stores the status code in result;
 * onKeyEvent and endGame read result to decide whether the game is over.
 */
package unnamed;

import com.omnigsoft.minifc.miniawt.Application;
import com.omnigsoft.minifc.miniawt.Event;
import com.omnigsoft.minifc.miniawt.KeyHandler;
import com.omnigsoft.minifc.miniawt.PointerHandler;
import com.omnigsoft.minifc.miniawt.Screen;
import com.omnigsoft.minifc.miniawt.ScreenScale;

/**
 * The game's MIDlet. The player is white and types moves on the InputPad; the board is a grid of
 * Labels, white's pieces in upper case. After the player's move the screen is painted once
 * before the computer answers: the answer waits for an event that the move posts for the next
 * frame.
 */
public final class ChessGame extends Application implements PointerHandler, KeyHandler, PadListener, MessageBoxListener
{
    /** The key code of the event that makes the computer answer on the next frame. */
    private static final int REPLY = Integer.MIN_VALUE;
    /** Board codes -6..6 plus 6. */
    private static final String PIECES = "kqbnrp PRNBQK";
    /** Penalty.getStatus's codes in words. */
    private static final String STATUS[] = {
        "", "Check!", "Checkmate", "Stalemate", "Draw by repetition", "Draw by the fifty-move rule",
        "Draw: too little material"
    };
    /**
     * Each button label is registered under its own text, and onPointerEvent matches the active
     * label against these same names.
     */
    private static final String BUTTONS[] = { "Move", "Undo", "Redo", "New", "Scores" };

    Container screen;
    private Label squares[] = new Label[64];
    private Label status;
    private Entity scoreView;
    /**
     * The last code passed to show; it indexes STATUS, so it runs 0 to 6, and values from
     * Penalty.MATE up end the game.
     */
    private int result;
    private String playerName = "";

    protected Screen createScreen()
    {
        TextScrambler.label = "Chess";
        ScoreBoard.init(6);
        MessageBox.configure(0xffffff, 0x808080, "res", "frame.png", "button.mng", null, null, null);
        InputPad.configure("res", 0xffffff, "frame.png", "key.png", "button.mng");
        InputPad.listener = this;
        screen = new Container(engine.getWidth(), engine.getHeight());
        screen.pointerListener = this;
        screen.keyListener = this;
        Entity game = new Entity(0, 0, screen.width, screen.height, 0x203040, null, 0, 0, 0, 0);
        screen.putEntity("game", game);

        int size = ScreenScale.scale(26);
        int left = ScreenScale.scale(16);
        int top = ScreenScale.scale(4);
        // Square 0 is a8 in the top-left corner and 63 is h1; sq 12, for example, is column 4 and
        // row 1, which is e7, drawn at left + 4 * size, top + size.
        for (int sq = 0; sq < 64; sq++) {
            squares[sq] = label(game, "sq" + sq, left + (sq & 7) * size, top + (sq >> 3) * size, size, size,
                    Position.isLightSquare(sq) ? 0xe0c890 : 0xa07040, 0);
            squares[sq].fontIndex = 1;
        }
        for (int i = 0; i < 8; i++) {
            // Rank digits fill the left margin from 8 at the top down to 1, and the file letters
            // sit in the row under the board.
            label(game, "rank" + i, 0, top + i * size, left, size, -1, 0).setText("" + (char)('8' - i));
            label(game, "file" + i, left + i * size, top + 8 * size, size, ScreenScale.scale(16), -1, 0).setText("" + (char)('a' + i));
        }
        status = label(game, "status", ScreenScale.scale(4), ScreenScale.scale(232), screen.width - ScreenScale.scale(8), ScreenScale.scale(44), -1, 0);
        // On a 240-pixel-wide screen each of the five buttons gets 48 pixels and is drawn 44 wide
        // with 2 pixels on each side.
        int width = screen.width / BUTTONS.length;
        for (int i = 0; i < BUTTONS.length; i++) {
            label(game, BUTTONS[i], i * width + 2, ScreenScale.scale(282), width - 4, ScreenScale.scale(32), 0x506080, 1).setText(BUTTONS[i]);
        }

        scoreView = new Entity(ScreenScale.scale(10), ScreenScale.scale(40), screen.width - ScreenScale.scale(20), ScreenScale.scale(160), 0x102030, null, 0, 0, 0, 0);
        screen.putEntity("scores", scoreView);
        Label table = label(scoreView, "table", ScreenScale.scale(4), ScreenScale.scale(4), scoreView.width - ScreenScale.scale(8), scoreView.height - ScreenScale.scale(8), -1, 0);
        ScoreBoard.initView(table, 3, new String[] { "Name", "Score", "Date" }, new String[] { "name", "score", "date" },
                new int[] { 2, 1, 2 }, null, null);
        scoreView.visible = false;

        newGame();
        return screen;
    }

    private static Label label(Entity entity, String name, int x, int y, int w, int h, int color, int mode)
    {
        Label l = new Label(x, y, w, h);
        l.bgColor0 = color;
        // A color of -1 goes to both background colors unchanged; any other color gets a darker
        // second shade, masked to 24 bits.
        l.bgColor1 = color == -1 ? -1 : ColorUtil.darkenColor(color, 0x404040) & 0xffffff;
        l.mode = mode;
        l.hasInset = true;
        l.lineSpacing = 1;
        entity.addComponent(name, l);
        return l;
    }

    private void newGame()
    {
        // The search is cleared after the state is reset, and show(0) leaves the status line
        // without a verdict.
        GameState.init(10, 10, 3f, 2);
        GameState.clearSearch();
        show(0);
    }

    /** Shows the board and the status: whose move it is, the code of getStatus, the last moves. */
    private void show(int code)
    {
        result = code;
        int board[] = GameState.state.board;
        for (int sq = 0; sq < 64; sq++) {
            // Board codes -6 to 6 are shifted by 6 to index PIECES: a white king (6) gives 'K', an
            // empty square (0) gives a space, and a black pawn (-1) gives 'p'.
            squares[sq].setText(String.valueOf(PIECES.charAt(board[sq] + 6)));
            squares[sq].textColor0 = board[sq] > 0 ? 0xffffff : 0x000000;
            squares[sq].shadowColor = board[sq] > 0 ? 0x000000 : -1;
        }
        String text = (GameState.state.sideToMove == 0 ? "White" : "Black") + " to move. " + STATUS[code];
        int depth = GameState.depth;
        if (depth > 0) {
            // With e2e4 and then e7e5 on the stack, depth is 2 and the line reads "Last: e2e4
            // e7e5"; after only one move, just that move is shown.
            text += "\nLast:" + (depth > 1 ? " " + moveName(GameState.stack[depth - 2]) : "") + " " + moveName(GameState.stack[depth - 1]);
        }
        status.setText(text);
    }

    private static String moveName(int move)
    {
        // The low 6 bits name the first square and the next 6 bits the second, so 52 | 36 << 6
        // reads e2e4.
        return squareName(move & 63) + squareName(move >>> 6 & 63);
    }

    private static String squareName(int sq)
    {
        return "" + (char)('a' + (sq & 7)) + (char)('8' - (sq >> 3));
    }

    /** Mate, stalemate and the draws end the game. */
    private void endGame()
    {
        // Only a mate with black to move is a player win, and whiteMaterial is the score that must
        // qualify for the table; every other ending offers a new game.
        if (result == Penalty.MATE && GameState.state.sideToMove == 1 && ScoreBoard.qualifies(GameState.state.whiteMaterial)) {
            InputPad.show(screen, "name", status, playerName, "You win! Your name:", 12, false);
            return;
        }
        MessageBox.show(screen, STATUS[result] + ". New game?", "Game over", "over", 2, this);
    }

    public void onPointerEvent(Screen s, int type, int x, int y)
    {
        // Presses and drags are ignored; a button acts on release, and any release while the score
        // overlay is open only closes it.
        if (type != 0) {
            return;
        }
        if (scoreView.visible) {
            scoreView.visible = false;
            return;
        }
        Label button = screen.activeLabel;
        if (button == null) {
            return;
        }
        if (button.equals("Move")) {
            InputPad.show(screen, "move", status, "", "Your move (E2E4):", 12, false);
        } else if (button.equals("Undo")) {
            // Undo and Redo step two plies, the computer's reply and the player's move, so white
            // is to move again; Undo stops at an empty stack, Redo at a -1 entry above depth.
            for (int i = 0; i < 2 && GameState.depth > 0; i++) {
                show(GameState.dispatch(2, null));
            }
        } else if (button.equals("Redo")) {
            for (int i = 0; i < 2 && GameState.stack[GameState.depth] != -1; i++) {
                show(GameState.dispatch(3, null));
            }
        } else if (button.equals("New")) {
            MessageBox.show(screen, "Start a new game?", "New game", "new", 2, this);
        } else if (button.equals("Scores")) {
            scoreView.visible = true;
        }
    }

    public void onKeyEvent(Screen s, int type, int code)
    {
        // Only the REPLY event that onClose posts acts here; device keys do nothing.
        if (code != REPLY) {
            return;
        }
        // No reply is searched when the player's own move already ended the game.
        if (result < Penalty.MATE) {
            show(GameState.dispatch(1, null));
        }
        // result is read again after show, so a computer move that mates or draws ends the game in
        // the same frame.
        if (result >= Penalty.MATE) {
            endGame();
        }
    }

    public void onClose(Label cell, String text, boolean ok, String tag)
    {
        // After the winner's name dialog, whether confirmed or not, show restores the status label
        // that the pad wrote into before the new-game question.
        if (tag.equals("name")) {
            if (ok) {
                playerName = text;
                ScoreBoard.addScore(text, GameState.state.whiteMaterial, null, null);
                scoreView.visible = true;
            }
            show(result);
            MessageBox.show(screen, "You win. New game?", "Game over", "over", 2, this);
            return;
        }
        // A cancelled move entry only restores the status text.
        if (!ok) {
            show(result);
            return;
        }
        // The text is upper-cased so that e2e4 is read as E2E4, and -1 means the move was refused,
        // leaving the board unchanged.
        int code = GameState.dispatch(0, text.toUpperCase());
        if (code == -1) {
            show(result);
            status.setText("Refused: " + text + " is illegal or unclear.\nTry again (E2E4, NGF3, E7E8Q, E1G1).");
            return;
        }
        show(code);
        if (code < Penalty.MATE) {
            status.setText("Thinking...");
        }
        // This is posted even after a move that ends the game, so onKeyEvent still reaches
        // endGame.
        postEvent(new Event(Event.KEY, 1, 0, 0, REPLY));
    }

    public void onMessageClosed(String message)
    {
    }

    public void onButtonPressed(String message, int button)
    {
        // Both the "new" and the "over" boxes end here; button 1 starts a new game and any other
        // button keeps the current one.
        if (button == 1) {
            newGame();
        }
    }
}
