import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The brain check: the five games of the test sequence, then the check result with its thermometer and history. */
public class BrainCheckTest
{
    // game 20 takes its four targets in the order flags[6..9]: 0 left, 1 up, 2 right, 3 down
    static final int[] TARGET_KEYS = { -3, -1, -4, -2 };

    static void waitGameState(final GameHarness h, final int state) throws Exception
    {
        for (int i = 0; i < 300 && h.getInt("GameConfig", "state") != state; ++i) {
            Thread.sleep(20);
        }
        assertEquals(state, h.getInt("GameConfig", "state"));
    }

    /** In game 20: presses the four targets in the asked order. */
    static void answerOrder(final GameHarness h) throws Exception
    {
        final int correct = h.getInt("GameConfig", "correctCount");
        waitGameState(h, 4);
        final int[] flags = (int[])h.get("GameConfig", "flags");
        for (int k = 0; k < 4; ++k) {
            h.key(TARGET_KEYS[flags[6 + k]]);
        }
        assertEquals(correct + 1, h.getInt("GameConfig", "correctCount"));
    }

    static int sub(final GameHarness h) throws Exception
    {
        return h.getInt("GameConfig", "subState");
    }

    @Test
    public void testSequenceThenCheckResultHistoryAndMenu() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            h.toMenu();
            // menu sub-state 4 is the daily run / brain check chooser, which this build's menu does not open
            h.set("GameConfig", "nextSubState", Integer.valueOf(4));
            for (int i = 0; i < 100 && sub(h) != 5; ++i) {
                Thread.sleep(20);
            }
            h.key(-2);
            h.key(-5);
            final int[] sequence = (int[])h.get("ScreenFlow", "TEST_SEQUENCE");
            int points = 0;
            int level = 0;
            for (int i = 0; i < 5; ++i) {
                assertEquals(sequence[2 * i], h.enterGame());
                assertEquals(sequence[2 * i + 1], h.getInt("GameConfig", "challenge"));
                if (sequence[2 * i] == 20) {
                    answerOrder(h);
                    waitGameState(h, 4);
                    answerOrder(h);
                }
                h.endGame();
                if (sequence[2 * i] == 20) {
                    points = h.getInt("GameConfig", "score");
                    level = h.getInt("GameConfig", "level");
                }
            }
            assertTrue(points > 0 && level > 0);
            assertTrue(h.waitScreen(140, 10000));
            h.ticks(3);
            // game 20 runs under challenge 2: its level and points went to the second sums
            assertEquals(Short.valueOf((short)0), h.call("GameConfig", "readShort", Integer.valueOf(566)));
            assertEquals(Integer.valueOf(0), h.call("GameConfig", "readInt", Integer.valueOf(568)));
            assertEquals(Short.valueOf((short)level), h.call("GameConfig", "readShort", Integer.valueOf(572)));
            assertEquals(Integer.valueOf(points), h.call("GameConfig", "readInt", Integer.valueOf(574)));
            final int[] checkScores = (int[])h.get("ScreenFlow", "checkScores");
            assertEquals(0, checkScores[0]);
            assertEquals(points / 3, checkScores[1]);
            // the history gained one entry per set, and the thermometer shows 100 minus their mean
            final byte[] data = (byte[])h.get("GameConfig", "data");
            assertEquals(1, data[565]);
            assertEquals(0, data[548]);
            assertEquals(level / 3, data[557]);
            assertEquals(100 - (level / 3 >> 1), h.getInt("ScreenFlow", "targetLevel"));
            for (int i = 0; i < 60 && sub(h) != 3; ++i) {
                h.key(-5);
                Thread.sleep(100);
            }
            assertEquals(3, sub(h));
            // the graph opens on the check history and goes back to the result
            h.key(-5);
            assertTrue(h.waitScreen(8, 5000));
            h.ticks(3);
            assertEquals(7, sub(h));
            h.key(-6);
            assertTrue(h.waitScreen(140, 5000));
            h.ticks(3);
            assertEquals(3, sub(h));
            assertEquals(1, data[565]);
            h.key(-2);
            h.key(-5);
            assertTrue(h.waitScreen(6, 10000));
        }
        finally {
            h.stop();
        }
    }
}
