import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The trial: start splash, the five tutorial games with the intro between them, the trial result, the end splash. */
public class TrialTest
{
    static byte dataByte(final GameHarness h, final int offset) throws Exception
    {
        return ((byte[])h.get("GameConfig", "data"))[offset];
    }

    @Test
    public void trialRunsFromStartSplashToEndSplashAndBackToMenu() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            h.toMenu();
            h.key(-2);
            h.key(-5);
            assertTrue(h.waitScreen(67, 10000));
            h.key(-7);
            assertTrue(h.waitScreen(101, 5000));
            h.key(-5);
            final int[] sequence = (int[])h.get("ScreenFlow", "TUTORIAL_SEQUENCE");
            for (int i = 0; i < 5; ++i) {
                assertEquals(sequence[2 * i], h.enterGame());
                if (sequence[2 * i] == 16) {
                    assertEquals(0, h.getInt("GameConfig", "trialScore"));
                    for (int k = 0; k < 5; ++k) {
                        FreePlayGameTest.answer(h, true);
                    }
                }
                h.endGame();
            }
            assertTrue(h.waitScreen(141, 10000));
            h.ticks(3);
            // only the game answered right added to the trial's score; the result shows its level
            final int trialScore = h.getInt("GameConfig", "trialScore");
            assertTrue(trialScore > 0);
            final int level = 8 * trialScore / 15;
            // from level 4 on the result names a rank and then tells the level reached
            assertTrue("level " + level, level >= 4);
            assertEquals(level, ((int[])h.get("GameConfig", "work"))[13]);
            for (int i = 0; i < 5; ++i) {
                assertEquals(level, dataByte(h, 481 + i));
            }
            assertEquals(0, dataByte(h, 646));
            for (int i = 0; i < 60 && h.getInt("GameConfig", "subState") != 6; ++i) {
                h.key(-5);
                Thread.sleep(100);
            }
            assertEquals(6, h.getInt("GameConfig", "subState"));
            final String[] text = (String[])h.get("GameConfig", "text");
            assertEquals(text[552].replace("%1", "" + level), h.get("GameConfig", "dialogBody"));
            assertTrue(((Boolean)h.get("GameConfig", "dialogShown")).booleanValue());
            for (int i = 0; i < 100 && h.screen() == 141; ++i) {
                h.key(-5);
                Thread.sleep(100);
            }
            // leaving the result marks the trial done; the end splash then wipes the record
            assertEquals(1, dataByte(h, 646));
            assertTrue(h.waitScreen(68, 10000));
            h.ticks(3);
            assertEquals(0, dataByte(h, 646));
            assertEquals(0, dataByte(h, 535));
            h.key(-6);
            assertTrue(h.waitScreen(6, 10000));
            h.ticks(5);
            // the lock stays: training and profile are still closed
            assertEquals(0, h.getInt("GameConfig", "menuEnabled") & 12);
        }
        finally {
            h.stop();
        }
    }
}
