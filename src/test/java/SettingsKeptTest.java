/*
 * Runs the program twice over one temporary MicroEmulator home. The first run changes sound,
 * vibration, the welcome text, the name, the birthday and the language through the settings. The
 * second run starts over the same record stores and checks that each value came back, except
 * sound, which the start asks for again. The Before and After methods swap the emulator's static
 * home field in and out around each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SettingsKeptTest
{
    /**
     * The reflected Config.meHome field and its value before the test, put back after it so later
     * tests use the usual home.
     */
    private Field home;
    private Object homeBefore;
    private File dir;

    /** MicroEmulator keeps record stores under Config.meHome (user.home/.microemulator, read once); use a fresh one. */
    @Before
    public void freshRecordStores() throws Exception
    {
        home = org.microemu.app.Config.class.getDeclaredField("meHome");
        home.setAccessible(true);
        homeBefore = home.get(null);
        // A new directory for each test, so no record store left from an earlier run is found.
        dir = Files.createTempDirectory("rms").toFile();
        home.set(null, dir);
    }

    @After
    public void dropRecordStores() throws Exception
    {
        home.set(null, homeBefore);
        delete(dir);
    }

    /**
     * Deletes depth first: listFiles gives null for a plain file, and a directory's children go
     * first because File.delete leaves a non-empty directory in place.
     */
    private static void delete(final File f)
    {
        final File[] inner = f.listFiles();
        if (inner != null) {
            for (final File g : inner) {
                delete(g);
            }
        }
        f.delete();
    }

    @Test
    public void settingsNameBirthdayAndLanguageStayAfterRestart() throws Exception
    {
        GameHarness h = GameHarness.start("file");
        try {
            h.toMenu();
            h.openSettings();
            // sound off (only for this run: each start asks), vibration off, welcome text off
            h.key(-5);
            assertEquals(false, h.get("GameConfig", "soundOn"));
            h.key(-2);
            h.key(-5);
            h.key(-2);
            h.key(-5);
            // profile: the name
            h.key(-2);
            h.key(-5);
            h.key(-5);
            assertTrue(h.waitScreen(44, 5000));
            h.ticks(3);
            // Keys 50 and 51 are the characters 2 and 3; one tap each types A and D, the name
            // checked after the restart.
            h.key(50);
            h.key(51);
            h.key(-5);
            assertTrue(h.waitScreen(12, 5000));
            h.ticks(3);
            // the birthday, typed as month, day and year digits
            h.key(-2);
            h.key(-2);
            h.key(-5);
            assertTrue(h.waitScreen(44, 5000));
            h.ticks(3);
            // Typed as 48 plus each digit: month 03, day 14, year 1985, read back at offsets 16,
            // 17 and 14 in the second run.
            for (final int digit : new int[] { 0, 3, 1, 4, 1, 9, 8, 5 }) {
                h.key(48 + digit);
            }
            h.key(-5);
            assertTrue(h.waitScreen(12, 5000));
            h.ticks(3);
            // back, then the language list: the second language
            h.key(-6);
            h.ticks(3);
            for (int i = 0; i < 4; ++i) {
                h.key(-2);
            }
            h.key(-5);
            h.ticks(3);
            h.key(-2);
            h.key(-5);
            h.ticks(10);
            // Zero-based: the second entry of the list is language 1.
            assertEquals(1, h.getInt("GameConfig", "language"));
        }
        finally {
            h.stop();
        }
        h = GameHarness.start("file");
        try {
            // a later run skips the language list and asks about sound at once
            assertTrue(h.waitScreen(55, 20000));
            // Waits up to about six seconds (300 polls of 20 ms) for noticePhase to leave 0 before
            // answering the sound question.
            for (int i = 0; i < 300 && h.getInt("ScreenFlow", "noticePhase") == 0; ++i) {
                Thread.sleep(20);
            }
            // yes, with sound
            h.key(-1);
            h.key(-7);
            assertTrue(h.waitScreen(5, 10000));
            h.ticks(10);
            h.key(-5);
            assertTrue(h.waitScreen(6, 10000));
            assertEquals(1, h.getInt("GameConfig", "language"));
            assertEquals(true, h.get("GameConfig", "soundOn"));
            assertEquals(false, h.get("GameConfig", "vibrationOn"));
            assertEquals(1, ((byte[])h.get("GameConfig", "data"))[584]);
            assertEquals("AD", h.call("GameConfig", "readString", Integer.valueOf(7)));
            assertEquals(Short.valueOf((short)1985), h.call("GameConfig", "readShort", Integer.valueOf(14)));
            assertEquals(Byte.valueOf((byte)3), h.call("GameConfig", "readByte", Integer.valueOf(16)));
            assertEquals(Byte.valueOf((byte)14), h.call("GameConfig", "readByte", Integer.valueOf(17)));
        }
        finally {
            h.stop();
        }
    }
}
