import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 7, 8 and 16: 开始游戏 on the first launch and after it, story scenes, the first-launch flag kept. */
public class StoryModeTest extends GameHarness {
    @Test
    public void firstLaunchPlaysSceneTenAndTheTrainingRoundThenSceneZeroAndTheMap() {
        GameScreen game = boot();
        pay();
        assertTrue(GameState.getInstance().getFirstLaunch());
        open(0);
        StoryScreen story = (StoryScreen) get(game, "popup");
        assertEquals(10, story.getScene());
        assertEquals(2, GameState.getInstance().getMode());
        press(FIRE);
        StageScreen stage = (StageScreen) screen();
        waitFor("the level-start dialog", () -> BaseScreen.dialogVisible);
        assertTrue(screenText().contains("在规定的时间内"));
        press(FIRE);
        assertFalse(BaseScreen.dialogVisible);
        // A zero countdown ends the training round at once instead of waiting out its time.
        ClockTicker.getInstance().setCountdown(0);
        waitFor("the end of the training round", () -> screen() == game);
        assertFalse(GameState.getInstance().getFirstLaunch());
        // Reading the flag from a reload shows it was stored, not only cleared in memory.
        assertFalse(reloaded().getFirstLaunch());
        assertEquals(0, GameState.getInstance().getMode());
        assertEquals(9, page(game));
        assertEquals(0, ((StoryScreen) get(game, "popup")).getScene());
        // select shows scene 0's next line, six in all, and the map follows the last
        int presses = 0;
        // The 40 cap makes a story that never ends fail on the count instead of hanging; presses
        // counts only presses made.
        while (page(game) == 9 && presses++ < 40) {
            press(FIRE);
        }
        assertEquals(6, presses);
        assertEquals(8, page(game));

        // a later launch at level 0 opens scene 0 again; right soft skips it to the map
        open(0);
        assertEquals(9, page(game));
        assertEquals(0, ((StoryScreen) get(game, "popup")).getScene());
        press(RIGHT_SOFT);
        assertEquals(8, page(game));
    }
}
