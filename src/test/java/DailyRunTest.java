import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The daily run: one game of each world with the next-world screen between, then the daily result and the graph. */
public class DailyRunTest
{
    static int sub(final GameHarness h) throws Exception
    {
        return h.getInt("GameConfig", "subState");
    }

    /** Presses fire until the result screen reaches the sub-state. */
    static void pressUntil(final GameHarness h, final int subState) throws Exception
    {
        for (int i = 0; i < 60 && sub(h) != subState; ++i) {
            h.key(-5);
            Thread.sleep(100);
        }
        assertEquals(subState, sub(h));
    }

    @Test
    public void fiveWorldsThenResultAdviceGraphAndMenu() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            h.toMenu();
            // world 0 was played 130 times before (past a signed byte), so its second stage (game 16) is next
            h.call("GameConfig", "writeByte", Integer.valueOf(536), Integer.valueOf(130));
            // menu sub-state 4 is the daily run / brain check chooser, which this build's menu does not open
            h.set("GameConfig", "nextSubState", Integer.valueOf(4));
            for (int i = 0; i < 100 && sub(h) != 5; ++i) {
                Thread.sleep(20);
            }
            h.key(-5);
            final int[] games = { 16, 18, 21, 24, 27 };
            int points = 0;
            int level = 0;
            for (int i = 0; i < 5; ++i) {
                assertEquals(games[i], h.enterGame());
                if (i == 0) {
                    FreePlayGameTest.answer(h, true);
                    FreePlayGameTest.answer(h, true);
                }
                h.endGame();
                if (i == 0) {
                    points = h.getInt("GameConfig", "score");
                    level = h.getInt("GameConfig", "level");
                }
                if (i == 2) {
                    // before world 3 the next-world screen shows its transition for a while
                    assertTrue(h.waitScreen(7, 10000));
                    assertEquals(3, h.getInt("GameConfig", "world"));
                    final long start = System.currentTimeMillis();
                    while (h.screen() == 7) {
                        Thread.sleep(20);
                    }
                    assertTrue(System.currentTimeMillis() - start > 1000);
                }
            }
            assertTrue(points > 0);
            assertTrue(h.waitScreen(14, 10000));
            h.ticks(3);
            final byte[] data = (byte[])h.get("GameConfig", "data");
            final int[] scores = (int[])h.get("GameConfig", "categoryScores");
            assertEquals(points, scores[0]);
            assertEquals(level, data[481]);
            for (int i = 1; i < 5; ++i) {
                assertEquals(0, scores[i]);
                assertEquals(0, data[481 + i]);
            }
            // the day's row: the five category bytes and their mean, the brain level shown
            assertEquals(1, data[535]);
            assertEquals(level, data[487]);
            assertEquals(level / 5, data[492]);
            assertEquals(level / 5, ((int[])h.get("GameConfig", "work"))[13]);
            assertEquals(Integer.valueOf(points), h.call("GameConfig", "readInt", Integer.valueOf(642)));
            final String[] text = (String[])h.get("GameConfig", "text");
            // the total rose above the last one (none), and the weakest category gets a tip
            assertEquals(2, h.getInt("GameConfig", "adviceCount"));
            pressUntil(h, 0);
            pressUntil(h, 9);
            assertEquals(text[565], h.get("GameConfig", "dialogBody"));
            pressUntil(h, 8);
            // the transition, then the choice of the graph or the menu
            final long start = System.currentTimeMillis();
            while (sub(h) == 8) {
                Thread.sleep(20);
            }
            assertTrue(System.currentTimeMillis() - start > 1000);
            assertEquals(10, sub(h));
            h.key(-5);
            assertTrue(h.waitScreen(8, 5000));
            h.ticks(3);
            h.key(-6);
            assertTrue(h.waitScreen(14, 5000));
            h.ticks(3);
            assertEquals(10, sub(h));
            h.key(-2);
            h.key(-5);
            assertTrue(h.waitScreen(6, 10000));
        }
        finally {
            h.stop();
        }
    }
}
