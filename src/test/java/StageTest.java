import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 11 and 12: the match-3 stage (StageScreen with BoardScreen) played with keys, and its pause menu. */
public class StageTest extends GameHarness {
    /** Opens a story level from the map, closes the level-start dialog and waits for a still board. */
    private static StageScreen stage(int level) {
        StageScreen stage = enter(level);
        BoardScreen board = board(stage);
        for (int i = 0; i < 5 && (Integer) get(board, "dialogStep") > 0; i++) {
            press(FIRE);
        }
        still(board);
        state().setCharge(0);
        return stage;
    }

    /** Enters a level from the map and waits for the level-start dialog. */
    private static StageScreen enter(int level) {
        GameScreen game = boot();
        pay();
        state().clearFirstLaunch(false);
        state().setLevel(level);
        open(0);
        if (page(game) == 9) {
            press(RIGHT_SOFT);
        }
        waitFor("the map", () -> page(game) == 8 && (Integer) get(game, "speedX") == 0 && (Integer) get(game, "speedY") == 0);
        press(FIRE);
        StageScreen stage = (StageScreen) screen();
        waitFor("the level-start dialog", () -> BaseScreen.dialogVisible);
        for (int i = 0; i < 3 && BaseScreen.dialogVisible; i++) {
            press(FIRE);
        }
        return stage;
    }

    static BoardScreen board(StageScreen stage) {
        return (BoardScreen) get(stage, "board");
    }

    static GridCell[][] cells(BoardScreen board) {
        return (GridCell[][]) get(board, "cells");
    }

    /** Waits until the board takes keys again: mode 0 and no effect running. */
    static void still(BoardScreen board) {
        waitFor("a still board", () -> ((Byte) get(board, "mode")).byteValue() == 0
                && ((java.util.Vector) get(board, "animations")).isEmpty());
        sleep(200);
        waitFor("a still board", () -> ((Byte) get(board, "mode")).byteValue() == 0
                && ((java.util.Vector) get(board, "animations")).isEmpty());
    }

    /**
     * Lays out the board: a digit is a gem of that colour, S a stone, C a code stone, a to h the items 0 to 7.
     */
    static GridCell[][] layout(BoardScreen board, String... rows) {
        GridCell[][] cells = new GridCell[8][8];
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                char k = rows[r].charAt(c);
                cells[r][c] = k == 'S' ? Tile.create(8, -1) : k == 'C' ? Tile.create(7, -1)
                        : k >= 'a' ? Tile.create(1, k - 'a') : Tile.create(0, k - '0');
            }
        }
        set(board, BoardScreen.class, "cells", cells);
        return cells;
    }

    /** Moves the board's cursor with the arrow keys. */
    static void moveTo(BoardScreen board, int row, int col) {
        for (int i = 0; i < 8 && (Integer) get(board, "cursorRow") != row; i++) {
            press((Integer) get(board, "cursorRow") < row ? DOWN : UP);
        }
        for (int i = 0; i < 8 && (Integer) get(board, "cursorCol") != col; i++) {
            press((Integer) get(board, "cursorCol") < col ? RIGHT : LEFT);
        }
        assertEquals(row * 8 + col, (Integer) get(board, "cursorRow") * 8 + (Integer) get(board, "cursorCol"));
    }

    /** The score as it first changes after the action: one clear, before any cascade. */
    static int firstGain(Runnable action) {
        int before = state().getCurrentScore();
        action.run();
        long end = System.currentTimeMillis() + 10000;
        while (state().getCurrentScore() == before && System.currentTimeMillis() < end) {
            sleep(2);
        }
        // the clear scores its cells in one update; a cascade comes frames later
        sleep(20);
        return state().getCurrentScore() - before;
    }

    @Test
    public void selectAndSwapClearsALineOfThreeScoringTenAGemThenTheColumnsRefill() {
        StageScreen stage = stage(3);
        BoardScreen board = board(stage);
        selectAt62(board, THREE);
        assertEquals(1, cells(board)[6][2].getFlags());
        int gain = firstGain(() -> press(DOWN));
        assertEquals(30, gain);
        still(board);
        GridCell[][] cells = cells(board);
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                assertNotNull(cells[r][c]);
            }
        }
    }

    /** Swapping (6,2) down completes three green gems on the bottom row; no other line can form. */
    static final String[] THREE = {"23232323", "32323232", "23232323", "32323232", "23232323", "32323232",
        "23032323", "00123232"};
    /** Swapping (6,2) down completes four green gems on the bottom row. */
    static final String[] FOUR = {"23232323", "32323232", "23232323", "32323232", "23232323", "32323232",
        "23032323", "00102323"};

    /** Lays out the rows and selects the gem at (6,2) with the keys. */
    static void selectAt62(BoardScreen board, String[] rows) {
        layout(board, rows);
        moveTo(board, 6, 2);
        press(FIRE);
    }

    /** Lays out the rows, selects the gem at (6,2) with the keys and moves down to swap it. */
    static void swapDown(BoardScreen board, String[] rows) {
        selectAt62(board, rows);
        press(DOWN);
    }

    static final String[] DIAGONALS = {
        "01230123", "12301230", "23012301", "30123012", "01230123", "12301230", "23012301", "30123012"};

    @Test
    public void levelStartDialogShowsTheModeThenTheNewItemThenABoardWithoutLines() {
        GameScreen game = boot();
        pay();
        state().clearFirstLaunch(false);
        state().setLevel(2);
        open(0);
        waitFor("the map", () -> (Integer) get(game, "speedX") == 0 && (Integer) get(game, "speedY") == 0);
        press(FIRE);
        StageScreen stage = (StageScreen) screen();
        waitFor("the level-start dialog", () -> BaseScreen.dialogVisible);
        assertTrue(screenText().contains(state().modeTexts[0].substring(0, 5)));
        press(FIRE);
        assertTrue(BaseScreen.dialogVisible);
        assertTrue(screenText().contains("凌云杖"));
        press(FIRE);
        assertFalse(BaseScreen.dialogVisible);
        BoardScreen board = board(stage);
        still(board);
        GridCell[][] cells = cells(board);
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 6; c++) {
                assertFalse(cells[r][c].variant == cells[r][c + 1].variant && cells[r][c].variant == cells[r][c + 2].variant);
                assertFalse(cells[c][r].variant == cells[c + 1][r].variant && cells[c][r].variant == cells[c + 2][r].variant);
            }
        }
        // the cursor wraps at the edges
        moveTo(board, 0, 0);
        press(UP);
        press(LEFT);
        assertEquals(7, get(board, "cursorRow"));
        assertEquals(7, get(board, "cursorCol"));
    }

    @Test
    public void aSwapThatClearsNothingSwapsBack() {
        BoardScreen board = board(stage(3));
        GridCell[][] cells = layout(board, DIAGONALS);
        GridCell left = cells[6][2];
        GridCell right = cells[6][3];
        moveTo(board, 6, 2);
        press(FIRE);
        press(RIGHT);
        still(board);
        assertTrue(cells(board)[6][2] == left);
        assertTrue(cells(board)[6][3] == right);
        assertEquals(0, left.getFlags());
    }

    @Test
    public void aLineOfFourLeavesAnItem() {
        BoardScreen board = board(stage(3));
        selectAt62(board, FOUR);
        assertEquals(40, firstGain(() -> press(DOWN)));
        still(board);
        assertEquals(1, cells(board)[7][2].getKind());
    }

    /** The gems as useItem laid them out. */
    private static GridCell[][] laid;

    /** Selects the item on a board of diagonal stripes and returns what the whole move scored. */
    private static int useItem(BoardScreen board, char item) {
        String[] rows = DIAGONALS.clone();
        rows[3] = "301" + item + "3012";
        GridCell[][] cells = layout(board, rows);
        laid = new GridCell[8][];
        for (int r = 0; r < 8; r++) {
            laid[r] = cells[r].clone();
        }
        moveTo(board, 3, 3);
        int before = state().getCurrentScore();
        press(FIRE);
        still(board);
        assertTrue(cells(board)[3][3] == null || cells(board)[3][3].getKind() != 1 || cells(board)[3][3].variant != item - 'a');
        return state().getCurrentScore() - before;
    }

    @Test
    public void itemsActWhenSelected() {
        BoardScreen board = board(stage(3));
        assertTrue(useItem(board, 'a') >= 90);   // blast: the eight around it and itself
        assertTrue(useItem(board, 'b') >= 80);   // its row
        assertTrue(useItem(board, 'c') >= 80);   // its column
        assertTrue(useItem(board, 'd') >= 150);  // row and column
        assertTrue(useItem(board, 'e') >= 150);  // every gem of one colour: fifteen or sixteen here
        assertTrue(useItem(board, 'f') >= 10);   // recolours ten gems, and is used up
        assertTrue(useItem(board, 'g') >= 170);  // the four corners: none of their sixteen gems is left
        for (GridCell[] row : cells(board)) {
            for (GridCell cell : row) {
                for (int corner = 0; corner < 16; corner++) {
                    int r = corner / 4 < 2 ? corner % 2 : 6 + corner % 2;
                    int c = corner / 4 % 2 == 0 ? corner / 2 % 2 : 6 + corner / 2 % 2;
                    assertTrue(cell != laid[r][c]);
                }
            }
        }
        // the wildcard swaps like a gem and stands for the colour that completes a line
        layout(board, "23232323", "32323232", "23232323", "32323232", "23232323", "32323232",
                "23h32323", "00123232");
        moveTo(board, 6, 2);
        press(FIRE);
        assertTrue(firstGain(() -> press(DOWN)) >= 30);
    }

    @Test
    public void codeStonesReachingTheBottomAreCollectedAndTheTenthWins() {
        StageScreen stage = stage(3);
        BoardScreen board = board(stage);
        assertEquals(1, state().getSpareMoves());
        String[] rows = {"23232323", "32323232", "23232323", "32323232", "23232323", "32323232",
                "23C32323", "00302323"};
        layout(board, rows);
        set(board, BoardScreen.class, "codeStoneCount", 1);
        moveTo(board, 7, 2);
        press(FIRE);
        press(RIGHT);
        still(board);
        assertEquals(2, state().getSpareMoves());
        assertEquals(0, state().getOutcome());

        waitFor("the collected-stone banner", () -> (Integer) get(board, "turnCounter") >= 20);
        still(board);
        state().setSpareMoves(9);
        layout(board, rows);
        set(board, BoardScreen.class, "codeStoneCount", 1);
        moveTo(board, 7, 2);
        press(FIRE);
        press(RIGHT);
        waitFor("the result page and the next level", () -> (Integer) get(stage, "screenState") == 19 && state().getLevel() > 3);
        assertEquals(1, state().getOutcome());
        assertEquals(4, state().getLevel());
        // the decoded name is revealed, five pixels a frame, over the width of the won level's name
        int width = Fonts.plainFont.stringWidth(GameState.heroNames[3]);
        assertEquals(0, Math.floorMod((Integer) get(stage, "scrollOffset") - width, 5));
    }

    @Test
    public void keysAndTouchesInTheFirstFramesLeaveTheLevelStartDialogToOpen() {
        StageScreen stage = enter(3);
        for (int touch = 0; touch < 2; touch++) {
            stage.onEvent((byte) 14);
            for (int i = 0; i < 9 && (Integer) get(stage, "countdown") > 0; i++) {
                if (touch == 0) {
                    stage.handleKeys(16384);
                } else {
                    stage.hitTest(0);
                }
            }
            waitFor("the level-start dialog", () -> BaseScreen.dialogVisible);
            for (int i = 0; i < 3 && BaseScreen.dialogVisible; i++) {
                press(FIRE);
            }
        }
    }

    @Test
    public void theClockReachingZeroLosesTheLevel() {
        StageScreen stage = stage(3);
        ClockTicker.getInstance().setCountdown(2);
        waitFor("the result page", () -> (Integer) get(stage, "screenState") == 19);
        assertEquals(0, ClockTicker.getInstance().getCountdown());
        assertEquals(0, state().getOutcome());
        assertEquals(3, state().getLevel());
    }

    @Test
    public void eachClearLightsALampAndSevenBurnGems() {
        BoardScreen board = board(stage(3));
        selectAt62(board, THREE);
        // six lamps lit, and no idle second to put one out before the clear
        ClockTicker.getInstance().resetIdle(0);
        state().setCharge(6);
        int before = state().getCurrentScore();
        press(DOWN);
        waitFor("the lamps to fire", () -> state().getCharge() == 0);
        still(board);
        // three cleared, and sixteen burned by the fire
        assertTrue(state().getCurrentScore() - before >= 190);
    }

    @Test
    public void twoClearsOfOneColourInARowSetOffItsArtifact() {
        BoardScreen board = board(stage(5));
        for (int clear = 0; clear < 2; clear++) {
            swapDown(board, THREE);
            still(board);
        }
        // 凌云杖 (green, slot 8 open from level 2) places random items
        int items = 0;
        for (GridCell[] row : cells(board)) {
            for (GridCell cell : row) {
                items += cell.getKind() == 1 ? 1 : 0;
            }
        }
        assertTrue(items >= 1);
    }

    @Test
    public void poundThawsAFrozenBoard() {
        BoardScreen board = board(stage(3));
        ClockTicker.getInstance().setFrozenTicks(0);
        int clock = ClockTicker.getInstance().getCountdown();
        sleep(2200);
        assertEquals(clock, ClockTicker.getInstance().getCountdown());
        press('#');
        assertEquals(-1, ClockTicker.getInstance().getFrozenTicks());
    }

    @Test
    public void helpPanelsOfLevelsZeroToTwo() {
        // level 0: the code stone rules when the level starts
        BoardScreen board = board(enter(0));
        assertEquals(1, get(board, "dialogStep"));
        assertTrue(screenText().contains("密码石"));
        press(FIRE);
        assertEquals(-1, get(board, "dialogStep"));

        // level 1: the first item from a line of four
        set(state(), GameState.class, "bonusCount", 1);
        enter(1);
        still(board);
        swapDown(board, FOUR);
        waitFor("the item panel", () -> (Integer) get(board, "dialogStep") == 5);
        press(FIRE);
        assertEquals(-1, get(board, "dialogStep"));

        // level 2: a clear of a colour whose artifact slot is open
        enter(2);
        still(board);
        swapDown(board, THREE);
        waitFor("the artifact panel", () -> (Integer) get(board, "dialogStep") == 6);
        press(FIRE);
        assertEquals(-1, get(board, "dialogStep"));
    }

    @Test
    public void pauseMenuContinuesRestartsAndReturnsAfterAsking() {
        StageScreen stage = stage(3);
        GameScreen game = boot();
        press(RIGHT_SOFT);
        assertTrue(state().getPaused());
        press(FIRE);
        assertFalse(state().getPaused());

        // restart asks; right soft cancels, left soft restarts the level
        press(RIGHT_SOFT);
        press(DOWN);
        press(FIRE);
        assertTrue(screenText().contains("确定重新游戏？"));
        press(RIGHT_SOFT);
        assertEquals(0, get(stage, BaseScreen.class, "mode"));
        press(FIRE);
        press(LEFT_SOFT);
        assertFalse(state().getPaused());
        waitFor("the level-start dialog", () -> BaseScreen.dialogVisible);
        press(FIRE);

        // sound and help open GameScreen's pages and come back to the stage
        press(RIGHT_SOFT);
        press(DOWN, 3);
        press(FIRE);
        assertTrue(screen() == game);
        assertEquals(7, page(game));
        press(RIGHT_SOFT);
        assertTrue(screen() == stage);
        press(DOWN);
        press(FIRE);
        assertEquals(4, page(game));
        press(RIGHT_SOFT);
        assertTrue(screen() == stage);

        // main menu asks too
        press(UP, 2);
        press(FIRE);
        assertTrue(screenText().contains("确定返回主菜单？"));
        press(LEFT_SOFT);
        assertTrue(screen() == game);
        assertEquals(3, page(game));
    }
}
