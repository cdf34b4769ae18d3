import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Game 26: grid patterns flash one after another; the total of lit squares is typed. */
public class FlashCountGameTest
{
    /** Counts the lit squares of every pattern and types the total or another number; it is judged after half a second. */
    static void count(final GameHarness h, final boolean right) throws Exception
    {
        ChosenAnswerGamesTest.waitState(h, "currentState", 9);
        int lit = 0;
        for (final int[] pattern : (int[][])h.get("Painter", "cellStates")) {
            for (final int cell : pattern) {
                lit += cell;
            }
        }
        assertEquals(h.getInt("Painter", "litCount"), lit);
        TypedAnswerGamesTest.type(h, String.valueOf(right ? lit : lit + 1));
        ChosenAnswerGamesTest.waitState(h, "currentState", right ? 7 : 8);
    }

    @Test
    public void litSquaresCountedRightAndWrongThenResult() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            ChosenAnswerGamesTest.begin(h, 26, "currentState");
            count(h, true);
            assertEquals(1, h.getInt("GameConfig", "correctCount"));
            count(h, false);
            assertEquals(1, h.getInt("GameConfig", "wrongCount"));
            // at the top level four patterns on a 4x4 grid, each lit for a shorter time
            h.set("GameConfig", "level", Integer.valueOf(99));
            count(h, true);
            assertEquals(4, h.getInt("Painter", "itemCount"));
            assertEquals(4, h.getInt("Painter", "columns"));
            assertEquals(16, h.getInt("Painter", "gridCellCount"));
            assertEquals(600, h.getInt("Painter", "blinkTime"));
            ChosenAnswerGamesTest.end(h);
        }
        finally {
            h.stop();
        }
    }
}
