/*
 * Collects each message MicroEmulator shows through one static listener, then checks from the menu
 * and from the pause screen that choosing the buy entry shows the localhost buy link and stops the
 * program.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The buy link: the host is asked to open the descriptor's Vodafone-Url, and the program ends once it accepts. */
public class BuyTest
{
    /**
     * Shared by both tests and filled by the listener, so each test empties it before starting.
     */
    static final StringBuffer messages = new StringBuffer();

    static {
        // MicroEmulator accepts a platform request by showing this message
        Message.addListener(new MessageListener() {
            public void showMessage(final int level, final String title, final String text, final Throwable throwable)
            {
                synchronized (messages) {
                    messages.append(text).append('\n');
                }
            }
        });
    }

    static void assertLinkOpenedAndProgramEnded(final GameHarness h) throws Exception
    {
        // Polls up to 100 times at 20 ms, about two seconds, and leaves early only when the
        // program has stopped and the link text has arrived.
        for (int i = 0; i < 100 && (h.running() || messages.indexOf("http://localhost/buy") < 0); ++i) {
            Thread.sleep(20);
        }
        // The whole message log becomes the failure text.
        assertTrue(messages.toString(), messages.indexOf("http://localhost/buy") >= 0);
        assertTrue(!h.running());
    }

    @Test
    public void menuEntryZeroOpensTheLinkAndEnds() throws Exception
    {
        messages.setLength(0);
        final GameHarness h = GameHarness.start("memory");
        try {
            h.toMenu();
            assertEquals(0, h.getInt("GameConfig", "menuIndex"));
            h.key(-5);
            assertLinkOpenedAndProgramEnded(h);
        }
        finally {
            h.stop();
        }
    }

    @Test
    public void pauseEntryOneOpensTheLinkAndEnds() throws Exception
    {
        messages.setLength(0);
        final GameHarness h = GameHarness.start("memory");
        try {
            h.toMenu();
            h.startGame(16);
            // Key -7 opens the pause screen; -2 then -5 move to entry one and choose it.
            h.key(-7);
            assertTrue(h.waitScreen(h.getInt("GameConfig", "PAUSE_SCREEN"), 3000));
            h.key(-2);
            h.key(-5);
            assertLinkOpenedAndProgramEnded(h);
        }
        finally {
            h.stop();
        }
    }
}
