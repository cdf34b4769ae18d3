import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Training: the world wheel with its random pick, the stage list with its locks, the difficulty, a game, its result. */
public class TrainingTest
{
    static void waitSubState(final GameHarness h, final int subState) throws Exception
    {
        for (int i = 0; i < 100 && h.getInt("GameConfig", "subState") != subState; ++i) {
            Thread.sleep(20);
        }
        assertEquals(subState, h.getInt("GameConfig", "subState"));
    }

    @Test
    public void wheelStageListDifficultyGameResultMenu() throws Exception
    {
        final GameHarness h = GameHarness.start("memory");
        try {
            h.toMenu();
            // entry 2 is behind the trial's lock, so the test does what the entry does
            assertEquals(0, h.getInt("GameConfig", "menuEnabled") & 4);
            // a player who has opened the second stage of world 0 (the record opens stage 0 of each world)
            final int unlocked = ((Integer)h.call("GameConfig", "readInt", Integer.valueOf(541))).intValue();
            assertEquals(0x1249, unlocked);
            h.call("GameConfig", "writeInt", Integer.valueOf(541), Integer.valueOf(unlocked | 2));
            h.set("GameConfig", "playMode", Integer.valueOf(1));
            h.set("GameConfig", "nextSubState", Integer.valueOf(6));
            waitSubState(h, 7);
            h.key(-5);
            waitSubState(h, 3);
            assertTrue(((Boolean)h.get("ScreenFlow", "randomPick")).booleanValue());
            // the wheel starts on world 2; three steps right is the random pick, which skips the stage list
            h.key(-4);
            h.key(-4);
            h.key(-4);
            h.key(-5);
            waitSubState(h, 13);
            final int world = h.getInt("GameConfig", "world");
            final int stage = h.getInt("GameConfig", "stage");
            assertTrue(world >= 0 && world < 5);
            assertEquals(1, (unlocked | 2) >> world * 3 + stage & 1);
            assertEquals(15 + world * 3 + stage, h.getInt("ScreenFlow", "selectedGame"));
            // back from the difficulty returns to the wheel; one more step right is world 0
            h.key(-6);
            waitSubState(h, 3);
            h.key(-4);
            h.key(-5);
            waitSubState(h, 11);
            assertEquals(0, h.getInt("GameConfig", "world"));
            assertEquals(3, h.getInt("GameConfig", "menuEnabled") & 7);
            final String[] labels = (String[])h.get("GameConfig", "labels");
            final String[] text = (String[])h.get("GameConfig", "text");
            assertEquals(text[1], labels[5]);
            assertEquals(labels[2], labels[6]);
            // the locked third stage does not open
            h.key(-2);
            h.key(-2);
            h.key(-5);
            assertEquals(11, h.getInt("GameConfig", "subState"));
            h.key(-1);
            h.key(-5);
            waitSubState(h, 13);
            assertEquals(16, h.getInt("ScreenFlow", "selectedGame"));
            h.key(-2);
            h.key(-5);
            assertEquals(16, h.enterGame());
            assertEquals(1, h.getInt("GameConfig", "difficulty"));
            FreePlayGameTest.answer(h, true);
            FreePlayGameTest.answer(h, true);
            h.endGame();
            assertTrue(h.waitScreen(13, 10000));
            waitSubState(h, 0);
            final int score = h.getInt("GameConfig", "score");
            assertTrue(score > 0);
            // the best of world 0, stage 1 at difficulty 1 is kept with its rank
            assertEquals(Integer.valueOf(score), h.call("GameConfig", "readInt", Integer.valueOf(301 + 4 * 4)));
            assertEquals(Byte.valueOf((byte)h.getInt("GameConfig", "rank")), h.call("GameConfig", "readByte", Integer.valueOf(596 + 4)));
            for (int i = 0; i < 400 && h.getInt("GameConfig", "subState") != 4; ++i) {
                Thread.sleep(20);
            }
            assertEquals(score, ((int[])h.get("GameConfig", "work"))[2]);
            h.key(-5);
            assertTrue(h.waitScreen(6, 10000));
        }
        finally {
            h.stop();
        }
    }
}
