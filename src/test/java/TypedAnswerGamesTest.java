import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Games 21 and 28, answered with the keypad: right, wrong, then the result. */
public class TypedAnswerGamesTest
{
    /** Types a number or code; the key codes of 0-9, * and # are their characters. */
    static void type(final GameHarness h, final String s) throws Exception
    {
        for (int i = 0; i < s.length(); ++i) {
            h.key(s.charAt(i));
        }
    }

    /** Game 21: types the count of the items that stayed inside, or one more. */
    static void count(final GameHarness h, final boolean right) throws Exception
    {
        ChosenAnswerGamesTest.waitState(h, "currentState", 9);
        h.ticks(1);
        type(h, String.valueOf(h.getInt("Painter", "expectedAnswer") + (right ? 0 : 1)));
        ChosenAnswerGamesTest.waitState(h, "currentState", right ? 7 : 8);
    }

    @Test
    public void countedWavesTypedRightAndWrongThenResult() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            ChosenAnswerGamesTest.begin(h, 21, "currentState");
            ChosenAnswerGamesTest.waitState(h, "currentState", 4);
            // the number of waves is drawn between two tables: at round 1 one or two waves
            assertEquals(1, h.getInt("Painter", "minWaves"));
            assertEquals(2, h.getInt("Painter", "maxWaves"));
            // at the top round: more waves, more items a wave, faster
            for (final String table : new String[] { "minWavesByLevel", "maxWavesByLevel", "maxWaveSizeByLevel", "speedByLevel" }) {
                final byte[] values = (byte[])h.get("Painter", table);
                assertTrue(table, values[98] > values[0]);
            }
            count(h, true);
            assertEquals(1, h.getInt("GameConfig", "correctCount"));
            count(h, false);
            assertEquals(1, h.getInt("GameConfig", "wrongCount"));
            // the clock ends the game once the next count is asked for
            h.timeNearlyUp();
            assertTrue(h.waitScreen(13, 20000));
        }
        finally {
            h.stop();
        }
    }

    /** Game 28: once the code is gone, types it, or a wrong first sign. */
    static void enterCode(final GameHarness h, final boolean right) throws Exception
    {
        ChosenAnswerGamesTest.waitState(h, "currentState", 8);
        final String code = (String)h.get("Painter", "targetCode");
        type(h, right ? code : code.charAt(0) == '1' ? "2" : "1");
        ChosenAnswerGamesTest.waitState(h, "currentState", right ? 6 : 7);
    }

    @Test
    public void codeTypedRightAndWrongThenResult() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            ChosenAnswerGamesTest.begin(h, 28, "currentState");
            ChosenAnswerGamesTest.waitState(h, "currentState", 5);
            assertEquals(3, ((String)h.get("Painter", "targetCode")).length());
            final int shown = h.getInt("Painter", "codeTimeLimit");
            enterCode(h, true);
            assertEquals(1, h.getInt("GameConfig", "correctCount"));
            enterCode(h, false);
            assertEquals(1, h.getInt("GameConfig", "wrongCount"));
            // at the top level: eight signs, shown for a shorter time
            h.set("GameConfig", "level", Integer.valueOf(99));
            ChosenAnswerGamesTest.waitState(h, "currentState", 5);
            assertEquals(8, ((String)h.get("Painter", "targetCode")).length());
            assertTrue(h.getInt("Painter", "codeTimeLimit") < shown);
            ChosenAnswerGamesTest.end(h);
        }
        finally {
            h.stop();
        }
    }
}
