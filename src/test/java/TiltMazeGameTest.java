import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

/** Game 17: tilt the maze left or right until the ball rolls into the goal. */
public class TiltMazeGameTest
{
    /** The ball's roll as the player sees it: down the tilt until a wall, the border or the goal. */
    static int roll(final byte[][] maze, int x, int y, final int dir)
    {
        while ((maze[x][y] & 4) == 0) {
            if (dir == 0 && y < maze[0].length - 1 && (maze[x][y + 1] & 1) == 0) {
                y++;
            }
            else if (dir == 1 && x > 0 && (maze[x][y] & 2) == 0) {
                x--;
            }
            else if (dir == 2 && y > 0 && (maze[x][y] & 1) == 0) {
                y--;
            }
            else if (dir == 3 && x < maze.length - 1 && (maze[x + 1][y] & 2) == 0) {
                x++;
            }
            else {
                break;
            }
        }
        return x << 8 | y;
    }

    /** The keys (left -3, right -4) that bring the ball from where it rests into the goal. */
    static String solve(final byte[][] maze, final int cell, final int dir)
    {
        final Map<Integer, String> seen = new HashMap<Integer, String>();
        final ArrayDeque<Integer> todo = new ArrayDeque<Integer>();
        seen.put(Integer.valueOf(cell << 2 | dir), "");
        todo.add(Integer.valueOf(cell << 2 | dir));
        while (!todo.isEmpty()) {
            final int s = todo.poll().intValue();
            for (int k = 0; k < 2; ++k) {
                final int d = ((s & 3) + (k == 0 ? 1 : 3)) % 4;
                final int c = roll(maze, s >> 10, s >> 2 & 255, d);
                final String keys = seen.get(Integer.valueOf(s)) + (k == 0 ? 'L' : 'R');
                if ((maze[c >> 8][c & 255] & 4) != 0) {
                    return keys;
                }
                if (!seen.containsKey(Integer.valueOf(c << 2 | d))) {
                    seen.put(Integer.valueOf(c << 2 | d), keys);
                    todo.add(Integer.valueOf(c << 2 | d));
                }
            }
        }
        throw new AssertionError("no way to the goal");
    }

    /** Waits until the maze has turned and the ball lies still, then tilts. */
    static void tilt(final GameHarness h, final char side) throws Exception
    {
        for (int i = 0; i < 300; ++i) {
            final int[] v = (int[])h.get("GameConfig", "flags");
            if (v[9] != 0 && v[11] != 0 && v[10] == 0) {
                break;
            }
            Thread.sleep(20);
        }
        h.key(side == 'L' ? -3 : -4);
    }

    @Test
    public void wrongTiltThenWayToGoalThenNextMazeThenResult() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            h.toMenu();
            h.startGame(17);
            assertEquals(0, h.getInt("GameConfig", "currentState"));
            h.key(-5);
            for (int i = 0; i < 300 && h.getInt("GameConfig", "currentState") != 9; ++i) {
                Thread.sleep(20);
            }
            final byte[][] maze = (byte[][])h.get("MiniGames", "maze");
            final int[] ball = (int[])h.get("MiniGames", "playerCell");
            int dir = ((int[])h.get("GameConfig", "flags"))[8];
            int cell = roll(maze, ball[0], ball[1], dir);
            // a tilt that is not the first of the shortest way leaves the ball short of the goal
            final char wrong = solve(maze, cell, dir).charAt(0) == 'L' ? 'R' : 'L';
            dir = (dir + (wrong == 'L' ? 1 : 3)) % 4;
            cell = roll(maze, cell >> 8, cell & 255, dir);
            tilt(h, wrong);
            assertTrue((maze[cell >> 8][cell & 255] & 4) == 0);
            final String way = solve(maze, cell, dir);
            for (int i = 0; i < way.length(); ++i) {
                assertEquals(9, h.getInt("GameConfig", "currentState"));
                tilt(h, way.charAt(i));
            }
            for (int i = 0; i < 300 && h.getInt("GameConfig", "currentState") != 7; ++i) {
                Thread.sleep(20);
            }
            assertEquals(1, h.getInt("GameConfig", "correctCount"));
            // after the result comes the maze of the level reached
            for (int i = 0; i < 300 && h.getInt("GameConfig", "currentState") != 9; ++i) {
                Thread.sleep(20);
            }
            assertEquals(5, h.getInt("GameConfig", "level"));
            assertEquals(5, ((int[])h.get("GameConfig", "flags"))[22]);
            h.timeNearlyUp();
            assertTrue(h.waitScreen(13, 10000));
        }
        finally {
            h.stop();
        }
    }
}
