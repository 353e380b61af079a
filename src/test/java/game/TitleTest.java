/*
 * Checks the title screen that startToTitle stops on, and the new-game path from it to level index
 * 0.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs the title checks before the test that leaves the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToTitle();
    }

    @Test
    public void startGoesThroughSplashAndBannerToTheTitleWithItsDemoMap() {
        assertEquals(64, GameScreen.mapWidth);
        assertEquals("HIGH SCORES", GameScreen.texts[2]);
        assertEquals(1, GameScreen.sprites[GameScreen.logoSprite][0]);
        int cameraX = GameScreen.cameraX;
        Phone.frames(10);
        assertTrue("the demo map scrolls", GameScreen.cameraX > cameraX);
        Phone.frames(40);
        assertEquals("the logo slid in", 20, GameScreen.sprites[GameScreen.logoSprite][3]);
    }

    @Test
    public void theLeftSoftKeyStartsANewGameThroughTheStoryToLevelOne() {
        Phone.press(Phone.LEFT_SOFT, 2);
        // LEFT_SOFT leads to the story, state 301. Each of its three pages, storyPage 0 to 2,
        // closes with FIVE, and the last opens level index 0 with the player at column 3 and
        // levelIntroTimer negative while the level number shows.
        Phone.until(301, 40);
        for (int page = 0; page < 3; page++) {
            Phone.frames(12);
            assertEquals(page, GameScreen.storyPage);
            Phone.press(Phone.FIVE, 1);
        }
        Phone.until(20, 40);
        assertEquals(0, GameScreen.level);
        assertTrue("the level number shows", GameScreen.levelIntroTimer < 0);
        assertEquals(3 * 16000, GameScreen.playerX);
    }
}
