/*
 * Plays the time challenge end to end through GameHarness. The first test pays, opens menu item 1
 * to reach the ranking page (15) and starts a stage. It then writes the private energy field to
 * win one stage and lose the next, and checks that the final total ranks first both in the running
 * state and in the state read back from the record store. The second test seeds a five-entry
 * ranking and submits totals one after another, so each expected row builds on the previous one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: 时速挑战, its energy bar and the top five. */
public class ChallengeTest extends GameHarness {
    @Test
    public void energyDrainsAndFillsFullWinsTheStageEmptyLosesAndTheTotalIsRanked() {
        GameScreen game = boot();
        pay();
        open(1);
        assertEquals(15, page(game));
        assertTrue(screenText().contains("当前： 0"));
        press(FIRE);
        StageScreen stage = (StageScreen) screen();
        // Mode 1 is the challenge mode that starting from the ranking page sets; the second test
        // sets it by hand.
        assertEquals(1, state().getMode());
        waitFor("the level-start dialog", () -> BaseScreen.dialogVisible);
        assertTrue(screenText().contains("时速挑战"));
        press(FIRE);
        BoardScreen board = StageTest.board(stage);
        StageTest.still(board);

        // the bar drains with time
        waitFor("the energy to drain", () -> state().getEnergy() < 500);

        // and fills with clears: full (1000 at the first stage) wins it
        set(state(), GameState.class, "energy", 980);
        StageTest.swapDown(board, StageTest.THREE);
        // Both conditions must hold before the stage count and bonus are read.
        waitFor("the result page and the stage count", () -> (Integer) get(stage, "screenState") == 19 && state().getStagesCleared() > 0);
        assertEquals(1, state().getStagesCleared());
        assertEquals(2000, state().getStageBonus());
        int total = state().getTotalScore();
        // The THREE layout clears three gems at ten points each, so the total is at least 30.
        assertTrue(total >= 30);

        // select plays the next stage; empty loses it
        press(FIRE);
        waitFor("the level-start dialog", () -> BaseScreen.dialogVisible);
        press(FIRE);
        set(state(), GameState.class, "energy", 50);
        waitFor("the result page", () -> (Integer) get(stage, "screenState") == 19);
        assertEquals(0, state().getOutcome());
        // The total is read after the loss and before select, so it is the value that gets
        // submitted to the ranking.
        total = state().getTotalScore();
        press(FIRE);
        assertTrue(screen() == game);
        assertEquals(15, page(game));
        assertEquals(total, state().getRanking()[0]);
        assertEquals(total, reloaded().getRanking()[0]);
        assertTrue(screenText().contains("第 1 名 " + total + "分"));
    }

    @Test
    public void theTopFiveTakeATotalInOrder() {
        boot();
        state().setMode(1);
        set(state(), GameState.class, "ranking", new int[]{500, 400, 300, 200, 100});
        // Each row is the submitted score followed by the expected top five; for example, 600
        // arrives after the first case, goes on top and pushes 200 out.
        int[][] cases = {
            {350, 500, 400, 350, 300, 200},   // middle
            {600, 600, 500, 400, 350, 300},   // top
            {50, 600, 500, 400, 350, 300},    // below the fifth
            {310, 600, 500, 400, 350, 310},   // fifth
        };
        for (int[] c : cases) {
            // submitRanking is also expected to reset the total to 0, so each case starts from an
            // empty score.
            state().addScoreAndEnergy(c[0]);
            state().submitRanking();
            assertArrayEquals(new int[]{c[1], c[2], c[3], c[4], c[5]}, state().getRanking());
            assertEquals(0, state().getTotalScore());
        }
    }
}
