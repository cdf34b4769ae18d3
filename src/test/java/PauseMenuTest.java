import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/** The pause over a running game: resume where it was, and end the game to the menu. */
public class PauseMenuTest
{
    static final int PAUSE = 2001;

    static int pixel(final GameHarness h, final String image, final int x, final int y) throws Exception
    {
        final Object img = h.get("GameConfig", image);
        final int[] px = new int[1];
        img.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
            .invoke(img, px, 0, 1, x, y, 1, 1);
        return px[0];
    }

    @Test
    public void pauseResumesTheGameAsItWasAndEndsItToTheMenu() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            h.toMenu();
            h.startGame(16);
            h.key(-5);
            for (int i = 0; i < 300 && h.getInt("GameConfig", "currentState") != 9; ++i) {
                Thread.sleep(20);
            }
            assertEquals(9, h.getInt("GameConfig", "currentState"));
            final Object choices = h.get("Painter", "choices");
            final int background = pixel(h, "backBuffer", 120, 200);
            // the phone hides the program: the pause comes up and the clock stands still
            final Method hide = h.canvas.getClass().getDeclaredMethod("hideNotify");
            hide.setAccessible(true);
            hide.invoke(h.canvas);
            assertTrue(h.waitScreen(PAUSE, 2000));
            // the pause shades the game's last frame, kept as it was
            h.ticks(2);
            assertEquals(background, pixel(h, "pausedFrame", 120, 200));
            assertTrue(background != pixel(h, "backBuffer", 120, 200));
            final long elapsed = ((Long)h.get("GameConfig", "timerElapsed")).longValue();
            h.ticks(20);
            assertEquals(elapsed, ((Long)h.get("GameConfig", "timerElapsed")).longValue());
            // the first entry, resume: the same round goes on
            h.key(-5);
            assertEquals(16, h.screen());
            assertEquals(9, h.getInt("GameConfig", "currentState"));
            assertSame(choices, h.get("Painter", "choices"));
            h.ticks(5);
            assertTrue(((Long)h.get("GameConfig", "timerElapsed")).longValue() > elapsed);
            // the right soft key pauses; "main menu" asks first, then ends the game without a result
            h.key(-7);
            assertTrue(h.waitScreen(PAUSE, 2000));
            h.key(-2);
            h.key(-2);
            h.key(-2);
            assertEquals(3, h.getInt("GameConfig", "menuIndex"));
            h.key(-5);
            assertTrue(h.waitScreen(41, 2000));
            h.key(-7);
            assertTrue(h.waitScreen(6, 10000));
            h.ticks(20);
            assertEquals(6, h.screen());
            assertEquals(0, ((Integer)h.call("GameConfig", "readInt", Integer.valueOf(301 + 4 * 3))).intValue());
        }
        finally {
            h.stop();
        }
    }
}
