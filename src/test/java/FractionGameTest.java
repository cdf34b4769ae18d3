import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Game 18: the share of the asked colour among the coloured parts, picked from the row of fractions. */
public class FractionGameTest
{
    static int gcd(final int a, final int b)
    {
        return b == 0 ? a : gcd(b, a % b);
    }

    /** Counts the asked colour's parts as a user does, picks the fraction of that value or the next one. */
    static void pick(final GameHarness h, final boolean right) throws Exception
    {
        ChosenAnswerGamesTest.waitState(h, "currentState", 9);
        final int[] pieces = (int[])h.get("MiniGames", "pieces");
        final int part = pieces[h.getInt("Painter", "askedPieceIndex")] >> 8;
        final int whole = h.getInt("MiniGames", "pieceTotal");
        final long[] shown = (long[])h.get("Painter", "menuValuesPacked");
        final int options = h.getInt("Painter", "menuCount");
        int found = -1;
        for (int i = 0; i < options; ++i) {
            if ((shown[i] >> 8) * whole == part * (shown[i] & 0xff)) {
                assertEquals(-1, found);
                found = i;
            }
        }
        assertEquals(h.getInt("Painter", "correctOption"), found);
        if (h.getInt("GameConfig", "level") >= 50) {
            // from level 50 the right fraction is shown reduced
            assertEquals(1, gcd((int)(shown[found] >> 8), (int)(shown[found] & 0xff)));
        }
        ChosenAnswerGamesTest.select(h, right ? found : (found + 1) % options, -3, -4);
        h.key(-5);
        ChosenAnswerGamesTest.waitState(h, "currentState", right ? 7 : 8);
    }

    @Test
    public void fractionPickedRightAndWrongThenResult() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            ChosenAnswerGamesTest.begin(h, 18, "currentState");
            pick(h, true);
            assertEquals(1, h.getInt("GameConfig", "correctCount"));
            pick(h, false);
            assertEquals(1, h.getInt("GameConfig", "wrongCount"));
            // at the top level: more parts and options; the grid drawn has as many tiles as parts
            h.set("GameConfig", "level", Integer.valueOf(99));
            pick(h, true);
            assertEquals(5, h.getInt("Painter", "menuCount"));
            final int[] grid = (int[])h.get("MiniGames", "gridColumns");
            assertEquals(h.getInt("MiniGames", "pieceTotal"), grid[0] * grid[1]);
            ChosenAnswerGamesTest.end(h);
        }
        finally {
            h.stop();
        }
    }
}
