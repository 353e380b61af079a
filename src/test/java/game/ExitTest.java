/*
 * Walks from the title to the exit line of the menu, then checks that leaving saves one record and
 * stops the game timer.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.TimerTask;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitInTheMenuSavesTheGameAndEndsTheMidlet() throws Exception {
        Phone.startToTitle();
        Phone.press(Phone.RIGHT_SOFT, 1);
        Phone.frames(12);
        for (int line = 1; line < 4; line++) {
            Phone.hold(Phone.DOWN, 1);
            Phone.frames(4);
        }
        Phone.screen.keyPressed(Phone.LEFT_SOFT);
        Phone.frames(1);
        assertEquals(900, GameScreen.state);
        // The frame after state 900 runs on a daemon thread joined for at most two seconds, so a
        // frame that blocks after the MIDlet ends cannot hang the test.
        Thread lastFrame = new Thread(new Runnable() {
            public void run() {
                Phone.frames(1);
            }
        });
        lastFrame.setDaemon(true);
        lastFrame.start();
        lastFrame.join(2000);
        RecordStore store = RecordStore.openRecordStore("savegame", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        try {
            // Timer.schedule throws IllegalStateException once the timer is cancelled, which is
            // how the test sees that destroyApp ran.
            GameScreen.gameTimer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0L);
            fail("the game timer still runs");
        } catch (IllegalStateException stopped) {
        }
    }
}
