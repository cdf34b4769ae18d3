import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest
{
    @Test
    public void bootRunsLogoThenLanguageListWithItsTexts() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            assertTrue(h.waitScreen(3, 15000));
            assertNotNull(((Object[])h.get("GameConfig", "fonts"))[0]);
            assertNotNull(((Object[])h.get("GameConfig", "sprites"))[0]);
            assertTrue(h.waitScreen(106, 15000));
            assertEquals("English", ((String[])h.get("GameConfig", "text"))[43]);
        }
        finally {
            h.stop();
        }
    }
}
