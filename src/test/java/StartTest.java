/*
 * Boots the game through the harness and checks that the splash screen came first, the game canvas
 * is shown, and the returned game screen is current.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void theHostStartsTheMidletAndTheSplashHandsOverToGameScreen() {
        GameScreen game = boot();
        assertTrue(firstScreen instanceof SplashScreen);
        assertTrue(GameMidlet.getGameCanvas().isShown());
        assertTrue(game == screen());
    }
}
