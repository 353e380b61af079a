/*
 * Checks the high-score table, the options, saving and loading, and pause. Menus are driven with
 * Phone key presses, and the test reads GameScreen's static fields and the RecordStore records
 * directly.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The letter prefixes fix the run order from a to e, and tests share the screen they leave: a ends
 * on the title, which is where b starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToTitle();
    }

    /** A key in a menu, and the frames that the menu waits before it reads the next one. */
    private static void menuKey(int keyCode) {
        Phone.press(keyCode, 1);
        Phone.frames(4);
    }

    @Test
    public void a_highScoreAsksForANameAndTakesItsPlaceInTheTable() throws Exception {
        Phone.gameOverWith(2500);
        Phone.press(Phone.FIVE, 1);
        // 2500 earns a place, so FIVE on the game-over screen opens name entry, state 803.
        assertEquals(803, GameScreen.state);
        for (int i = 0; i < 3; i++) {
            Phone.hold(Phone.DOWN, 1);
        }
        Phone.hold(Phone.RIGHT, 1);
        Phone.hold(Phone.UP, 1);
        assertEquals("1Z.....", GameScreen.playerName);
        Phone.press(Phone.LEFT_SOFT, 1);
        Phone.until(10, 40);
        // The table keeps six entries, highest first: 2500 goes in at index 3, below 3000 at index
        // 2, with DELTA at 4 and 1000 at 5 after it.
        assertEquals(2500, GameScreen.scores[3]);
        assertEquals("1Z.....", GameScreen.names[3]);
        assertEquals("DELTA", GameScreen.names[4]);
        assertEquals(1000, GameScreen.scores[5]);
        RecordStore store = RecordStore.openRecordStore("Scores", false);
        // The new entry is in record 4 of the Scores store, as a UTF name followed by an int
        // score.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(4)));
        assertEquals("1Z.....", in.readUTF());
        assertEquals(2500, in.readInt());
        store.closeRecordStore();
        // Fresh arrays before loadScores make the asserts show values read back from the store
        // rather than ones left in memory.
        GameScreen.names = new String[6];
        GameScreen.scores = new int[6];
        Phone.screen.loadScores();
        assertEquals("read again at the next start", "1Z.....", GameScreen.names[3]);
        assertEquals(3000, GameScreen.scores[2]);
    }

    @Test
    public void c_continueResumesTheSavedLevelWithItsLivesScoreAndCoins() {
        Phone.gameOverWith(300);
        // 300 goes straight back to the title instead of name entry. There, LEFT_SOFT opens state
        // 804, and the line below the first continues the saved game.
        Phone.press(Phone.FIVE, 1);
        Phone.until(10, 40);
        menuKey(Phone.LEFT_SOFT);
        assertEquals(804, GameScreen.state);
        Phone.frames(10);
        menuKey(Phone.key(Phone.DOWN));
        menuKey(Phone.LEFT_SOFT);
        Phone.until(20, 40);
        assertEquals(1, GameScreen.level);
        assertEquals(3, GameScreen.lives);
        assertEquals(300, GameScreen.score);
        assertEquals(3, GameScreen.coins);
    }

    @Test
    public void d_aSaveHoldsLevelLivesScoreCoinsAndBothSettings() {
        GameScreen.level = 6;
        GameScreen.lives = 2;
        GameScreen.score = 4321;
        GameScreen.coins = 5;
        GameScreen.sfxEnabled = "NO";
        GameScreen.musicEnabled = "YES";
        // saveGame and loadSave are called directly. Every field, and hasSave, is changed between
        // the two calls, so each assert proves that the value came from the record.
        Phone.screen.saveGame();
        GameScreen.level = 0;
        GameScreen.lives = 0;
        GameScreen.score = 0;
        GameScreen.coins = 0;
        GameScreen.sfxEnabled = "YES";
        GameScreen.musicEnabled = "NO";
        GameScreen.hasSave = 0;
        Phone.screen.loadSave();
        assertEquals(6, GameScreen.level);
        assertEquals(2, GameScreen.lives);
        assertEquals(4321, GameScreen.score);
        assertEquals(5, GameScreen.coins);
        assertEquals("NO", GameScreen.sfxEnabled);
        assertEquals("YES", GameScreen.musicEnabled);
        assertEquals(1, GameScreen.hasSave);
    }

    @Test
    public void b_optionsToggleSoundAndMusicAndTheCursorWraps() {
        GameScreen.sfxEnabled = "YES";
        GameScreen.musicEnabled = "YES";
        menuKey(Phone.RIGHT_SOFT);
        assertEquals(800, GameScreen.state);
        Phone.frames(10);
        menuKey(Phone.key(Phone.UP));
        assertEquals("wrapped to the last line", 5, GameScreen.menuCursor);
        menuKey(Phone.key(Phone.DOWN));
        assertEquals(1, GameScreen.menuCursor);
        menuKey(Phone.LEFT_SOFT);
        assertEquals("NO", GameScreen.sfxEnabled);
        menuKey(Phone.key(Phone.DOWN));
        menuKey(Phone.key(Phone.FIRE));
        assertEquals("NO", GameScreen.musicEnabled);
        menuKey(Phone.key(Phone.DOWN));
        menuKey(Phone.LEFT_SOFT);
        assertEquals("help", 801, GameScreen.state);
        menuKey(Phone.FIVE);
        assertEquals(800, GameScreen.state);
        menuKey(Phone.key(Phone.UP));
        menuKey(Phone.key(Phone.UP));
        menuKey(Phone.key(Phone.UP));
        menuKey(Phone.LEFT_SOFT);
        assertEquals("back to the title", 10, GameScreen.state);
    }

    @Test
    public void e_pauseOpensTheMenuAndContinueResumesTheLevel() {
        Phone.playLevel(0);
        Phone.standAt(5);
        int x = GameScreen.playerX;
        menuKey(Phone.LEFT_SOFT);
        // LEFT_SOFT during play pauses into the same menu, state 800, with pausedFlag set. The
        // line chosen next returns to play with the player where they stood.
        assertEquals(800, GameScreen.state);
        assertEquals(1, GameScreen.pausedFlag);
        Phone.frames(10);
        menuKey(Phone.key(Phone.UP));
        menuKey(Phone.LEFT_SOFT);
        assertEquals(20, GameScreen.state);
        assertEquals(0, GameScreen.pausedFlag);
        assertEquals(x, GameScreen.playerX);
    }
}
