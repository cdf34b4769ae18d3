/*
 * Plays game 22 through key presses. It waits for the path to be shown, then links a star that the
 * game's findAdjacentIndex rejects. After that it links the right stars until the round counts as
 * right, and finally lets the time run out to the result screen. A seeded Random picks the moves
 * where no neighbour helps, so the same game layout gets the same keys on every run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Random;
import org.junit.Test;

/** Game 22: a star path is shown, then the player links its missing stars with the cursor. */
public class StarPathGameTest
{
    /** The neighbours labelled 4, 6, 2 and 8 beside their stars, and those keys. */
    static final String[] NEIGHBOURS = { "upNeighbor", "rightNeighbor", "downNeighbor", "leftNeighbor" };
    /**
     * Same order as NEIGHBOURS: the characters 4, 6, 2 and 8.
     */
    static final int[] KEYS = { 52, 54, 50, 56 };

    /**
     * Polls every 20 ms for up to 600 tries, about 12 s, until the state is a or b, and returns
     * it; passing one state twice waits for that state alone.
     */
    static int waitStates(final GameHarness h, final int a, final int b) throws Exception
    {
        int state = h.getInt("GameConfig", "currentState");
        for (int i = 0; i < 600 && state != a && state != b; ++i) {
            Thread.sleep(20);
            state = h.getInt("GameConfig", "currentState");
        }
        assertTrue("state " + state, state == a || state == b);
        return state;
    }

    static boolean isNext(final GameHarness h, final int star) throws Exception
    {
        final int[] path = ((int[][])h.get("Painter", "constellationStars"))[h.getInt("Painter", "currentIndex")];
        // The missing stars are the last ones of the path, so the next one sits at length minus
        // remaining: with 6 stars and 2 remaining, index 4.
        return star == path[path.length - h.getInt("Painter", "remaining")];
    }

    static boolean isWrong(final GameHarness h, final int star) throws Exception
    {
        final Object last = h.get("Painter", "lastTarget");
        return ((Integer)h.call("Painter", "findAdjacentIndex", Integer.valueOf(star), last)).intValue() < 0;
    }

    /** Moves the cursor over the stars by their labels until it is on the next star of the path (or a wrong one), then fire. */
    static void link(final GameHarness h, final boolean right, final Random random) throws Exception
    {
        for (int step = 0; step < 80; ++step) {
            final int cursor = h.getInt("Painter", "cursorNode");
            if (right ? isNext(h, cursor) : cursor != h.getInt("Painter", "lastTarget") && isWrong(h, cursor)) {
                // Key 53, the character 5, links the star under the cursor.
                h.key(53);
                return;
            }
            // A random key, unless a neighbour is the wanted star; when several are, the last one
            // found wins.
            int key = KEYS[random.nextInt(4)];
            for (int d = 0; d < 4; ++d) {
                final int star = h.getInt("Painter", NEIGHBOURS[d]);
                if (star >= 0 && (right ? isNext(h, star) : isWrong(h, star))) {
                    key = KEYS[d];
                }
            }
            h.key(key);
        }
        fail("cursor never reached the star");
    }

    @Test
    public void pathShownThenWrongStarThenWholePathThenResult() throws Exception
    {
        final Random random = new Random(22);
        final GameHarness h = GameHarness.start("memory");
        try {
            h.toMenu();
            h.startGame(22);
            assertEquals(0, h.getInt("GameConfig", "currentState"));
            h.key(-5);
            // the whole path is shown first, then the player draws the missing links
            waitStates(h, 4, 4);
            waitStates(h, 9, 9);
            assertTrue(h.getInt("Painter", "remaining") >= 2);
            link(h, false, random);
            assertEquals(8, waitStates(h, 8, 8));
            assertEquals(1, h.getInt("GameConfig", "wrongCount"));
            waitStates(h, 9, 9);
            while (waitStates(h, 9, 7) == 9) {
                link(h, true, random);
                h.ticks(3);
            }
            assertEquals(1, h.getInt("GameConfig", "correctCount"));
            waitStates(h, 9, 9);
            h.timeNearlyUp();
            assertTrue(h.waitScreen(13, 10000));
        }
        finally {
            h.stop();
        }
    }
}
