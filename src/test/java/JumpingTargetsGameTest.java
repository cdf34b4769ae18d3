import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 24: targets jump out of the water; the key of the one the task names is pressed. */
public class JumpingTargetsGameTest
{
    /** Presses the number shown on the asked target, or on another one. */
    static void press(final GameHarness h, final boolean right) throws Exception
    {
        ChosenAnswerGamesTest.waitState(h, "currentState", 4);
        h.ticks(2);
        final int[] flags = (int[])h.get("GameConfig", "flags");
        final int target = h.getInt("Painter", "targetIndex");
        final int picked = right ? target : (target + 1) % flags[2];
        // each target's key id 0..8 is shown as the number 1..9
        h.key('1' + flags[102 + picked]);
        ChosenAnswerGamesTest.waitState(h, "currentState", right ? 5 : 6);
    }

    @Test
    public void targetHitRightAndWrongThenResult() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            ChosenAnswerGamesTest.begin(h, 24, "currentState");
            press(h, true);
            assertEquals(1, h.getInt("GameConfig", "correctCount"));
            // the removal after the pick stops at the last target: the slots of targets not in play stay untouched
            ChosenAnswerGamesTest.waitState(h, "currentState", 4);
            final int[] flags = (int[])h.get("GameConfig", "flags");
            for (int k = flags[2]; k < 9; ++k) {
                assertEquals(0, flags[39 + k]);
            }
            press(h, false);
            assertEquals(1, h.getInt("GameConfig", "wrongCount"));
            // at the top level six targets jump, their paths one after another in the path buffer
            h.set("GameConfig", "level", Integer.valueOf(99));
            press(h, true);
            assertEquals(6, ((int[])h.get("GameConfig", "flags"))[2]);
            // each drifts sideways at most the level's speed, either way
            final int wiggle = h.getInt("Painter", "maxWiggle");
            assertTrue(wiggle > 0);
            for (int k = 0; k < 6; ++k) {
                assertTrue(Math.abs(flags[21 + k]) <= wiggle << 16);
            }
            final short[] starts = (short[])h.get("Painter", "pathStarts");
            final short[] ends = (short[])h.get("Painter", "pathEnds");
            for (int k = 1; k < 6; ++k) {
                assertEquals(ends[k - 1] + 1, starts[k]);
            }
            ChosenAnswerGamesTest.end(h);
        }
        finally {
            h.stop();
        }
    }
}
