/*
 * Boots the program from the memory start and follows it through screen 3, where font and sprite
 * slot 0 must be loaded, to the language list on screen 106, then picks the second language and
 * checks screen 55 with its own text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest
{
    @Test
    public void bootRunsLogoThenLanguageListAndLoadsTheChosenLanguage() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            assertTrue(h.waitScreen(3, 15000));
            assertNotNull(((Object[])h.get("GameConfig", "fonts"))[0]);
            assertNotNull(((Object[])h.get("GameConfig", "sprites"))[0]);
            assertTrue(h.waitScreen(106, 15000));
            assertEquals("English", ((String[])h.get("GameConfig", "text"))[43]);
            // the second language, chosen on the first run, loads its own pack
            final String english = ((String[])h.get("GameConfig", "text"))[26];
            // Key -2 then -5 select the entry below English; text 26 was saved first so the reload
            // can be seen.
            h.key(-2);
            h.key(-5);
            assertTrue(h.waitScreen(55, 10000));
            assertEquals(1, h.getInt("GameConfig", "language"));
            assertTrue(!english.equals(((String[])h.get("GameConfig", "text"))[26]));
        }
        finally {
            h.stop();
        }
    }
}
