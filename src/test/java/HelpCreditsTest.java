import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class HelpCreditsTest
{
    @Test
    public void helpShowsEveryGameAndCreditsTheVersion() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            h.toMenu();
            // Help is the seventh entry, two up from the first
            h.key(-1);
            h.key(-1);
            h.key(-5);
            assertTrue(h.waitScreen(10, 3000));
            h.ticks(3);
            // right through the seven categories, and in each down to the game row and right through its games
            final Set<String> pages = new HashSet<String>();
            for (int category = 0; category < 7; ++category) {
                h.key(-2);
                for (int game = 0; game < 3; ++game) {
                    final int[] state = (int[])h.get("ScreenFlow", "helpState");
                    final int page = 27 + (state[0] < 5 ? 3 * state[0] : 15 + 2 * (state[0] - 5)) + state[1];
                    final String text = ((String[])h.get("ScreenFlow", "helpTexts"))[page];
                    assertTrue(text != null && !text.startsWith("null"));
                    pages.add(text);
                    h.key(-4);
                }
                h.key(-1);
                h.key(-4);
            }
            assertEquals(0, ((int[])h.get("ScreenFlow", "helpState"))[0]);
            // fifteen games, and the first set's two pages of its own (the second set shows the games' pages)
            assertEquals(17, pages.size());
            h.key(-6);
            assertTrue(h.waitScreen(6, 3000));
            h.ticks(3);
            // Credits, one above Help: the version from the descriptor in place of X.X.X
            h.key(-1);
            h.key(-1);
            h.key(-1);
            h.key(-5);
            assertTrue(h.waitScreen(11, 3000));
            h.ticks(3);
            final String credits = ((String[])h.get("GameConfig", "labels"))[0];
            assertTrue(credits, credits.indexOf("1.0.0") >= 0 && credits.indexOf("X.X.X") < 0);
            h.key(-6);
            assertTrue(h.waitScreen(6, 3000));
        }
        finally {
            h.stop();
        }
    }
}
