import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** After some games, the profile, records and graph (behind the trial's lock: queued by the test) show the record. */
public class ProgressScreensTest
{
    /** The back buffer's pixels in a rectangle, read until two reads agree (the game paints meanwhile). */
    static int[] pixels(final GameHarness h, final int x, final int y, final int w, final int ht) throws Exception
    {
        final Object image = h.get("GameConfig", "backBuffer");
        final Method rgb = image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class);
        int[] last = null;
        for (int i = 0; i < 20; ++i) {
            final int[] px = new int[w * ht];
            rgb.invoke(image, px, 0, w, x, y, w, ht);
            if (Arrays.equals(px, last)) {
                return px;
            }
            last = px;
            Thread.sleep(30);
        }
        return last;
    }

    @Test
    public void profileRecordsAndGraphShowTheGamesPlayed() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            h.toMenu();
            // one game of free play with a right answer: a best score for game 16
            h.startGame(16);
            h.key(-5);
            FreePlayGameTest.answer(h, true);
            FreePlayGameTest.waitState(h, 9);
            h.timeNearlyUp();
            assertTrue(h.waitScreen(13, 10000));
            final int score = h.getInt("GameConfig", "score");
            assertTrue(score > 0);
            for (int i = 0; i < 400 && h.getInt("GameConfig", "subState") != 4; ++i) {
                Thread.sleep(20);
            }
            h.key(-5);
            assertTrue(h.waitScreen(6, 10000));
            // the daily run from the menu's chooser (sub-state 4, which this build's menu does not open); world 0 was
            // played once before, so game 16 comes first and gets a right answer, the others end at their time-up
            h.call("GameConfig", "writeByte", Integer.valueOf(536), Integer.valueOf(1));
            h.set("GameConfig", "nextSubState", Integer.valueOf(4));
            for (int i = 0; i < 100 && h.getInt("GameConfig", "subState") != 5; ++i) {
                Thread.sleep(20);
            }
            h.key(-5);
            assertEquals(16, h.enterGame());
            FreePlayGameTest.answer(h, true);
            h.endGame();
            final int level = h.getInt("GameConfig", "level");
            assertTrue(level > 0);
            for (int i = 1; i < 5; ++i) {
                h.enterGame();
                h.endGame();
            }
            // the day's result adds the day to the record as it opens; from there straight back to the menu
            assertTrue(h.waitScreen(14, 10000));
            h.ticks(3);
            h.call("GameConfig", "clearScreenQueue");
            h.call("GameConfig", "queueScreen", Integer.valueOf(6), Boolean.TRUE);
            h.call("GameConfig", "nextScreen");
            assertTrue(h.waitScreen(6, 10000));
            h.ticks(3);

            // the profile's statistics: six games of 60 s, two with answers, both game 16 (category 0)
            h.call("GameConfig", "gotoScreen", Integer.valueOf(1000));
            assertTrue(h.waitScreen(1000, 5000));
            h.ticks(3);
            final String[] text = (String[])h.get("GameConfig", "text");
            final String[] values = (String[])h.get("ScreenFlow", "statValues");
            assertArrayEquals(new String[] { text[55], "00:06:00", text[1], text[55], text[1], "6", "33%", "60,000 " + text[547] }, values);

            // the graph, category 0 (the first key wakes the arrows, then five pages to the left): the day's point at the height of the level of game 16
            h.key(-2);
            h.key(-5);
            assertTrue(h.waitScreen(8, 5000));
            h.ticks(3);
            for (int i = 0; i < 6; ++i) {
                h.key(-3);
            }
            assertEquals(0, h.getInt("GameConfig", "subState"));
            assertEquals(1, ((byte[])h.get("GameConfig", "data"))[535]);
            final int y = 177 - (level + 2) * 122 / 100 + 3;
            final int color = 0xFF000000 | ((int[])h.get("ScreenFlow", "categoryColors"))[0];
            assertEquals(color, pixels(h, 66, y, 1, 1)[0]);
            assertFalse(color == pixels(h, 66, y - 24, 1, 1)[0]);
            h.key(-6);
            assertTrue(h.waitScreen(1000, 5000));
            h.ticks(3);

            // the records of game 16 (category 0, its second game): the best score at difficulty 0
            for (int i = 0; i < 3; ++i) {
                h.key(-2);
            }
            h.key(-5);
            assertTrue(h.waitScreen(9, 5000));
            h.ticks(3);
            h.key(-2);
            h.key(-4);
            final int[] shown = pixels(h, 100, 83, 100, 12);
            h.call("GameConfig", "writeInt", Integer.valueOf(301 + 4 * 3), Integer.valueOf(0));
            h.ticks(3);
            assertFalse(Arrays.equals(shown, pixels(h, 100, 83, 100, 12)));
            h.call("GameConfig", "writeInt", Integer.valueOf(301 + 4 * 3), Integer.valueOf(score));
            h.ticks(3);
            assertArrayEquals(shown, pixels(h, 100, 83, 100, 12));

            // Back leaves the records for the profile, which goes on: its statistics open, then Back to the menu
            h.key(-6);
            assertTrue(h.waitScreen(1000, 5000));
            h.ticks(3);
            h.key(-1);
            h.key(-5);
            h.ticks(3);
            assertEquals(2, h.getInt("ScreenFlow", "profileView"));
            h.key(-6);
            h.ticks(3);
            h.key(-6);
            assertTrue(h.waitScreen(6, 5000));
        }
        finally {
            h.stop();
        }
    }
}
