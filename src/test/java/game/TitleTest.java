package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {

    @Test
    public void startGoesThroughSplashAndBannerToTheTitleWithItsDemoMap() throws Exception {
        Phone.startToTitle();
        assertEquals(64, GameScreen.mapWidth);
        assertEquals("HIGH SCORES", GameScreen.texts[2]);
        assertEquals(1, GameScreen.sprites[GameScreen.logoSprite][0]);
        int cameraX = GameScreen.cameraX;
        Phone.frames(10);
        assertTrue("the demo map scrolls", GameScreen.cameraX > cameraX);
        Phone.frames(200);
        assertTrue("the logo slid in", GameScreen.sprites[GameScreen.logoSprite][3] == 20);
    }
}
