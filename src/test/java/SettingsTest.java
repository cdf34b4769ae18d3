/*
 * Drives the settings page by keys. One test toggles sound, vibration and the welcome text and
 * picks a language. The other types a name, flips the gender and enters a birthday with an
 * impossible day. Both reach the page from the menu through toSettings, and each key then moves or
 * fires in whatever page is open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest
{
    /**
     * Opens the settings from the menu with the first entry selected, which the first fire in each
     * test relies on.
     */
    private static void toSettings(final GameHarness h) throws Exception
    {
        h.toMenu();
        h.openSettings();
    }

    @Test
    public void switchesLanguageAndBackToMenu() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            toSettings(h);
            h.key(-5);
            assertFalse(((Boolean)h.get("GameConfig", "soundOn")).booleanValue());
            // Fire toggles the selected entry: the first press turned sound off, the second turns
            // it back on.
            h.key(-5);
            assertTrue(((Boolean)h.get("GameConfig", "soundOn")).booleanValue());
            h.key(-2);
            h.key(-5);
            assertFalse(((Boolean)h.get("GameConfig", "vibrationOn")).booleanValue());
            h.key(-2);
            h.key(-5);
            assertEquals(1, ((byte[])h.get("GameConfig", "data"))[584]);
            // the language page: the third language reloads the texts and reopens this page
            final String sound = ((String[])h.get("GameConfig", "text"))[36];
            h.key(-2);
            h.key(-2);
            h.key(-5);
            h.key(-2);
            h.key(-2);
            h.key(-5);
            assertTrue(h.waitScreen(12, 10000));
            h.ticks(5);
            assertEquals(2, h.getInt("GameConfig", "language"));
            assertEquals(3, h.getInt("GameConfig", "subState"));
            assertFalse(sound.equals(((String[])h.get("GameConfig", "text"))[36]));
            // back to the settings page, then out to the menu
            h.key(-6);
            h.key(-6);
            assertTrue(h.waitScreen(6, 3000));
            h.ticks(3);
            assertEquals(1, h.getInt("GameConfig", "subState"));
        }
        finally {
            h.stop();
        }
    }

    @Test
    public void profileEditorTypesNameAndRefusesImpossibleDate() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            toSettings(h);
            // Three moves down from the sound entry reach the profile; fire opens it, and the next
            // fire opens the name editor, screen 44.
            h.key(-2);
            h.key(-2);
            h.key(-2);
            h.key(-5);
            h.ticks(3);
            // the name: two taps on 2 give B, * deletes, then 4 gives G
            h.key(-5);
            assertTrue(h.waitScreen(44, 5000));
            h.ticks(3);
            h.key(50);
            h.key(50);
            // 51 is the character 3, whose letter the following * (42) takes off again.
            h.key(51);
            h.key(42);
            h.key(52);
            assertEquals("BG", h.get("GameConfig", "inputText"));
            h.key(-5);
            assertTrue(h.waitScreen(12, 5000));
            h.ticks(3);
            // Confirming with fire stores the typed name at offset 7.
            assertEquals("BG", h.call("GameConfig", "readString", Integer.valueOf(7)));
            // gender: any direction flips to the second answer
            h.key(-2);
            h.key(-5);
            assertTrue(h.waitScreen(44, 5000));
            h.ticks(3);
            h.key(-2);
            h.key(-5);
            assertTrue(h.waitScreen(12, 5000));
            h.ticks(3);
            assertEquals(Byte.valueOf((byte)1), h.call("GameConfig", "readByte", Integer.valueOf(13)));
            // birthday: 31 February is refused as it is typed
            h.key(-2);
            h.key(-2);
            h.key(-5);
            assertTrue(h.waitScreen(44, 5000));
            h.ticks(3);
            // Month 02, day 31, year 1990; the check below only bounds the day at 29, so it does
            // not fix which day the editor kept.
            for (final int digit : new int[] { 0, 2, 3, 1, 1, 9, 9, 0 }) {
                h.key(48 + digit);
            }
            h.key(-5);
            assertTrue(h.waitScreen(12, 5000));
            h.ticks(3);
            assertEquals(Byte.valueOf((byte)2), h.call("GameConfig", "readByte", Integer.valueOf(16)));
            assertTrue(((Byte)h.call("GameConfig", "readByte", Integer.valueOf(17))).byteValue() <= 29);
            assertEquals(Short.valueOf((short)1990), h.call("GameConfig", "readShort", Integer.valueOf(14)));
        }
        finally {
            h.stop();
        }
    }
}
