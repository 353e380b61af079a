package game;

import java.util.TimerTask;

/** The game timer's task: each run is one frame of the game. */
class FrameTask extends TimerTask {

    final GameScreen screen;

    FrameTask(GameScreen screen, main midlet) {
        this.screen = screen;
    }

    public void run() {
        screen.runFrame();
    }
}
