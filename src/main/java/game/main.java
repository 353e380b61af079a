/*
 * Starts the game by showing one GameScreen, made on the first start and reused on later ones;
 * exitGame cancels GameScreen's shared game timer and then notifies the platform.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class main extends MIDlet {

    GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.gameTimer.cancel();
    }

    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
