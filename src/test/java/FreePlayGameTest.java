import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One game in free play from its instruction page to its result and back to the menu. */
public class FreePlayGameTest
{
    static void waitState(final GameHarness h, final int state) throws Exception
    {
        for (int i = 0; i < 300 && h.getInt("GameConfig", "currentState") != state; ++i) {
            Thread.sleep(20);
        }
        assertEquals(state, h.getInt("GameConfig", "currentState"));
    }

    /** In game 16 (state 9 takes the answer): moves the cursor to the right or a wrong picture, then fire. */
    static void answer(final GameHarness h, final boolean right) throws Exception
    {
        waitState(h, 9);
        final int correct = h.getInt("Painter", "correctChoice");
        final int target = right ? correct : (correct + 1) % h.getInt("Painter", "choiceCount");
        while (h.getInt("GameConfig", "selectedIndex") < target) {
            h.key(-4);
        }
        while (h.getInt("GameConfig", "selectedIndex") > target) {
            h.key(-3);
        }
        h.key(-5);
    }

    @Test
    public void gameRunsToTimeUpThenResultThenMenu() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            h.toMenu();
            h.startGame(16);
            // the instruction page waits for a key; the clock does not run
            h.ticks(20);
            assertEquals(0, h.getInt("GameConfig", "currentState"));
            h.key(-5);
            // the countdown starts at 3 and lasts about two seconds, still without the clock
            assertEquals(2, h.getInt("GameConfig", "currentState"));
            assertEquals(3, h.getInt("GameConfig", "introTimer"));
            h.ticks(25);
            assertEquals(2, h.getInt("GameConfig", "currentState"));
            assertEquals(0, h.getInt("GameConfig", "timerElapsed"));
            answer(h, true);
            assertEquals(7, h.getInt("GameConfig", "currentState"));
            assertEquals(1, h.getInt("GameConfig", "correctCount"));
            answer(h, false);
            assertEquals(8, h.getInt("GameConfig", "currentState"));
            assertEquals(1, h.getInt("GameConfig", "wrongCount"));
            final int score = h.getInt("GameConfig", "score");
            assertTrue(score > 0);
            waitState(h, 9);
            h.timeNearlyUp();
            // the time-up splash stays a while before the result
            waitState(h, 1);
            h.ticks(10);
            assertEquals(16, h.screen());
            assertTrue(h.waitScreen(13, 10000));
            h.ticks(3);
            assertEquals(score, h.getInt("GameConfig", "score"));
            assertEquals(5, h.getInt("GameConfig", "rank"));
            assertEquals(50, ((int[])h.get("GameConfig", "work"))[1]);
            // a first score is the best of game 16 (world 0, stage 1) at difficulty 0, with its rank
            assertEquals(score, h.call("GameConfig", "readInt", Integer.valueOf(301 + 4 * 3)));
            assertEquals(Byte.valueOf((byte)5), h.call("GameConfig", "readByte", Integer.valueOf(596 + 3)));
            for (int i = 0; i < 400 && h.getInt("GameConfig", "subState") != 4; ++i) {
                Thread.sleep(20);
            }
            assertEquals(score, ((int[])h.get("GameConfig", "work"))[2]);
            h.key(-5);
            assertTrue(h.waitScreen(6, 10000));
        }
        finally {
            h.stop();
        }
    }
}
