/*
 * Reloads the shared ScoreBoard.scoreList only when it is missing or ScoreBoard.dirty is set, then
 * draws a grid of clipped cells: a header row of column names, then one row per score, with each
 * column as wide as its ScoreBoard.widths entry.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Paints the high-score table inside a Label (ScoreBoard.initView makes it the Label's
 * predicate): a title row, then up to ScoreBoard.getMaxEntries() scores, best first, in the
 * columns set by initView. The scores are read again from the store after each addScore.
 */
final class ScoreTablePainter implements ItemPredicate {
    public boolean accept(Label lbl, Object target, boolean isCanvas, int x, int y, float dt, boolean parity) {
        // A missing list is created once; an existing one is emptied and refilled, so the same
        // list object is reused across reloads.
        if (ScoreBoard.dirty || ScoreBoard.scoreList == null) {
            if (ScoreBoard.scoreList == null) {
                ScoreBoard.scoreList = new ObjectList(10, 50, "ScoreTablePainter.scores");
            } else {
                ScoreBoard.clearScores();
            }
            try {
                RecordStore rs = RecordStore.openRecordStore(ScoreBoard.getStoreName(), false);
                ScoreBoard.loadRecords(rs, "", ScoreBoard.scoreList);
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
                // no store yet: no scores
            }
            ScoreBoard.sortScores(ScoreBoard.scoreList);
            ScoreBoard.dirty = false;
        }

        Graphics g = isCanvas ? ((Canvas) target).graphics : (Graphics) target;
        int max = ScoreBoard.getMaxEntries();
        // The height is split evenly over the score rows plus the title row; for example, height
        // 115 with 10 entries gives rows of 115 / 11 = 10 pixels, and the last 5 pixels stay
        // blank.
        int rowHeight = lbl.height / (max + 1);
        g.setFont(Label.FONTS[lbl.fontIndex]);
        g.setColor(lbl.textColor0);
        // The caller's clip is saved here and restored after the loop, because each cell narrows
        // it to its own box.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int rows = Math.min(ScoreBoard.scoreList.size, max);
        // Row -1 is the title row: its entry stays null, so column names are drawn, and (row + 1)
        // places it at y.
        for (int row = -1; row < rows; row++) {
            MutableString entry = row < 0 ? null : (MutableString) ScoreBoard.scoreList.get(row);
            int cellX = x;
            for (int i = 0; i < ScoreBoard.entryCount; i++) {
                int cellY = y + (row + 1) * rowHeight;
                g.setClip(cellX, cellY, ScoreBoard.widths[i], rowHeight);
                if (entry == null) {
                    g.drawString(ScoreBoard.names[i], cellX + 1, cellY, Graphics.TOP | Graphics.LEFT);
                } else {
                    MutableString field = ScoreBoard.readField(entry, ScoreBoard.groups[i]);
                    TextPainter.draw(g, cellX + 1, cellY, field);
                    field.release();
                }
                cellX += ScoreBoard.widths[i];
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        return true;
    }
}
