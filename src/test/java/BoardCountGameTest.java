import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 25: pieces on a 4x4 board; the number of those the question names is typed. */
public class BoardCountGameTest
{
    /** Types the count asked for, or a wrong one-digit count. */
    static void count(final GameHarness h, final boolean right) throws Exception
    {
        ChosenAnswerGamesTest.waitState(h, "currentState", 9);
        final int expected = h.getInt("Painter", "expectedValue");
        TypedAnswerGamesTest.type(h, String.valueOf(right ? expected : expected == 1 ? 2 : 1));
        ChosenAnswerGamesTest.waitState(h, "currentState", right ? 7 : 8);
    }

    @Test
    public void piecesCountedRightAndWrongThenResult() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            ChosenAnswerGamesTest.begin(h, 25, "currentState");
            count(h, true);
            assertEquals(1, h.getInt("GameConfig", "correctCount"));
            count(h, false);
            assertEquals(1, h.getInt("GameConfig", "wrongCount"));
            // at the top level twelve pieces of both types; each value has its own picture
            h.set("GameConfig", "level", Integer.valueOf(99));
            ChosenAnswerGamesTest.waitState(h, "currentState", 9);
            assertEquals(12, h.getInt("Painter", "pieceTotal"));
            final int sets = ((byte[])h.field("BitmapFont", "pieceCounts").get(((Object[])h.get("GameConfig", "sprites"))[0])).length;
            for (final int set : (int[])h.get("Painter", "valueFrames")) {
                assertTrue(set < sets);
            }
            count(h, true);
            ChosenAnswerGamesTest.end(h);
        }
        finally {
            h.stop();
        }
    }
}
