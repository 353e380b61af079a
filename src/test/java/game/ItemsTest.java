/*
 * Checks items, doors, switches, traps, platforms and signs by placing the player with Phone and
 * reading GameScreen's static fields. A barrel is taken onto the hook with DOWN, thrown with FIVE
 * and bursts for 100 points. What falls out is found through itemSprite, whose field 2 becomes
 * -100 once it is picked up.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ItemsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToTitle();
    }

    /** Takes the barrel at the column on the hook, throws it and walks right to what it dropped. */
    private static void throwBarrel(int level, int column) {
        Phone.playLevel(level);
        Phone.standAt(column - 1);
        Phone.hold(Phone.DOWN, 1);
        assertEquals("on the hook", 1, GameScreen.hookState);
        int score = GameScreen.score;
        Phone.press(Phone.FIVE, 1);
        // Waits up to 40 frames for hookState to fall back to 0, which means the barrel has left
        // the hook.
        for (int i = 0; i < 40 && GameScreen.hookState != 0; i++) {
            Phone.frames(1);
        }
        assertEquals("it bursts", score + 100, GameScreen.score);
        Phone.frames(40);
        // Walks right until the item's field 2 turns -100, giving up after 80 frames so that the
        // assert below reports the miss.
        for (int i = 0; i < 80 && GameScreen.sprites[GameScreen.itemSprite][2] != -100; i++) {
            Phone.hold(Phone.RIGHT, 1);
        }
        assertEquals("picked up", -100, GameScreen.sprites[GameScreen.itemSprite][2]);
    }

    @Test
    public void aThrownBarrelBurstsAndItsKeyIsPickedUpWithItsTip() {
        throwBarrel(0, 24);
        // Each item opens its own tip page: 1 for the key, 3 for the trap and 2 for the costume.
        assertEquals(1, GameScreen.keyCount);
        assertEquals(1, GameScreen.infoPage);
    }

    @Test
    public void eachItemTakesEffect() {
        throwBarrel(0, 27);
        assertEquals("trap", 1, GameScreen.traps);
        assertEquals(3, GameScreen.infoPage);
        GameScreen.coins = 3;
        throwBarrel(2, 9);
        assertEquals("carrot", 4, GameScreen.coins);
        throwBarrel(1, 13);
        assertEquals("costume", 1, GameScreen.costumeState);
        assertEquals(2, GameScreen.infoPage);
    }

    @Test
    public void aDoorWithoutAKeyStaysShutAndWithOneLeadsToItsPair() {
        Phone.playLevel(0);
        Phone.standAt(33);
        // 6000 past the middle of column 33 puts the player at 542000, 2000 short of column 34's
        // start at 544000.
        GameScreen.playerX += 6000;
        Phone.press(Phone.FIVE, 1);
        assertTrue("locked shows", GameScreen.blockedTimer > 0);
        Phone.frames(40);
        assertTrue(GameScreen.playerX < 34 * 16000);
        GameScreen.keyCount = 1;
        // With a key, FIVE uses it up and moves the player to the paired door at column 42. Once
        // open, the door leads back with keyCount at 0.
        Phone.press(Phone.FIVE, 1);
        assertEquals(0, GameScreen.keyCount);
        Phone.frames(20);
        assertEquals("at the paired door", 42 * 16000, GameScreen.playerX);
        Phone.frames(20);
        Phone.press(Phone.FIVE, 1);
        Phone.frames(20);
        assertEquals("and back through the open door", 34 * 16000, GameScreen.playerX);
    }

    @Test
    public void landingOnAJumpSwitchClearsTheWallsItNames() {
        Phone.playLevel(3);
        // tileTypes is row-major with 64 columns, so 8 * 64 + 18 = 530 is row 8, column 18.
        assertEquals(124, GameScreen.tileTypes[8 * 64 + 18]);
        Phone.standAt(11);
        Phone.hold(Phone.UP, 4);
        Phone.frames(20);
        assertEquals(80, GameScreen.tileTypes[8 * 64 + 18]);
        assertEquals(125, GameScreen.tileTypes[8 * 64 + 30]);
    }

    @Test
    public void aSetTrapCatchesThreeGhostsAndIsGone() {
        Phone.playLevel(0);
        Phone.standAt(47);
        Phone.press(Phone.STAR, 1);
        assertEquals("no trap to set", 0, GameScreen.sprites[GameScreen.trapSprite][0]);
        GameScreen.traps = 1;
        Phone.press(Phone.STAR, 1);
        assertEquals(0, GameScreen.traps);
        assertEquals(1, GameScreen.sprites[GameScreen.trapSprite][0]);
        Phone.standAt(40);
        Phone.frames(120);
        assertEquals(3, GameScreen.trappedGhosts);
        assertEquals(0, GameScreen.sprites[GameScreen.trapSprite][0]);
    }

    @Test
    public void aMovingPlatformCarriesThePlayerAndTurnsAtItsTile() {
        Phone.playLevel(2);
        Phone.standAt(21);
        int platform = -1;
        // Picks the sprite whose field 7 is 20 and field 1 is 16, the last one if several match.
        // If none matches, platform stays -1 and the loops below throw.
        for (int s = 0; s < GameScreen.maxSprites; s++) {
            if (GameScreen.sprites[s][7] == 20 && GameScreen.sprites[s][1] == 16) {
                platform = s;
            }
        }
        // Waiting out a 20 phase and then a 21 phase means the jump begins just as field 7 turns
        // back to 20.
        while (GameScreen.sprites[platform][7] == 20) {
            Phone.frames(1);
        }
        while (GameScreen.sprites[platform][7] == 21) {
            Phone.frames(1);
        }
        Phone.hold(Phone.UP, 4);
        for (int i = 0; i < 30 && GameScreen.ridingPlatform == -1; i++) {
            Phone.frames(1);
        }
        assertEquals("landed on it", platform, GameScreen.ridingPlatform);
        int x = GameScreen.playerX;
        Phone.frames(100);
        // While field 7 is 20, the platform carries the player right by 1000 per frame, 100000
        // over 100 frames. After it turns, it carries the player left by 10000 over 10 frames.
        assertEquals(x + 100000, GameScreen.playerX);
        while (GameScreen.sprites[platform][7] == 20) {
            Phone.frames(1);
        }
        x = GameScreen.playerX;
        Phone.frames(10);
        assertEquals("turned at its tile", x - 10000, GameScreen.playerX);
        assertEquals(platform, GameScreen.ridingPlatform);
    }

    @Test
    public void anInfoSignShowsItsPageUntilFiveClosesIt() {
        Phone.playLevel(0);
        Phone.standAt(19);
        while (GameScreen.infoPage == 0) {
            Phone.hold(Phone.RIGHT, 1);
        }
        assertEquals(11, GameScreen.infoPage);
        // While a sign's page shows, held keys do not move the player; FIVE closes the page.
        int x = GameScreen.playerX;
        Phone.hold(Phone.RIGHT, 5);
        assertEquals("the game waits", x, GameScreen.playerX);
        Phone.press(Phone.FIVE, 1);
        assertEquals(0, GameScreen.infoPage);
    }
}
