/*
 * Checks exit from the main menu: right soft opens the exit question (page 18), left soft sets
 * GameCanvas's static stopped flag, and the host then stops treating the destroyed GameMidlet as
 * its current MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {
    @Test
    public void leftSoftOnTheExitQuestionStopsTheLoopAndTheMidletIsDestroyed() {
        GameScreen game = menu();
        press(RIGHT_SOFT);
        assertEquals(18, page(game));
        assertTrue(MIDletBridge.getCurrentMIDlet() == GameMidlet.getInstance());
        press(LEFT_SOFT);
        assertTrue(((Boolean) get(null, GameCanvas.class, "stopped")).booleanValue());
        waitFor("the host to leave the destroyed MIDlet", () -> MIDletBridge.getCurrentMIDlet() != GameMidlet.getInstance());
    }
}
