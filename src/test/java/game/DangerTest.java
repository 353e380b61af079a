/*
 * Checks how harm reaches the player. Each test starts a level through Phone, sets the GameScreen
 * static fields it reads, puts the player at a column and runs frames by hand. A hit shows as
 * coins leaving the value the test set, and a death as lives dropping.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class DangerTest {

    /**
     * One emulator serves the whole class and GameScreen's state is static, so each test sets
     * coins and lives itself rather than relying on the last test.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToTitle();
    }

    /** Plays the level with the player put at the column, until a hit or maxFrames. */
    private static boolean hitAt(int level, int column, int maxFrames) {
        // A hit is seen only as coins no longer being 3, so any change in coins counts.
        Phone.playLevel(level);
        GameScreen.coins = 3;
        Phone.standAt(column);
        for (int i = 0; i < maxFrames; i++) {
            Phone.frames(1);
            if (GameScreen.coins != 3) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aHitWithCoinsToSpareTakesACoinAndThenGivesAWhileUnhurt() {
        int lives = GameScreen.lives;
        assertTrue(hitAt(1, 24, 60));
        assertEquals(2, GameScreen.coins);
        assertEquals(lives, GameScreen.lives);
        assertEquals(0, GameScreen.deadTimer);
        // Standing at the same column for 40 more frames checks that the blink after a hit keeps a
        // second hit from landing.
        Phone.standAt(24);
        Phone.frames(40);
        assertEquals("no second hit while blinking", 2, GameScreen.coins);
    }

    @Test
    public void theLastCoinTakesALifeAndThePlayerStartsAgainAtTheLastSafeSpot() {
        Phone.playLevel(1);
        GameScreen.lives = 3;
        GameScreen.coins = 2;
        Phone.standAt(34);
        int safeX = GameScreen.playerX;
        // Walks right one frame at a time from column 34 until deadTimer starts. The player must
        // then come back between the start spot and 10000 short of column 36, that is below
        // 566000.
        while (GameScreen.deadTimer == 0) {
            Phone.hold(Phone.RIGHT, 1);
        }
        assertEquals(2, GameScreen.lives);
        assertEquals(3, GameScreen.coins);
        Phone.until(12, 80);
        Phone.until(20, 5);
        assertTrue(GameScreen.playerX >= safeX && GameScreen.playerX < 36 * 16000 - 10000);
        assertEquals(0, GameScreen.deadTimer);
    }

    @Test
    public void withNoLivesLeftTheGameOverShowsAndTheGameIsSaved() throws Exception {
        Phone.gameOverWith(1234);
        // Only the first and third ints are checked: the third must be the score given to
        // gameOverWith, and the second is read just to skip it.
        RecordStore store = RecordStore.openRecordStore("savegame", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals(1, in.readInt());
        in.readInt();
        assertEquals(1234, in.readInt());
        store.closeRecordStore();
    }

    @Test
    public void eachKindOfEnemyCanHit() {
        assertTrue("walker", hitAt(1, 24, 60));
        assertTrue("hopper", hitAt(1, 41, 60));
        assertTrue("spider", hitAt(2, 44, 60));
        assertTrue("ghost", hitAt(3, 44, 60));
        assertTrue("fireball", hitAt(3, 33, 80));
        assertTrue("skeleton", hitAt(5, 22, 20));
        assertTrue("vampire", hitAt(7, 45, 20));
    }

    @Test
    public void aWornCostumeProtects() {
        Phone.playLevel(1);
        // costumeState 1 with a long costumeTimer must stop the hit that the first test gets
        // within 60 frames at column 24 of level 1.
        GameScreen.costumeState = 1;
        GameScreen.costumeTimer = 1000;
        GameScreen.coins = 3;
        Phone.standAt(24);
        Phone.frames(60);
        assertEquals(3, GameScreen.coins);
    }
}
