/*
 * Draws text from a bitmap font stored in a Canvas. The glyphs sit either in a grid of equal cells
 * (monospaced) or in one strip, where a glyph starts at each column whose top pixel matches the
 * first pixel. init builds the glyph tables, scale resizes the metrics and the image together,
 * drawChars draws a single line, and drawWrapped breaks text at the width limit and at newlines.
 * Both drawing methods map characters through mapCase and copy each glyph through drawGlyph. The
 * class also holds the static matchMove, which resolves typed chess notation against the legal
 * moves of GameState.state and shares no state with the renderer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import com.omnigsoft.minifc.miniawt.MathUtil;

public class TextRenderer {
    private int columns;
    private int rows;
    private int firstChar;
    /**
     * 1 folds input to upper case, 2 folds it to lower case, and any other value leaves it
     * unchanged.
     */
    private int caseMode;
    private boolean monospaced;
    private int glyphCount;
    private int cellWidth;
    private int lineHeight;
    /**
     * glyphOffsets and glyphWidths exist only for proportional fonts and are null when monospaced.
     */
    private int[] glyphOffsets;
    private int[] glyphWidths;
    /**
     * 1 for proportional fonts, where the top pixel row holds the glyph markers and is skipped
     * when drawing; 0 for monospaced fonts.
     */
    private int spacing;
    private Canvas image;

    public TextRenderer() {
    }

    /**
     * Castling shortcuts return tryCastling's result directly. Otherwise a single matching move is
     * pushed onto GameState and 2 is returned; no match or several matches give 0.
     */
    public static int matchMove(String notation) {
        Position pos = GameState.state;
        int side = pos.sideToMove;

        // castling shortcuts
        if (side == 0 && notation.equals("E1G1") && pos.whiteKingSquare == 60) {
            // Squares are numbered row × 8 + file, with rank 8 as row 0. So e1 is 7 × 8 + 4 = 60
            // and e8 is 4.
            return AttackGen.tryCastling(pos, 1);
        }
        if (side == 0 && notation.equals("E1C1") && pos.whiteKingSquare == 60) {
            return AttackGen.tryCastling(pos, 2);
        }
        if (side == 1 && notation.equals("E8G8") && pos.blackKingSquare == 4) {
            return AttackGen.tryCastling(pos, 1);
        }
        if (side == 1 && notation.equals("E8C8") && pos.blackKingSquare == 4) {
            return AttackGen.tryCastling(pos, 2);
        }

        int res = -1;
        boolean bishopOrPawn = false;
        int outLen = 0;
        int from = -1;
        int to = -1;
        int filterFile = -1;
        int filterRank = -1;
        int moveIdx = 0;
        int promotion = -1;
        int[] moves = new int[128];
        String move = notation;
        char[] chars = move.toCharArray();

        // While GameState.depth is 999, no input is matched and 0 is returned.
        if (GameState.depth == 999) {
            res = -1;
        } else {
            int moveLen = move.length();

            // These fixed encoded moves are pushed without consulting the move generator.
            if (side == 0 && move.equals("E1G1") && pos.board[60] == 6) {
                res = 36796;
            } else if (side == 1 && move.equals("E8G8") && pos.board[4] == -6) {
                res = 33156;
            } else if (side == 0 && move.equals("E1C1") && pos.board[60] == 6) {
                res = 36540;
            } else if (side == 1 && move.equals("E8C8") && pos.board[4] == -6) {
                res = 32900;
            } else {
                // The four-character form is a piece letter, a file or rank disambiguator, and a
                // destination square. Piece codes are pawn 1, rook 2, knight 3, bishop 4, queen 5
                // and king 6, and outLen -1 means any piece.
                if (moveLen == 4) {
                    to = Penalty.squareIndex(chars[2], chars[3]);
                    char piece = chars[0];

                    switch (piece) {
                        case 'B':
                            outLen = 4;
                            break;
                        case 'K':
                            outLen = 6;
                            break;
                        case 'N':
                            outLen = 3;
                            break;
                        case 'P':
                            outLen = 1;
                            break;
                        case 'Q':
                            outLen = 5;
                            break;
                        case 'R':
                            outLen = 2;
                            break;
                        case 'b':
                            outLen = -4;
                            break;
                        case 'k':
                            outLen = -6;
                            break;
                        case 'n':
                            outLen = -3;
                            break;
                        case 'p':
                            outLen = -1;
                            break;
                        case 'q':
                            outLen = -5;
                            break;
                        case 'r':
                            outLen = -2;
                            break;
                        default:
                            outLen = 0;
                    }

                    // Digits are codes 48 to 57, so above 60 chars[1] is a letter naming a file,
                    // with 'A' giving 0. A file or rank off the board gives 64 or 8, which no
                    // square matches.
                    if (chars[1] > 60) {
                        // file filter
                        filterFile = Penalty.squareIndex(chars[1], '8');
                    } else {
                        // For example, "E2E4": 'E' is no piece letter, so from is e2 (6 × 8 + 4 =
                        // 52), to is e4 (36), and outLen becomes -1. With a piece letter, as in
                        // "N1F3", only the rank of the origin is fixed, here row 7.
                        if (outLen != 0) {
                            filterRank = Penalty.squareIndex('A', chars[1]) >> 3;
                        } else {
                            // plain from-square followed by to-square
                            from = Penalty.squareIndex(chars[0], chars[1]);
                        }

                        // an upper-case B followed by a rank may mean a bishop or a b-file pawn
                        if (outLen == 4) {
                            bishopOrPawn = true;
                        }

                        if (outLen == 0 || outLen == 4) {
                            outLen = -1;
                        }
                    }
                }

                // The five-character form is origin, destination and promotion letter. It always
                // asks for a pawn, and the promotion codes Q=1, R=2, N=3, B=4 are compared with
                // bits 12–14 of each move.
                if (moveLen == 5) {
                    outLen = 1;
                    from = Penalty.squareIndex(chars[0], chars[1]);
                    to = Penalty.squareIndex(chars[2], chars[3]);
                    if (chars[4] == 'Q') {
                        promotion = 1;
                    }
                    if (chars[4] == 'R') {
                        promotion = 2;
                    }
                    if (chars[4] == 'N') {
                        promotion = 3;
                    }
                    if (chars[4] == 'B') {
                        promotion = 4;
                    }
                }

                int count = AttackGen.generateMoves(pos, pos.sideToMove, moves);
                int idx = 0;
                Node undo = new Node();

                while (idx < count) {
                    // moveIdx advances together with idx, so a match's moveIdx indexes moves
                    // directly.
                    if (AttackGen.isEdgeSquareMove(moves[idx])) {
                        ++moveIdx;
                        ++idx;
                        continue;
                    }

                    // Every makeMove is paired with the unmakeMove at the end of the loop, so pos
                    // is unchanged when the loop ends.
                    AttackGen.makeMove(pos, moves[idx], undo);

                    // This runs after makeMove, so pos.board[sq2] below is the piece now
                    // standing on the destination square.
                    if (AttackChecker.attackLevel(pos, 1 - pos.sideToMove) == 0) {
                        // A move packs the origin in bits 0–5, the destination in bits 6–11 and
                        // the promotion in bits 12–14.
                        int sq1 = moves[idx] & 63;
                        int sq2 = moves[idx] >>> 6 & 63;
                        int target = pos.board[sq2];
                        int prom = moves[idx] >>> 12 & 7;

                        if (prom != 0) {
                            // The destination holds the promoted piece, so it is counted as a pawn
                            // move.
                            target = 1;
                        }

                        boolean match = false;

                        if (!bishopOrPawn) {
                            if ((outLen == -1 || com.omnigsoft.minifc.miniawt.IntMath.abs(target) == outLen)
                                    && (from == -1 || from == sq1) && (to == -1 || to == sq2)
                                    && (filterFile == -1 || filterFile == (sq1 & 7))
                                    && (filterRank == -1 || filterRank == sq1 >>> 3)
                                    && (promotion == -1 || promotion == prom)) {
                                match = true;
                            }
                        } else {
                            // Accepts a bishop from filterRank, or a pawn on the b-file (file
                            // index 1).
                            boolean matchKingOrPawn = com.omnigsoft.minifc.miniawt.IntMath.abs(target) == 4
                                    && (filterRank == -1 || sq1 >>> 3 == filterRank)
                                    || com.omnigsoft.minifc.miniawt.IntMath.abs(target) == 1 && (sq1 & 7) == 1;

                            if (matchKingOrPawn && (filterRank == -1 || filterRank == sq1 >>> 3) && prom == 0
                                    && (to == -1 || to == sq2)) {
                                match = true;
                            } else if (sq1 >>> 3 == filterRank && (sq1 & 7) == 1 && (to == -1 || to == sq2)
                                    && (promotion == -1 || promotion == prom)) {
                                match = true;
                            }
                        }

                        // settle a B move that could also be read as a b-file pawn move
                        if (match && bishopOrPawn && com.omnigsoft.minifc.miniawt.IntMath.abs(target) == 4
                                && sq1 >>> 3 == filterRank && (sq1 & 7) != 1) {
                            long otherKing;
                            if (pos.sideToMove == 1) {
                                // The match stands only if the lowest square found lies on a
                                // diagonal with to, meaning its rank and file distances from to
                                // are equal.
                                otherKing = pos.blackPieces & AttackTables.fileMask[sq1 & 7] & AttackTables.bitMask[sq1];
                            } else {
                                otherKing = pos.whitePieces & AttackTables.fileMask[sq1 & 7] & AttackTables.bitMask[sq1];
                            }

                            if (otherKing != 0L) {
                                int kingSq = BitUtil.lowestBitIndex(otherKing);
                                if (MathUtil.abs((kingSq >>> 3) - (to >>> 3)) != MathUtil.abs((kingSq & 7) - (to & 7))) {
                                    match = false;
                                }
                            } else {
                                match = false;
                            }
                        }

                        if (match) {
                            // A second match, or any later one, leaves res at -2, which the lines
                            // below turn into "no move".
                            if (res != -1) {
                                res = -2;
                            } else {
                                res = moveIdx;
                            }
                        }
                    }

                    AttackGen.unmakeMove(pos, moves[idx], undo);

                    ++moveIdx;
                    ++idx;
                }

                if (res == -1) {
                    res = -1;
                } else if (res == -2) {
                    res = -1;
                } else {
                    // res holds an index until here and becomes the encoded move itself.
                    res = moves[res];
                }
            }
        }

        if (res != -1) {
            GameState.push(res);
            return 2;
        } else {
            return 0;
        }
    }

    public TextRenderer(Canvas img, int cols, int rows, int flags, int startChar, int spacing, boolean monospace) {
        // All set-up happens in init, so the glyph tables are ready once the constructor returns.
        this.init(img, cols, rows, flags, startChar, monospace);
    }

    /**
     * For example, a monospaced 160×48 image with 16 columns and 3 rows gives 10×16 cells. In a
     * proportional strip with offsets 0, 5 and 9 and a width of 14, the glyph widths are 5, 4 and
     * 5.
     */
    private void init(Canvas img, int cols, int rows, int flags, int startChar, boolean monospace) {
        if (Canvas.debug) {
            img.validate();
        }

        this.rows = rows;
        this.columns = cols;
        this.firstChar = startChar;
        this.caseMode = flags;
        this.monospaced = monospace;
        this.image = img;
        this.glyphCount = this.rows * this.columns;
        if (!this.monospaced) {
            this.cellWidth = 0;
            this.lineHeight = this.image.height - 1;
            this.glyphOffsets = new int[this.glyphCount];
            this.glyphWidths = new int[this.glyphCount];
            this.spacing = 1;
        } else {
            this.cellWidth = this.image.width / this.columns;
            this.lineHeight = this.image.height / this.rows;
            this.glyphOffsets = null;
            this.glyphWidths = null;
            this.spacing = 0;
        }

        if (!this.monospaced) {
            int count = 0;
            int x = 0;
            int[] pixels = this.image.pixels;
            int offset = this.image.pixelOffset;
            // The marker colour is the top-left pixel, so column 0 always starts the first glyph.
            int sep = pixels[offset];

            // each column whose top pixel has the marker colour starts a glyph
            do {
                if (pixels[offset + x] == sep) {
                    this.glyphOffsets[count++] = x;
                }

                ++x;
            } while (count < this.glyphCount && x < this.image.width);

            for (int i = 0; i < this.glyphCount; ++i) {
                int start = this.glyphOffsets[i];
                // The last glyph runs to the image's right edge.
                int end = i < this.glyphCount - 1 ? this.glyphOffsets[i + 1] : this.image.width;
                this.glyphWidths[i] = end - start;
            }
        }

    }

    public void release() {
        // Nothing may be drawn after this, because image is null.
        this.image = null;
        this.glyphOffsets = null;
        this.glyphWidths = null;
    }

    /**
     * ratio is 16.16 fixed point, where 65536 means 1.0. Each value v becomes (v × ratio + 32768)
     * >> 16, rounded to nearest. At 1.5 (98304), a cellWidth of 10 becomes 1015808 >> 16 = 15.
     */
    public void scale(int ratio) {
        if (ratio != 65536) {
            this.cellWidth = this.cellWidth * ratio + 32768 >> 16;
            // Glyph ends are scaled as the image edges are, so no glyph reaches past the scaled
            // image.
            this.lineHeight += this.spacing;
            // spacing is added before scaling and removed afterwards, so the full strip height,
            // marker row included, scales as one value.
            this.lineHeight = this.lineHeight * ratio + 32768 >> 16;
            this.spacing = this.monospaced ? 0 : this.spacing * ratio + 32768 >> 16;
            this.lineHeight -= this.spacing;
            if (!this.monospaced) {
                for (int i = 0; i < this.glyphCount; ++i) {
                    this.glyphWidths[i] += this.glyphOffsets[i];
                    this.glyphOffsets[i] = this.glyphOffsets[i] * ratio + 32768 >> 16;
                    // For example, at 1.5, offset 5 with width 4 (end 9) becomes offset 8 and end
                    // 14, giving width 6.
                    this.glyphWidths[i] = (this.glyphWidths[i] * ratio + 32768 >> 16) - this.glyphOffsets[i];
                }
            }

            // The scaled copy replaces the original, which is recycled.
            Canvas scaledImg = new Canvas(this.image, this.image.width * ratio + 32768 >> 16,
                    this.image.height * ratio + 32768 >> 16);
            this.image.recycle();
            this.image = scaledImg;
        }
    }

    /**
     * height 0 means native size. No wrapping is done, and x advances by each glyph's scaled
     * width.
     */
    public void drawChars(Object gc, int x, int y, MutableString text, int height) {
        if (height == 0) {
            height = this.lineHeight;
        }

        int nativeWidth = this.image.width;
        int nativeHeight = this.image.height;
        // For example, lineHeight 16 drawn at height 24 gives scale 98304, so a 10-pixel
        // monospaced cell draws 15 pixels wide.
        int scale = (height << 16) / this.lineHeight;
        int glyphWidth = this.cellWidth * scale >> 16;
        int cellWidthFixed = (nativeWidth << 16) / this.columns;
        int cellHeightFixed = (nativeHeight << 16) / this.rows;
        int textLen = text.length();

        for (int i = 0; i < textLen; ++i) {
            char ch = text.charAt(i);
            int idx = this.mapCase(ch) - this.firstChar;
            // Characters outside the font fall back to glyph 0.
            if (idx < 0 || idx >= this.glyphCount) {
                idx = 0;
            }

            int glyphX;
            int glyphY;
            int srcW;
            int srcH;
            if (!this.monospaced) {
                glyphX = this.glyphOffsets[idx];
                glyphY = this.spacing;
                srcW = this.glyphWidths[idx];
                srcH = this.lineHeight;
                glyphWidth = srcW * scale >> 16;
            } else {
                int row = -1;

                // The row is found by counting column steps. For example, idx 35 with 16 columns
                // gives row 2 and col 3.
                for (int j = 0; j <= idx; j += this.columns) {
                    ++row;
                }

                int col = idx - row * this.columns;
                glyphX = col * cellWidthFixed >> 16;
                glyphY = row * cellHeightFixed >> 16;
                srcW = this.cellWidth;
                srcH = this.lineHeight;
            }

            this.drawGlyph(gc, x, y, glyphWidth, height, glyphX, glyphY, srcW, srcH);
            x += glyphWidth;
        }

    }

    /**
     * align 1 centres each line in maxWidth, align 2 right-aligns it, and other values keep it
     * left-aligned. Drawing stops at the end of the text or when the next line would start at or
     * past startY + maxHeight.
     */
    public void drawWrapped(Object gc, int startX, int startY, int maxWidth, int maxHeight, MutableString text,
                            int lineHeightOverride, int align) {
        int lineHeight = lineHeightOverride != 0 ? lineHeightOverride : this.lineHeight;
        int nativeWidth = this.image.width;
        int nativeHeight = this.image.height;
        int scale = (lineHeight << 16) / this.lineHeight;
        int glyphWidth = this.cellWidth * scale >> 16;
        int currentY = startY;
        int drawLineX = startX;
        int maxRight = 0;
        int lineStart = 0;
        int textLen = text.length();

        for (int i = 0; i < textLen; ++i) {
            boolean newLine = text.charAt(i) == '\n';
            if (!newLine) {
                if (this.monospaced) {
                    maxRight += glyphWidth;
                } else {
                    char ch = text.charAt(i);
                    int idx = this.mapCase(ch) - this.firstChar;
                    if (idx < 0 || idx >= this.glyphCount) {
                        idx = 0;
                    }

                    maxRight += this.glyphWidths[idx] * scale >> 16;
                }
            }

            // A line is finished once its width reaches maxWidth - 1, at a newline, or at the last
            // character.
            boolean wrap = maxRight >= maxWidth - 1;
            if (!wrap && i != textLen - 1 && !newLine) {
                continue;
            }

            // Steps back before the overflowing character, then searches back for a space, control
            // or high character and breaks just after it, keeping the space on this line. If none
            // is found, the break falls right before the overflowing character.
            if (wrap && !newLine) {
                --i;
                if (i < lineStart) {
                    i = lineStart;
                }

                int passIdx = i;

                while (i > lineStart) {
                    char ch2 = text.charAt(i);
                    if (ch2 > 32 && ch2 <= 253) {
                        --i;
                    } else {
                        ++i;
                        break;
                    }
                }

                if (i == lineStart) {
                    i = passIdx + 1;
                }
            }

            // A newline is never drawn. The last character is included only when the line ended
            // because the text ended.
            int endIdx = i != textLen - 1 || wrap || newLine ? i : i + 1;
            if (endIdx != lineStart) {
                // Only the characters drawn on this line count for the alignment.
                int lineWidth = 0;
                for (int j = lineStart; j < endIdx; ++j) {
                    int idx = this.mapCase(text.charAt(j)) - this.firstChar;
                    if (idx < 0 || idx >= this.glyphCount) {
                        idx = 0;
                    }

                    lineWidth += this.monospaced ? glyphWidth : this.glyphWidths[idx] * scale >> 16;
                }

                int remainder = maxWidth - lineWidth;
                if (align == 1) {
                    drawLineX = startX + (remainder >> 1);
                } else if (align == 2) {
                    drawLineX = startX + remainder;
                }

                int cellWidthFixed = (nativeWidth << 16) / this.columns;
                int cellHeightFixed = (nativeHeight << 16) / this.rows;

                for (int j = lineStart; j < endIdx; ++j) {
                    char ch = text.charAt(j);
                    int idx = this.mapCase(ch) - this.firstChar;
                    if (idx < 0 || idx >= this.glyphCount) {
                        idx = 0;
                    }

                    int glyphX;
                    int glyphY;
                    int srcW;
                    int srcH;
                    if (!this.monospaced) {
                        glyphX = this.glyphOffsets[idx];
                        glyphY = this.spacing;
                        srcW = this.glyphWidths[idx];
                        srcH = this.lineHeight;
                        glyphWidth = srcW * scale >> 16;
                    } else {
                        int row = -1;

                        for (int k = 0; k <= idx; k += this.columns) {
                            ++row;
                        }

                        int col = idx - row * this.columns;
                        glyphX = col * cellWidthFixed >> 16;
                        glyphY = row * cellHeightFixed >> 16;
                        srcW = this.cellWidth;
                        srcH = this.lineHeight;
                    }

                    this.drawGlyph(gc, drawLineX, currentY, glyphWidth, lineHeight, glyphX, glyphY, srcW, srcH);
                    drawLineX += glyphWidth;
                }
            }

            maxRight = 0;
            lineStart = i;
            if (newLine) {
                lineStart = i + 1;
            }

            drawLineX = startX;
            currentY += lineHeight;
            // After a wrap, text is still left, so reaching the last index alone does not stop the
            // loop.
            if (i >= textLen - 1 && !wrap || currentY >= startY + maxHeight) {
                return;
            }

            // A wrapped line starts at i, so its first character is measured in the next pass.
            if (!newLine) {
                --i;
            }
        }

    }

    private void drawGlyph(Object gc, int x, int y, int width, int height, int srcX, int srcY, int srcW, int srcH) {
        // At native height the width argument is unused, and the glyph is copied srcW pixels wide.
        // Canvas targets are blitted, and anything else is treated as a Graphics.
        boolean nativeScale = height == this.lineHeight;
        if (nativeScale) {
            if (gc instanceof Canvas) {
                this.image.blit((Canvas) gc, x, y, srcX, srcY, srcW, srcH);
            } else {
                this.image.drawRegion((Graphics) gc, x, y, srcX, srcY, srcW, srcH);
            }
        } else if (gc instanceof Canvas) {
            this.image.blitScaled((Canvas) gc, x, y, width, height, srcX, srcY, srcW, srcH);
        } else {
            this.image.drawScaled((Graphics) gc, x, y, width, height, srcX, srcY, srcW, srcH);
        }

    }

    // case mode 1 folds to upper case, 2 folds to lower case
    private int mapCase(char ch) {
        // Only ASCII letters change. For example, in mode 1, 'a' (97) becomes 'A' (65).
        return this.caseMode == 1 && ch >= 'a' && ch <= 'z' ? ch - 32
                : (this.caseMode == 2 && ch <= 'Z' && ch >= 'A' ? ch + 32 : ch);
    }
}
