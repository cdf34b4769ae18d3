import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** Game 23: remember the words, then pick the one seen (or the new one), right and wrong. */
public class WordRoundGameTest
{
    static void waitState(final GameHarness h, final int state) throws Exception
    {
        for (int i = 0; i < 600 && h.getInt("GameConfig", "currentState") != state; ++i) {
            Thread.sleep(20);
        }
        assertEquals(state, h.getInt("GameConfig", "currentState"));
    }

    /** Waits for the words to go and the choices to come, then moves up or down to the right or a wrong word. */
    static void answer(final GameHarness h, final boolean right) throws Exception
    {
        waitState(h, 9);
        for (int i = 0; i < 600 && !((Boolean)h.get("Painter", "choicesShown")).booleanValue(); ++i) {
            Thread.sleep(20);
        }
        h.ticks(12);
        final String[] shown = (String[])h.get("Painter", "hintLabels");
        final String[] choices = (String[])h.get("Painter", "choiceList");
        final int correct = h.getInt("Painter", "correctChoice");
        // the answer is the one word seen, or (other mode) the one not seen
        assertEquals(h.get("Painter", "wordMode"), Boolean.valueOf(Arrays.asList(shown).contains(choices[correct])));
        final int target = right ? correct : (correct + 1) % choices.length;
        while (h.getInt("GameConfig", "selectedIndex") < target) {
            h.key(-2);
        }
        while (h.getInt("GameConfig", "selectedIndex") > target) {
            h.key(-1);
        }
        h.key(-5);
    }

    @Test
    public void wordsShownThenRightAndWrongPickThenResult() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            h.toMenu();
            h.startGame(23);
            assertEquals(0, h.getInt("GameConfig", "currentState"));
            h.key(-5);
            answer(h, true);
            waitState(h, 7);
            assertEquals(1, h.getInt("GameConfig", "correctCount"));
            answer(h, false);
            waitState(h, 8);
            assertEquals(1, h.getInt("GameConfig", "wrongCount"));
            waitState(h, 9);
            h.timeNearlyUp();
            assertTrue(h.waitScreen(13, 10000));
        }
        finally {
            h.stop();
        }
    }
}
