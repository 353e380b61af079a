package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet game.main in MicroEmulator's headless device, as the emulator starts it, and
 * then plays it frame by frame: the game timer is stopped once the title shows, and each step is
 * one runFrame() with its paint, with keys pressed on the screen as the phone presses them.
 */
final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIVE = 53;
    static final int STAR = 42;
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;

    static GameScreen screen;

    private Phone() {
    }

    /** Starts the MIDlet and waits, with the game's own timer running, until the title shows. */
    static void startToTitle() throws Exception {
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--appclassloader", "system", "game.main"});
            }
        }).start();
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.state != 10 || GameScreen.paintState != 10) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no title, state " + GameScreen.state);
            }
            Thread.sleep(20);
        }
        GameScreen.gameTimer.cancel();
        Thread.sleep(100);
        screen = (GameScreen) Display.getDisplay(GameScreen.midlet).getCurrent();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            screen.runFrame();
        }
    }

    /** Holds the key for the given number of frames, then lets it go for one frame. */
    static void press(int keyCode, int heldFrames) {
        screen.keyPressed(keyCode);
        frames(heldFrames);
        screen.keyReleased(keyCode);
        frames(1);
    }

    static int key(int gameAction) {
        return screen.getKeyCode(gameAction);
    }

    static void hold(int gameAction, int heldFrames) {
        press(key(gameAction), heldFrames);
    }

    /** Runs frames until the state is reached; fails after maxFrames. */
    static void until(int state, int maxFrames) {
        for (int i = 0; i < maxFrames && GameScreen.state != state; i++) {
            screen.runFrame();
        }
        if (GameScreen.state != state) {
            throw new AssertionError("state " + GameScreen.state + ", not " + state);
        }
    }

    /** Starts level index (0-9) the way Continue does: state 11 behind a closing transition. */
    static void playLevel(int index) {
        GameScreen.level = index;
        GameScreen.state = 11;
        GameScreen.transitionMode = 1;
        GameScreen.transitionProgress = 0;
        until(20, 40);
        frames(45);
    }

    /** Loses the last life on the spikes of level 2 with the given score, to the game-over screen. */
    static void gameOverWith(int score) {
        playLevel(1);
        GameScreen.lives = 1;
        GameScreen.score = score;
        standAt(35);
        while (GameScreen.deadTimer == 0) {
            hold(RIGHT, 1);
        }
        until(13, 100);
    }

    /** Puts the player, and the camera with it, on the middle of a column on the floor of row 12. */
    static void standAt(int column) {
        GameScreen.playerX = column * 16000 + 8000;
        GameScreen.playerY = 11 * 16000 - 4000;
        GameScreen.cameraX = Math.max(0, Math.min(GameScreen.playerX - 88000, (GameScreen.mapWidth * 16 - 186) * 1000));
        screen.scrollCamera(0, 0);
        screen.redrawBackground(0);
        frames(2);
    }
}
