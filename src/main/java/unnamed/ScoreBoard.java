/*
 * Keeps a persistent high-score table in an RMS record store whose name is TextScrambler.label
 * followed by "-Score". Each record is one comma-separated "key:value" line, scrambled, with the
 * 8-character key it was scrambled with written in front. addScore loads and deletes the stored
 * lines, adds the new one, sorts and trims them, and writes them all back. qualifies reads the
 * same records without deleting them to decide whether a score would enter the table. initView
 * prepares a Label with the shared painter and three column widths, and the package-level wrappers
 * at the end expose the private helpers.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ScoreBoard {
    public static boolean ready;
    /**
     * Table capacity: addScore trims to it, isHighScore treats a shorter table as open, and
     * initView rounds the label height down to a multiple of it.
     */
    private static int maxEntries = 5;
    /**
     * Chooses both the sort direction in sortScores2 and the comparison in isHighScore.
     */
    private static boolean higherIsBetter = true;
    /**
     * Shared by every label set up in initView and null until init runs, so init must come first
     * or the label gets a null predicate.
     */
    private static ScoreTablePainter painter;
    /**
     * entryCount, names, groups and widths are filled by initView and always describe three
     * columns.
     */
    static int entryCount;
    static String[] names;
    static String[] groups;
    static int[] widths;
    static String extra1Value;
    static String extra2Value;
    /**
     * clearScores releases and empties this list, so it must be non-null when clearScores is
     * called.
     */
    static ObjectList scoreList = null;
    /**
     * Starts true and is set true again after each rewrite of the store in addScore.
     */
    static boolean dirty = true;

    /**
     * Sets maxEntries to 6 and higher-is-better ordering. painter is created once and kept across
     * calls.
     */
    public static void init(int count) {
        maxEntries = 6;
        higherIsBetter = true;
        if (painter == null) {
            painter = new ScoreTablePainter();
        }

        ready = true;
    }

    /**
     * Rewrites the whole store. loadRecords with delete set removes every record it loads, and the
     * empty group matches all of them, so the sorted and trimmed list written back is the complete
     * new table.
     */
    public static void addScore(String user, int score, String extra1, String extra2) {
        String group = "";
        // the extra fields are always stored empty
        String storedExtra1 = null;
        String storedExtra2 = null;

        try {
            ObjectList scores = new ObjectList(10, 50, "ScoreBoard.scores");
            // Creates the store if it is missing, with private access mode 0 and writable true.
            RecordStore rs = RecordStore.openRecordStore(storeName(), true, 0, true);
            loadRecords(rs, group, scores, true);
            if (group == null) {
                group = "";
            }

            // The line built here has the shape
            // "group:,name:ab,score:120,extra1:,extra2:,date:YYYY/MM/DD,timestamp:HH:MM:SS".
            MutableString scoreObj = MutableString.of("group:");
            scoreObj.append(group);
            scoreObj.append(",name:");
            scoreObj.append(user);
            scoreObj.append(",score:");
            scoreObj.appendInt(score);
            scoreObj.append(",extra1:");
            scoreObj.append(storedExtra1 != null ? storedExtra1 : "");
            scoreObj.append(",extra2:");
            scoreObj.append(storedExtra2 != null ? storedExtra2 : "");
            scoreObj.append(",date:");
            // Calendar fields 1, 2, 5, 11, 12 and 13 are YEAR, MONTH (zero-based, hence the + 1),
            // DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND. Each part below 10 gets a
            // leading zero.
            Calendar date = Calendar.getInstance(TimeZone.getDefault());
            int year = date.get(1);
            int month = date.get(2) + 1;
            int day = date.get(5);
            MutableString dateStr = MutableString.create();
            if (year < 10) {
                dateStr.append("0");
            }

            dateStr.append(String.valueOf(year));
            dateStr.append("/");
            if (month < 10) {
                dateStr.append("0");
            }

            dateStr.append(String.valueOf(month));
            dateStr.append("/");
            if (day < 10) {
                dateStr.append("0");
            }

            dateStr.append(String.valueOf(day));
            scoreObj.append(dateStr);
            dateStr.release();
            scoreObj.append(",timestamp:");
            int hour = date.get(11);
            int min = date.get(12);
            int sec = date.get(13);
            MutableString timeStr = MutableString.create();
            if (hour < 10) {
                timeStr.append("0");
            }

            timeStr.append(String.valueOf(hour));
            timeStr.append(":");
            if (min < 10) {
                timeStr.append("0");
            }

            timeStr.append(String.valueOf(min));
            timeStr.append(":");
            if (sec < 10) {
                timeStr.append("0");
            }

            timeStr.append(String.valueOf(sec));
            scoreObj.append(timeStr);
            timeStr.release();
            scores.add(scoreObj);
            // After sorting, the best score is at index 0, so trimming from the end drops the
            // worst entries.
            sortScores2(scores);

            // For example, 7 entries with maxEntries 6 releases and removes only index 6.
            for (int i = scores.size - 1; i >= maxEntries; --i) {
                ((MutableString) scores.get(i)).release();
                scores.removeAt(i);
            }

            int count = scores.size;

            for (int i = 0; i < count; ++i) {
                MutableString item = (MutableString) scores.get(i);
                // The low 32 bits of the clock give the 8-character key. Because it is written
                // first, loadRecords can split it off as the first 8 characters.
                String h = TextScrambler.toHex8((int) System.currentTimeMillis());
                MutableString plain = item;
                TextScrambler.encrypt(plain, h);
                item.insert(h, 0);
                rs.addRecord(item.toBytes(), 0, item.length());
                item.release();
            }

            rs.closeRecordStore();
            // Every item has already been released inside the loop, so only the references are
            // dropped here.
            scores.clear();
            dirty = true;
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    /**
     * The empty group matches every stored line, so the score is compared with the whole table.
     */
    public static boolean qualifies(int score) {
        return isHighScore(score, "");
    }

    /**
     * If the store holds fewer than maxEntries lines, the score qualifies. Otherwise it must beat
     * at least one stored score. For example, with higherIsBetter and stored scores 500, 300 and
     * 100 in a full table, 150 qualifies because 150 > 100.
     */
    private static boolean isHighScore(int score, String group) {
        boolean highScore = false;

        try {
            ObjectList scores = new ObjectList(10, 50, "ScoreBoard.scores");
            RecordStore rs = RecordStore.openRecordStore(storeName(), false);
            if (rs == null) {
                return true;
            } else {
                loadRecords(rs, group, scores, false);
                rs.closeRecordStore();
                int count;
                if ((count = scores.size) < maxEntries) {
                    highScore = true;

                    // Only the count mattered here, so the loaded lines are released without being
                    // read.
                    for (int i = 0; i < count; ++i) {
                        ((MutableString) scores.get(i)).release();
                    }
                } else {
                    for (int i = 0; i < count; ++i) {
                        MutableString item = (MutableString) scores.get(i);
                        // Once a stored score has been beaten, the remaining lines are released
                        // without being parsed.
                        if (!highScore) {
                            MutableString scoreField = readField2(item, "score");
                            int lastScore = scoreField.toInt();
                            scoreField.release();
                            if (higherIsBetter && score > lastScore || !higherIsBetter && score < lastScore) {
                                highScore = true;
                            }
                        }

                        item.release();
                    }
                }

                scores.clear();
                return highScore;
            }
        } catch (RecordStoreNotFoundException e) {
            // A store that has not been created yet means any score qualifies.
            highScore = true;
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        return highScore;
    }

    /**
     * Splits off the 8-character key, decrypts the rest with it, and keeps a line only if its
     * group field equals group. An empty group keeps every line. Kept lines are deleted from the
     * store when delete is true, and rejected lines are released. On an exception, the list keeps
     * whatever was loaded before it.
     */
    private static void loadRecords(RecordStore st, String group, ObjectList list, boolean delete) {
        if (group == null) {
            group = "";
        }

        try {
            // With keepUpdated false, the enumeration is not rebuilt when deleteRecord removes
            // records during the loop.
            RecordEnumeration en = st.enumerateRecords(null, null, false);

            while (en.hasNextElement()) {
                int recId = en.nextRecordId();
                byte[] buf = st.getRecord(recId);
                String decoded = new String(buf);
                MutableString line = MutableString.of(decoded);
                MutableString hash = line.substring(0, 8);
                line.removeFirst(8);
                TextScrambler.decrypt(line, hash.toString());
                hash.release();
                MutableString groupField = readField2(line, "group");
                boolean match = group.length() == 0 || groupField.equalsText(group);
                groupField.release();
                if (!match) {
                    line.release();
                } else {
                    list.add(line);
                    if (delete) {
                        st.deleteRecord(recId);
                    }
                }
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sorts the backing array in place, starting at getOffset, using an exchange sort that parses
     * both score fields for each pair. Equal scores are never swapped. Example with higherIsBetter
     * and [100,300,200]: i=0 swaps to [300,100,200]; i=1 swaps to [300,200,100].
     */
    private static void sortScores2(ObjectList scores) {
        int len = scores.size;
        Object[] data = (Object[]) scores.getArray();
        int offset = scores.getOffset();

        for (int i = 0; i < len; ++i) {
            for (int j = i + 1; j < len; ++j) {
                MutableString scoreA = readField2((MutableString) data[offset + i], "score");
                MutableString scoreB = readField2((MutableString) data[offset + j], "score");
                int ai = scoreA.toInt();
                int bi = scoreB.toInt();
                scoreA.release();
                scoreB.release();
                if (higherIsBetter && ai < bi || !higherIsBetter && ai > bi) {
                    Object t = data[offset + i];
                    data[offset + i] = data[offset + j];
                    data[offset + j] = t;
                }
            }
        }

    }

    /**
     * Returns the text between "field:" and the next comma, or up to the end for the last field.
     * "score" in "name:ab,score:120,extra1:" gives "120". field must start the line or follow a
     * comma, so a name such as "scorer" is not read as the score.
     */
    private static MutableString readField2(MutableString line, String field) {
        String f = field;
        MutableString str = line;
        if (line == null) {
            return null;
        } else {
            // For ",score:" found at index 7, at is 8, and substringFrom(8 + 5 + 1) starts at the
            // value. In "name:ab,score:120,extra1:" that gives "120,extra1:". The comma sits at
            // index 3 of that string, so truncate is given 11 - 3 = 8, the number of characters to
            // drop from the end.
            int at = str.indexOf(f + ":") == 0 ? 0 : str.indexOf("," + f + ":") + 1;
            int start = (str = str.substringFrom(at + f.length() + 1)).indexOf(',');
            if (start != -1) {
                str.truncate(str.length() - start);
            }

            return str;
        }
    }

    /**
     * The temporary MutableString is released once the String has been taken from it.
     */
    private static String storeName() {
        MutableString s = MutableString.of(TextScrambler.label);
        s.append("-Score");
        String name = s.toString();
        s.release();
        return name;
    }

    /**
     * Only the first three entries of catValues, catKeys and catWidths are read. For example, with
     * a label width of 240 and catWidths {2,1,1} (total 4), the widths become 120, 60 and 60. With
     * null catWidths, each width is 80.
     */
    public static void initView(Label lbl, int categories, String[] catValues, String[] catKeys, int[] catWidths,
                               String extra1Label, String extra2Label) {
        lbl.predicate = painter;
        lbl.setText("");
        lbl.extraData = 0;
        lbl.selectedIndex = 0;
        entryCount = 3;
        names = new String[3];
        groups = new String[3];
        widths = new int[3];
        extra1Value = null;
        extra2Value = null;
        int total = 0;

        for (int i = 0; i < 3; ++i) {
            // new String gives the arrays their own String objects rather than the caller's.
            names[i] = new String(catValues[i]);
            groups[i] = new String(catKeys[i]);
            if (catWidths != null) {
                widths[i] = catWidths[i];
                total += catWidths[i];
            }
        }

        int w = lbl.width;
        if (total != 0) {
            for (int i = 0; i < 3; ++i) {
                widths[i] = w * widths[i] / total;
            }
        } else {
            for (int i = 0; i < 3; ++i) {
                widths[i] = w / 3;
            }
        }

        // Integer division can leave the widths short of the label width, so the label is resized
        // to their real sum. For example, w = 100 with no catWidths gives 3 × 33 = 99.
        total = 0;

        for (int i = 0; i < 3; ++i) {
            total += widths[i];
        }

        // The height is rounded down to a whole number of rows. For example, height 100 with
        // maxEntries 6 becomes 96.
        lbl.setSize(total, lbl.height / maxEntries * maxEntries);
    }

    /**
     * Releases every line before clearing the list, so the list holds no released objects.
     */
    static void clearScores() {
        for (int len = scoreList.size, i = 0; i < len; ++i) {
            ((MutableString) scoreList.get(i)).release();
        }

        scoreList.clear();
    }

    static String getStoreName() {
        return storeName();
    }

    /**
     * Package-level access that never deletes records.
     */
    static void loadRecords(RecordStore st, String group, ObjectList list) {
        loadRecords(st, group, list, false);
    }

    static void sortScores(ObjectList list) {
        sortScores2(list);
    }

    static int getMaxEntries() {
        return maxEntries;
    }

    static MutableString readField(MutableString line, String field) {
        return readField2(line, field);
    }
}
