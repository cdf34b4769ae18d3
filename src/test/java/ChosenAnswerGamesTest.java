import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** Games 15, 16, 19, 20 and 27, answered with the arrows and fire: right, wrong, a harder board, then the result. */
public class ChosenAnswerGamesTest
{
    /** Waits up to 20 s for GameConfig.currentState (or the field named) to hold the state. */
    static void waitState(final GameHarness h, final String field, final int state) throws Exception
    {
        for (int i = 0; i < 1000 && h.getInt("GameConfig", field) != state; ++i) {
            Thread.sleep(20);
        }
        assertEquals(state, h.getInt("GameConfig", field));
    }

    static void select(final GameHarness h, final int target, final int lessKey, final int moreKey) throws Exception
    {
        for (int i = 0; i < 10 && h.getInt("GameConfig", "selectedIndex") < target; ++i) {
            h.key(moreKey);
        }
        for (int i = 0; i < 10 && h.getInt("GameConfig", "selectedIndex") > target; ++i) {
            h.key(lessKey);
        }
        assertEquals(target, h.getInt("GameConfig", "selectedIndex"));
    }

    static void begin(final GameHarness h, final int id, final String field) throws Exception
    {
        h.toMenu();
        h.startGame(id);
        // the instruction page waits for a key, then the countdown runs
        h.ticks(10);
        assertEquals(0, h.getInt("GameConfig", field));
        h.key(-5);
    }

    static void end(final GameHarness h) throws Exception
    {
        h.timeNearlyUp();
        assertTrue(h.waitScreen(13, 10000));
    }

    /** Game 15: follows the drawn ladder from the piece down, as a user does, and picks that column or the next. */
    static void pickLadder(final GameHarness h, final boolean right) throws Exception
    {
        waitState(h, "currentState", 8);
        final boolean[][] rungs = (boolean[][])h.get("Painter", "rungs");
        final int columns = h.getInt("Painter", "columnCount");
        int column = ((int[])h.get("Painter", "pieceColumn"))[0];
        for (int row = 0; row < 29; ++row) {
            if (column < columns - 1 && rungs[column][row]) {
                column++;
            }
            else if (column > 0 && rungs[column - 1][row]) {
                column--;
            }
        }
        select(h, right ? column : (column + 1) % columns, -3, -4);
        h.key(-5);
        waitState(h, "currentState", right ? 6 : 7);
    }

    @Test
    public void ladderPickedRightAndWrongThenResult() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            begin(h, 15, "currentState");
            pickLadder(h, true);
            assertEquals(1, h.getInt("GameConfig", "correctCount"));
            assertEquals(5, h.getInt("GameConfig", "level"));
            assertEquals(3, h.getInt("Painter", "columnCount"));
            pickLadder(h, false);
            assertEquals(1, h.getInt("GameConfig", "wrongCount"));
            // the board after the flash is built at the top level: 8 ladders
            h.set("GameConfig", "level", Integer.valueOf(99));
            waitState(h, "currentState", 8);
            assertEquals(8, h.getInt("Painter", "columnCount"));
            end(h);
        }
        finally {
            h.stop();
        }
    }

    @Test
    public void symbolRowsWithHintSignAtHighLevel() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            h.toMenu();
            h.startGame(16);
            h.set("GameConfig", "level", Integer.valueOf(70));
            h.key(-5);
            waitState(h, "currentState", 9);
            // level 70: four rows with a minus sign (13) besides the equals sign (14), four pictures to choose from
            final int[] signs = (int[])h.get("Painter", "operators");
            assertEquals(3, signs.length);
            Arrays.sort(signs);
            assertEquals(13, signs[1]);
            assertEquals(14, signs[2]);
            assertEquals(4, h.getInt("Painter", "choiceCount"));
            final int correct = h.getInt("Painter", "correctChoice");
            assertArrayEquals(((int[][])h.get("Painter", "rows"))[h.getInt("Painter", "hiddenRow")], ((int[][])h.get("Painter", "choices"))[correct]);
            select(h, correct, -3, -4);
            h.key(-5);
            waitState(h, "currentState", 7);
            assertEquals(1, h.getInt("GameConfig", "correctCount"));
            end(h);
        }
        finally {
            h.stop();
        }
    }

    static int digitSum(final int code)
    {
        return (code & 15) + (code >> 4 & 15) + (code >> 8 & 15) + (code >> 12 & 15);
    }

    static boolean signHolds(final int left, final int right, final int sign)
    {
        final int a = digitSum(left);
        final int b = digitSum(right);
        return sign == 0 ? a > b : sign == 1 ? a < b : a == b;
    }

    /** Game 19 at its first levels (two boxes, three numbers): places a chain that makes the sign true, or one that breaks it. */
    static void placeCodes(final GameHarness h, final boolean right) throws Exception
    {
        waitState(h, "currentState", 8);
        assertEquals(2, h.getInt("Painter", "slotTotal"));
        final int[] values = (int[])h.get("Painter", "values");
        final int sign = ((int[])h.get("Painter", "relations"))[0];
        int first = -1;
        int second = -1;
        for (int i = 0; i < 3 && first < 0; ++i) {
            for (int j = 0; j < 3; ++j) {
                if (i != j && signHolds(values[i], values[j], sign) == right) {
                    first = i;
                    second = j;
                    break;
                }
            }
        }
        select(h, first, -3, -4);
        h.key(-5);
        select(h, second, -3, -4);
        h.key(-5);
        waitState(h, "currentState", right ? 6 : 7);
    }

    @Test
    public void digitSumsPlacedRightAndWrongThenResult() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            begin(h, 19, "currentState");
            placeCodes(h, true);
            assertEquals(1, h.getInt("GameConfig", "correctCount"));
            placeCodes(h, false);
            assertEquals(1, h.getInt("GameConfig", "wrongCount"));
            // at the top level: three boxes, one of them given, codes of three digits
            h.set("GameConfig", "level", Integer.valueOf(99));
            waitState(h, "currentState", 8);
            assertEquals(3, h.getInt("Painter", "slotTotal"));
            assertTrue(((Boolean)h.get("Painter", "circular")).booleanValue());
            assertEquals(3, h.getInt("Painter", "digitsPerCode"));
            end(h);
        }
        finally {
            h.stop();
        }
    }

    /** Reads a calculation as shown, left to right. */
    static int evaluate(final String s)
    {
        int value = 0;
        char sign = '+';
        for (int i = 0; i < s.length();) {
            int j = i;
            while (j < s.length() && Character.isDigit(s.charAt(j))) {
                j++;
            }
            final int n = Integer.parseInt(s.substring(i, j));
            value = sign == '+' ? value + n : sign == '-' ? value - n : sign == '*' ? value * n : value / n;
            sign = j < s.length() ? s.charAt(j) : ' ';
            i = j + 1;
        }
        return value;
    }

    /** Game 20: each of the four calculations gives its own result, and the results differ. */
    static int[] checkCalculations(final GameHarness h) throws Exception
    {
        waitState(h, "state", 4);
        final String[] shown = (String[])h.get("Painter", "expressions");
        final int[] results = (int[])h.get("Painter", "results");
        for (int i = 0; i < 4; ++i) {
            assertEquals(shown[i], results[i], evaluate(shown[i]));
            for (int j = 0; j < i; ++j) {
                assertTrue(results[i] != results[j]);
            }
        }
        return (int[])h.get("GameConfig", "flags");
    }

    @Test
    public void resultOrderPressedRightAndWrongThenResult() throws Exception
    {
        // the targets by index: 0 left, 1 up, 2 right, 3 down
        final int[] keys = { -3, -1, -4, -2 };
        final GameHarness h = GameHarness.start("memory");
        try {
            begin(h, 20, "state");
            int[] order = checkCalculations(h);
            for (int k = 6; k < 10; ++k) {
                h.key(keys[order[k]]);
            }
            waitState(h, "state", 5);
            assertEquals(1, h.getInt("GameConfig", "correctCount"));
            order = checkCalculations(h);
            h.key(keys[order[7]]);
            waitState(h, "state", 6);
            assertEquals(1, h.getInt("GameConfig", "wrongCount"));
            // at the top level the results reach 99 and every calculation has two signs
            h.set("GameConfig", "level", Integer.valueOf(99));
            checkCalculations(h);
            assertEquals(99, h.getInt("Painter", "maxValue"));
            // layout mode 0 on a range too narrow for four values minStep apart widens it, and the four stay apart
            h.set("Painter", "minStep", Integer.valueOf(3));
            for (int n = 0; n < 50; ++n) {
                h.call("Painter", "buildLayout", Integer.valueOf(1), Integer.valueOf(9), Integer.valueOf(0));
                final int[] values = ((int[])h.get("Painter", "results")).clone();
                Arrays.sort(values);
                for (int i = 1; i < 4; ++i) {
                    assertTrue(Arrays.toString(values), values[i] - values[i - 1] >= 3);
                }
            }
            end(h);
        }
        finally {
            h.stop();
        }
    }

    /** Game 27: finds the row holding the shown digits in any order, as a user does, and picks it or another. */
    static void pickRow(final GameHarness h, final boolean right) throws Exception
    {
        waitState(h, "currentState", 9);
        final int[][] rows = (int[][])h.get("Painter", "sequenceRows");
        final int[] shown = ((int[])h.get("Painter", "displaySequence")).clone();
        Arrays.sort(shown);
        int found = -1;
        for (int i = 0; i < rows.length; ++i) {
            final int[] row = rows[i].clone();
            Arrays.sort(row);
            if (Arrays.equals(shown, row)) {
                assertEquals(-1, found);
                found = i;
            }
        }
        assertEquals(h.getInt("Painter", "targetRow"), found);
        select(h, right ? found : (found + 1) % 3, -1, -2);
        h.key(-5);
        waitState(h, "currentState", right ? 7 : 8);
    }

    @Test
    public void digitRowsPickedRightAndWrongThenResult() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            begin(h, 27, "currentState");
            pickRow(h, true);
            assertEquals(1, h.getInt("GameConfig", "correctCount"));
            assertEquals(3, ((int[][])h.get("Painter", "sequenceRows"))[0].length);
            pickRow(h, false);
            assertEquals(1, h.getInt("GameConfig", "wrongCount"));
            // at the top level the rows hold seven digits
            h.set("GameConfig", "level", Integer.valueOf(99));
            waitState(h, "currentState", 9);
            assertEquals(7, ((int[][])h.get("Painter", "sequenceRows"))[0].length);
            end(h);
        }
        finally {
            h.stop();
        }
    }
}
