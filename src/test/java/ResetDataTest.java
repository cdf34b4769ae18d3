/*
 * Checks that the reset in the settings puts the record back to its defaults and saves them. The
 * test first changes two stored bytes through the settings, then queues the reset's question and
 * answers it. It then reloads the saved data and reads each default.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResetDataTest
{
    /**
     * Reads one stored value through the GameConfig reader named by member and unboxes it as a
     * Number, so the byte, short and int readers all fit.
     */
    private static int read(final GameHarness h, final String member, final int offset) throws Exception
    {
        return ((Number)h.call("GameConfig", member, Integer.valueOf(offset))).intValue();
    }

    @Test
    public void resetInSettingsPutsTheRecordBackToItsDefaults() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            h.toMenu();
            h.openSettings();
            // welcome text off, then the last entry: the reset, locked in the trial, so its question is queued here
            h.key(-2);
            h.key(-2);
            h.key(-5);
            // Turning the welcome text off stores 1 at offset 584, and offset 19 is also 1 here;
            // the reads at the end show both back at 0.
            assertEquals(1, read(h, "readByte", 584));
            assertEquals(1, read(h, "readByte", 19));
            for (int i = 0; i < 3; ++i) {
                h.key(-2);
            }
            assertEquals(5, h.getInt("GameConfig", "menuIndex"));
            h.set("ScreenFlow", "confirmTextId", Integer.valueOf(292));
            h.call("GameConfig", "gotoScreen", Integer.valueOf(41));
            assertTrue(h.waitScreen(41, 5000));
            h.ticks(3);
            h.key(-7);
            // the notice that all is deleted closes itself
            assertEquals(293, h.getInt("ScreenFlow", "confirmTextId"));
            assertTrue(h.waitScreen(12, 5000));
            // what was saved is what a new start loads
            h.call("GameConfig", "loadData");
            assertEquals("", h.call("GameConfig", "readString", Integer.valueOf(7)));
            assertEquals(2, read(h, "readByte", 13));
            assertEquals(1900, read(h, "readShort", 14));
            assertEquals(0, read(h, "readByte", 19));
            assertEquals(0, read(h, "readByte", 20));
            assertEquals(0, read(h, "readByte", 584));
            assertEquals(0x1249, read(h, "readInt", 541));
            assertTrue(read(h, "readByte", 545) != 0);
        }
        finally {
            h.stop();
        }
    }
}
