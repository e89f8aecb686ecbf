import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 14: the bonus memory game of every third level, entered from the map. The loss follows a win, as in play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MemoryGameTest extends GameHarness {
    /** From the map at the next bonus level through its story scene (skipped) into the memory game, past its introduction. */
    private static MemoryGameScreen memoryGame() {
        GameScreen game = boot();
        pay();
        state().clearFirstLaunch(false);
        state().setLevel(3 * state().getBonusCount() + 1);
        open(0);
        waitFor("the map", () -> page(game) == 8 && (Integer) get(game, "speedX") == 0 && (Integer) get(game, "speedY") == 0);
        press(FIRE);
        press(RIGHT_SOFT);
        MemoryGameScreen memory = (MemoryGameScreen) screen();
        assertTrue(screenText().contains("记忆大考验"));
        press(FIRE);
        assertTrue(!BaseScreen.dialogVisible);
        return memory;
    }

    private static void flip(MemoryGameScreen memory, int row, int col) {
        for (int i = 0; i < 8 && (Integer) get(memory, "selY") != row; i++) {
            press((Integer) get(memory, "selY") < row ? DOWN : UP);
        }
        for (int i = 0; i < 8 && (Integer) get(memory, "selX") != col; i++) {
            press((Integer) get(memory, "selX") < col ? RIGHT : LEFT);
        }
        press(FIRE);
        waitFor("the tile to turn", () -> (Integer) get(memory, "status") == -1);
    }

    @Test
    public void pairsClearAndAllPairsWinTheBonusOnceThenSelectEntersTheStage() {
        MemoryGameScreen memory = memoryGame();
        int bonus = state().getBonusCount();
        int level = state().getLevel();
        int[] layout = ((int[][]) get(memory, "levelLayouts"))[(Integer) get(memory, "level")];
        GridCell[][] cells = (GridCell[][]) get(memory, "cells");

        // two different tiles turn back
        flip(memory, layout[0], layout[1]);
        flip(memory, layout[4], layout[5]);
        assertEquals(-1, get(memory, "sx"));
        assertEquals(0, cells[layout[0]][layout[1]].getFlags());
        assertEquals(0, get(memory, "foundedPair"));

        // a pair clears, ten points a tile; all pairs win and count the bonus once
        int score = state().getCurrentScore();
        for (int m = 0; m < layout.length; m += 4) {
            flip(memory, layout[m], layout[m + 1]);
            flip(memory, layout[m + 2], layout[m + 3]);
            if (m == 0) {
                // each tile is cleared before its points are added
                waitFor("the pair to clear", () -> cells[layout[0]][layout[1]] == null && cells[layout[2]][layout[3]] == null
                        && state().getCurrentScore() >= score + 20);
                assertEquals(score + 20, state().getCurrentScore());
            }
        }
        // the result page comes first, the bonus just after it
        waitFor("the result page and the bonus", () -> ((Byte) get(memory, "screenState")).byteValue() == 19 && state().getBonusCount() > bonus);
        assertEquals(bonus + 1, state().getBonusCount());
        // select goes on (GameScreen.enterLevel) straight into the stage of the same level
        press(FIRE);
        assertTrue(screen() instanceof StageScreen);
        assertEquals(level, state().getLevel());
        assertEquals(bonus + 1, state().getBonusCount());
        assertEquals(bonus + 1, reloaded().getBonusCount());
    }

    @Test
    public void theClockAtZeroLosesAndThePauseMenuRestartsTheSameLevel() {
        MemoryGameScreen memory = memoryGame();
        GameScreen game = boot();
        int bonus = state().getBonusCount();
        // entering the next bonus level counts no earlier win again
        assertEquals(bonus, get(memory, "level"));
        press(RIGHT_SOFT);
        assertTrue(state().getPaused());
        press(DOWN);
        press(FIRE);
        press(LEFT_SOFT);
        assertTrue(screen() == memory);
        assertTrue(BaseScreen.dialogVisible);
        assertEquals(bonus, get(memory, "level"));
        press(FIRE);

        ClockTicker.getInstance().setCountdown(1);
        waitFor("the result page", () -> ((Byte) get(memory, "screenState")).byteValue() == 19);
        assertTrue(!((Boolean) get(memory, "win")).booleanValue());
        assertEquals(bonus, state().getBonusCount());
        press(RIGHT_SOFT);
        assertTrue(screen() == game);
        assertEquals(3, page(game));
    }
}
