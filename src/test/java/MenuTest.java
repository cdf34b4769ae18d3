import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void firstRunReachesMenuAndExitEndsProgram() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            h.toMenu();
            // in the trial, training (2) and the profile (3) are locked: fire leaves the menu as it is
            for (int i = 2; i <= 3; ++i) {
                while (h.getInt("GameConfig", "menuIndex") < i) {
                    h.key(-2);
                }
                h.key(-5);
                h.ticks(3);
                assertEquals(6, h.screen());
                assertEquals(1, h.getInt("GameConfig", "nextSubState"));
            }
            h.key(-1);
            h.key(-1);
            h.key(-1);
            // up from the first entry wraps to Exit, which asks first
            h.key(-1);
            assertEquals(7, h.getInt("GameConfig", "menuIndex"));
            h.key(-5);
            assertTrue(h.waitScreen(41, 3000));
            h.key(-6);
            assertTrue(h.waitScreen(6, 3000));
            assertTrue(h.running());
            h.key(-5);
            assertTrue(h.waitScreen(41, 3000));
            h.key(-7);
            h.ticks(5);
            Thread.sleep(500);
            assertTrue(!h.running());
        }
        finally {
            h.stop();
        }
    }
}
