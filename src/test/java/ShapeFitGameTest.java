import static org.junit.Assert.assertEquals;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import org.junit.Test;

/** Game 29: the blue shape grows and shrinks; fire is pressed while it lies inside the black band. */
public class ShapeFitGameTest
{
    /** The game's own test of the moment, as the user sees it on the screen. */
    static boolean fits(final GameHarness h) throws Exception
    {
        final Method m = Class.forName("Painter", true, h.loader).getDeclaredMethod("isCatcherAligned");
        m.setAccessible(true);
        try {
            return ((Boolean)MethodHandles.lookup().unreflect(m).invoke()).booleanValue();
        }
        catch (final Throwable t) {
            throw new Exception(t);
        }
    }

    /** Waits until the shape fits (or lies well inside the band's hole) and presses fire. */
    static void press(final GameHarness h, final boolean right) throws Exception
    {
        ChosenAnswerGamesTest.waitState(h, "currentState", 4);
        for (int i = 0; i < 500 && !(right ? fits(h) : !fits(h) && h.getInt("Painter", "targetRadius") < 40); ++i) {
            h.ticks(1);
        }
        h.key(-5);
        ChosenAnswerGamesTest.waitState(h, "currentState", right ? 7 : 8);
    }

    @Test
    public void shapeCaughtRightAndWrongThenResult() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            ChosenAnswerGamesTest.begin(h, 29, "currentState");
            press(h, true);
            assertEquals(1, h.getInt("GameConfig", "correctCount"));
            press(h, false);
            assertEquals(1, h.getInt("GameConfig", "wrongCount"));
            // at the top level the band turns and its thickness changes on every frame
            h.set("GameConfig", "level", Integer.valueOf(99));
            press(h, true);
            assertEquals(8, h.getInt("Painter", "angleStep"));
            assertEquals(1, h.getInt("Painter", "ballSizeStep"));
            ChosenAnswerGamesTest.end(h);
        }
        finally {
            h.stop();
        }
    }
}
