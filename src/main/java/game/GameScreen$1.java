package game;

import java.util.TimerTask;

/** The game timer's task: each run is one frame of the game. */
class GameScreen$1 extends TimerTask {

    final GameScreen screen;

    GameScreen$1(GameScreen screen, main midlet) {
        this.screen = screen;
    }

    public void run() {
        screen.runFrame();
    }
}
