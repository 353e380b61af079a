/*
 * Checks coin scoring, jumping, the level exit and the ending through Phone, reading GameScreen's
 * static fields after each frame.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToTitle();
    }

    @Test
    public void coinsScoreEveryTenthGivesACoinAndABonusTileGivesOne() {
        Phone.playLevel(0);
        GameScreen.score = 0;
        GameScreen.coins = 3;
        Phone.standAt(5);
        // The walk to column 17 scores eleven coins at 75 points each. The tenth raises coins from
        // 3 to 4 and coinCount starts over, so it ends at 1.
        while (GameScreen.playerX < 17 * 16000) {
            Phone.hold(Phone.RIGHT, 1);
        }
        assertEquals(11 * 75, GameScreen.score);
        assertEquals(4, GameScreen.coins);
        assertEquals(1, GameScreen.coinCount);
        // The bonus tile before column 19 adds 25 points and one more coin.
        while (GameScreen.playerX < 19 * 16000) {
            Phone.hold(Phone.RIGHT, 1);
        }
        assertEquals("the bonus tile", 11 * 75 + 25, GameScreen.score);
        assertEquals(5, GameScreen.coins);
    }

    @Test
    public void holdingUpJumpsHigherThanATapAndLandsAgain() {
        Phone.playLevel(0);
        Phone.standAt(5);
        int floor = GameScreen.playerY;
        int tap = floor - highest(1);
        int held = floor - highest(12);
        assertTrue("tap " + tap + ", held " + held, held > 3 * tap && tap > 0);
        assertTrue(Math.abs(GameScreen.playerY - floor) <= 1000);
        assertEquals(0, GameScreen.jumping);
    }

    /**
     * Returns the smallest playerY over 60 frames while UP is held for heldFrames. The floor minus
     * this value is the jump height, since a jump lowers playerY.
     */
    private static int highest(int heldFrames) {
        int top = GameScreen.playerY;
        Phone.screen.keyPressed(Phone.key(Phone.UP));
        for (int i = 0; i < 60; i++) {
            if (i == heldFrames) {
                Phone.screen.keyReleased(Phone.key(Phone.UP));
            }
            Phone.frames(1);
            top = Math.min(top, GameScreen.playerY);
        }
        return top;
    }

    @Test
    public void theExitStaysShutUntilEverySwitchIsPressedThenTheNextLevelLoads() {
        Phone.playLevel(0);
        assertEquals(2, GameScreen.exitCount);
        // With switches left unpressed, standing on the exit at column 59 for 30 frames keeps
        // level 0 in play.
        Phone.standAt(59);
        Phone.frames(30);
        assertEquals(20, GameScreen.state);
        assertEquals(0, GameScreen.level);
        int score = GameScreen.score;
        for (int column : new int[] {30, 47}) {
            Phone.standAt(column);
            Phone.press(Phone.FIVE, 1);
        }
        assertEquals(score + 100, GameScreen.score);
        assertEquals(0, GameScreen.exitCount);
        // Pressing the last switch opens tip page 4, which FIVE closes before the walk to the
        // exit. Reaching state 11 then loads the next level.
        assertEquals("all pressed", 4, GameScreen.infoPage);
        Phone.press(Phone.FIVE, 1);
        Phone.standAt(59);
        Phone.until(11, 40);
        Phone.until(20, 40);
        assertEquals(1, GameScreen.level);
    }

    @Test
    public void afterLevelTenTheEndingShowsThenTheGameOver() {
        Phone.playLevel(9);
        for (int column : new int[] {28, 50}) {
            Phone.standAt(column);
            Phone.press(Phone.FIVE, 1);
        }
        // After level index 9, the exit leads to state 14. That state waits for FIVE and then goes
        // to the game over, state 13.
        Phone.press(Phone.FIVE, 1);
        Phone.standAt(59);
        Phone.until(14, 40);
        Phone.frames(5);
        assertEquals(14, GameScreen.state);
        Phone.press(Phone.FIVE, 1);
        assertEquals(13, GameScreen.state);
    }
}
