/*
 * Runs one level of an 8-by-8 tile-swapping board. It holds the grid of GridCell tiles and turns
 * key, pointer and tap input into a cursor, a selection and a swap. The board is then resolved by
 * a state machine kept in mode. setMode stores the new mode, zeroes modeTicks and calls update at
 * once, so one update can pass through several modes: 0 waits for input, 1 lets a swap settle, 2
 * finds lines and queues clear effects, 3 removes flagged tiles and scores them, 4 drops and
 * refills, 5 looks for a move or reshuffles, and 7 runs a pending item. Queued effects are int[]
 * entries that paint advances through drawAnimations, and finished effects call setMode, so
 * resolution only moves as fast as frames are painted. Tutorial panels from GameState.ruleTexts
 * pause both update and the effects while open, and advancePhase builds the board in steps of ten,
 * its phase 10 allocating the cells every other method reads.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen {
    /**
     * Side length of the square board; several loops and bounds checks below use the literal 8
     * instead, so both must change together.
     */
    static final int GRID_SIZE = 8;
    /**
     * Cursor position on the board, moved with wrap-around by onKey and set directly by onPointer;
     * phase 10 of advancePhase centres it at row 4, column 4.
     */
    private int cursorRow = 0;
    private int cursorCol = 0;
    /**
     * Board contents indexed [row][col]; null marks an empty slot between removal in mode 3 and
     * the refill in dropCells. Phase 10 allocates it as a Tile[8][8], so at run time every element
     * stored here must be a Tile or Java raises ArrayStoreException.
     */
    private GridCell[][] cells = null;
    /**
     * Tutorial panel state: -1 when none is shown, otherwise one more than the index of the
     * ruleTexts entry on screen, because showPanel increments it after laying the text out. While
     * it is above zero, update and drawAnimations do nothing.
     */
    private int dialogStep = -1;
    /**
     * Set once a one-time tutorial panel has been shown so it does not repeat; startLevel clears
     * it in every branch except the level-0 tutorial start.
     */
    private boolean hintShown = false;
    /**
     * Item slot state: index 0 holds the slot value last returned by GameState.checkSlot for a
     * player match (-1 for none), index 1 becomes 1 when two player matches in a row hit the same
     * slot, which makes mode 5 switch to mode 7 and run the item. Mode 7 subtracts 8 from index 0
     * to get the item number.
     */
    private int[] pendingAction = new int[2];
    /**
     * Screen size read once from GameConfig when the board is constructed.
     */
    private int screenWidth = GameConfig.getInstance().getWidth();
    private int screenHeight = GameConfig.getInstance().getHeight();
    /**
     * Cell chosen first for a swap, or -1 for none; flag value 1 on that tile marks it as
     * selected.
     */
    private int selectedRow = -1;
    private int selectedCol = -1;
    /**
     * Number of kind-7 tiles placed on the board and not yet collected; getTurnPhase uses it to
     * decide whether a new one may spawn.
     */
    private int codeStoneCount = 0;
    /**
     * Counts painted frames of the phase-3 banner from 0 up to 20; dropCells resets it to 0 when a
     * kind-7 tile is collected, and 20 means the banner has finished.
     */
    private int turnCounter = 0;
    /**
     * Frame index of the scrolling overlay started when charge fills; -1 means the overlay is off.
     */
    private int scrollY = -1;
    /**
     * Number of charge-triggered type-10 effects still running; while it is positive, drops caused
     * by them do not count toward comboCount.
     */
    private int animCount = 0;
    /**
     * Shared ClockTicker singleton; its countdown and frozen-tick values drive the hint delay, the
     * item-2 effect and the freeze.
     */
    private ClockTicker timer = ClockTicker.getInstance();
    /**
     * Queue of running effects as int[] entries; canInput refuses input while it is non-empty.
     */
    private Vector animations = null;
    /**
     * Row, column and variant of the cell where a player match of four or more cells was made;
     * mode 3 puts a random item there and then clears this field.
     */
    private int[] pendingItem = null;
    /**
     * Frame counter of the effect started by item 2, stepping from 0 to 90 by 3; -1 means off.
     */
    private int highlightTimer = -1;
    /**
     * Loading step counter for advancePhase, always a multiple of ten.
     */
    private int phase = 0;
    /**
     * Suggested move from findMatch: row, column, direction (0 tap a special cell, 1 swap with the
     * cell to the right, 2 swap with the cell above) and the countdown value when it was found. A
     * fresh all-zero array hides the hint as long as the countdown is not negative, because paint
     * shows it only once hint[3] minus the countdown exceeds 15.
     */
    private int[] hint = new int[4];
    /**
     * Number of cascading drops since the board last sat in mode 0; drawn as a combo count when
     * above one.
     */
    private int comboCount = 0;
    /**
     * Pager that lays out and draws the tutorial text, created on first use by showPanel.
     */
    private TextPager panel = null;
    /**
     * Owning screen, asked to rebuild its touch regions whenever a panel opens.
     */
    private StageScreen callback;
    /**
     * Horizontal offset of the scrolling /guanshu.png banner, advanced 30 per paint and wrapped
     * after 2400.
     */
    private int bannerScroll = 0;
    /**
     * Frame counter for the hint arrows, wrapped past 100; frame / 2 % 2 toggles a one-pixel
     * wobble every two paints.
     */
    private int frame = 0;
    /**
     * Board state machine value; update describes what each mode does.
     */
    private byte mode = 0;
    /**
     * Ticks spent in the current mode; setMode zeroes it, and modes 1, 3, 4 and 7 use it as a
     * timer.
     */
    private int modeTicks = 0;


    /**
     * Starts with an empty effect queue of initial capacity five and phase 0; cells stays null
     * until advancePhase reaches phase 10.
     */
    public BoardScreen(StageScreen callback) {
        this.animations = new Vector<>(5);
        this.phase = 0;
        this.callback = callback;
    }

    /**
     * Queues an effect entry; collectLine uses it for line clears.
     */
    private void addAnimation(int[] anim) {
        this.animations.addElement(anim);
    }

    /**
     * Draws the whole board screen and also advances timed state: it steps the queued effects, the
     * banner counters, the phase-3 turn counter, the item-2 effect and the frozen-state check, so
     * these run once per paint rather than once per update.
     */
    public final void paint(Graphics graphics) {
        GridCell cell = null;
        for (int row = 0; row < GRID_SIZE; ++row) {
            for (int col = 0; col < GRID_SIZE; ++col) {
                // Empty slots, tiles removed and not yet refilled, are skipped.
                if ((cell = this.cells[row][col]) == null) {
                    continue;
                }
                // The cursor highlight passed to the tile is only used while the board accepts
                // input.
                if (this.mode == 0) {
                    cell.draw(graphics, row, col, row == this.cursorRow && col == this.cursorCol);
                    continue;
                }
                cell.draw(graphics, row, col, false);
            }
        }
        // hint[3] holds the countdown when findMatch ran; the arrow appears once the countdown has
        // fallen more than 15 below it. For example, a hint found at 120 first shows when the
        // countdown reads 104.
        if (this.hint[3] - this.timer.getCountdown() > 15) {
            Image image = ResourceLoader.loadImage("/fzts.png");
            // The image is cut into four frames; direction 0 marks the cell itself, 1 draws two
            // frames at the cell's right edge wobbling in opposite directions, and 2 draws two
            // frames at its top edge.
            switch (this.hint[2]) {
                case 0: {
                    GraphicsUtil.drawRegion(graphics, image, 0, 0, image.getWidth() / 4, image.getHeight(), 0, GridCell.cellToX(this.hint[1]), GridCell.cellToY(this.hint[0]) + this.frame / 2 % 2, 33);
                    break;
                }
                case 1: {
                    GraphicsUtil.drawRegion(graphics, image, image.getWidth() / 4 << 1, 0, image.getWidth() / 4, image.getHeight(), 0, GridCell.cellToX(this.hint[1]) + GameState.tileWidth / 2 - this.frame / 2 % 2, GridCell.cellToY(this.hint[0]), 10);
                    GraphicsUtil.drawRegion(graphics, image, image.getWidth() / 4 * 3, 0, image.getWidth() / 4, image.getHeight(), 0, GridCell.cellToX(this.hint[1]) + GameState.tileWidth / 2 + this.frame / 2 % 2, GridCell.cellToY(this.hint[0]), 6);
                    break;
                }
                case 2: {
                    GraphicsUtil.drawRegion(graphics, image, 0, 0, image.getWidth() / 4, image.getHeight(), 0, GridCell.cellToX(this.hint[1]), GridCell.cellToY(this.hint[0]) - GameState.tileHeight / 2 - this.frame / 2 % 2, 33);
                    GraphicsUtil.drawRegion(graphics, image, image.getWidth() / 4, 0, image.getWidth() / 4, image.getHeight(), 0, GridCell.cellToX(this.hint[1]), GridCell.cellToY(this.hint[0]) - GameState.tileHeight / 2 + this.frame / 2 % 2, 17);
                    break;
                }
            }
            // frame only advances while a hint arrow is drawn.
            if (++this.frame > 100) {
                this.frame = 0;
            }
        }
        // The banner is drawn while bannerScroll is below 480, at x = 240 - bannerScroll, so it
        // crosses from 240 to -210 in 16 paints and then stays hidden for the rest of the 81-paint
        // cycle.
        if (this.bannerScroll < 480) {
            GraphicsUtil.drawImageAt(graphics, ResourceLoader.loadImage("/guanshu.png"), 480 - (240 + this.bannerScroll), 0, 0);
        }
        this.bannerScroll += 30;
        if (this.bannerScroll > 2400) {
            this.bannerScroll = 0;
        }
        // GameState mode 1 shows the stage number and an energy bar instead of the move icons,
        // slots and countdown.
        if (GameState.getInstance().getMode() == 1) {
            Image	energyBar;
            int width;
            int n8;
            int height;
            Graphics gfx = graphics;
        	int level = GameState.getInstance().getStagesCleared() + 1;
        	
            // Digit strip with ten glyphs side by side; width is one glyph.
            int n7 = (width = (energyBar = ResourceLoader.loadImage("/numh.png")).getWidth() / 10);
            int elementHeight = height = energyBar.getHeight();
            // Start x for a centred number: half the screen plus half the digit run. With a
            // 240-pixel screen, level 12 and 10-pixel glyphs this gives 130, so the 2 is drawn at
            // 130 and the 1 at 120 as the loop moves left.
            n8 = (this.screenWidth >> 1) + new StringBuffer(String.valueOf(level)).toString().length() * n7 / 2;
            
            int value = level;
            
            // Peels off the lowest digit each pass; level is at least 1, so at least one digit is
            // drawn.
            while (value > 0) {
            	GraphicsUtil.drawRegion(gfx, energyBar, width * (value % 10), 0, width, elementHeight, 0, n8, 5, 0);
            	value /= 10;
                n8 -= width;
            }
            
            energyBar = ResourceLoader.loadImage("/jdt.png");
            // Bar height is energy scaled to stageBonus and capped at the full image; energy 50,
            // bonus 200 and an 80-pixel image give 20 pixels, cut from the bottom of the image. A
            // negative result is drawn as 1 pixel.
            if ((height = GameState.getInstance().getEnergy() * energyBar.getHeight() / GameState.getInstance().getStageBonus()) > energyBar.getHeight()) {
                height = energyBar.getHeight();
            } else if (height < 0) {
                height = 1;
            }
            GraphicsUtil.drawRegion(gfx, energyBar, 0, energyBar.getHeight() - height, energyBar.getWidth(), height, 0, 268, 206, 36);
            MenuRenderer.drawNumber(gfx, GameState.getInstance().getTotalScore(), 40, 20, true);
        } else {
            MenuRenderer.drawNumber(graphics, GameState.getInstance().getTotalScore(), 40, 20, true);
            BoardScreen.drawWaveIcons(graphics);
            GameState.drawCountdown(graphics);
            this.drawSlots(graphics);
            int turnPhase;
            // Phase 3 is the 20-frame banner after a kind-7 tile is collected; images show only on
            // frames 4 to 14, alternating halves of /wz2.png on odd and even frames while /w1.png
            // rises 20 pixels per frame.
            if ((turnPhase = this.getTurnPhase()) == 3) {
                if (this.turnCounter >= 4 && this.turnCounter < 15) {
                    Image image;
                    GraphicsUtil.drawRegion(graphics, image = ResourceLoader.loadImage("/wz2.png"), (image.getWidth() >> 1) * (this.turnCounter % 2), 0, image.getWidth() >> 1, image.getHeight(), 0, this.screenWidth >> 1, 0, 17);
                    GraphicsUtil.drawImageAt(graphics, ResourceLoader.loadImage("/w1.png"), this.screenWidth >> 1, this.screenHeight - 20 * this.turnCounter, 3);
                }
                ++this.turnCounter;
                // When the banner ends on level 0 with exactly one spare move, the next tutorial
                // panel opens.
                if (this.turnCounter == 20) {
                    if (GameState.getInstance().getLevel() == 0 && GameState.getInstance().getSpareMoves() == 1) {
                        this.dialogStep = 1;
                        this.showPanel();
                    }
                }
            }
            this.drawHighlight(graphics);
            // While frozen by item 3, an overlay and a blinking prompt are drawn; the prompt text
            // depends on whether the canvas reports pointer events.
            if (this.timer.getFrozenTicks() != -1) {
                GraphicsUtil.drawImageAt(graphics, ResourceLoader.loadImage("/bdbg.png"), 0, 0, 0);
                // The freeze is ended here when the timer's frozen tick count equals 20.
                if (this.timer.getFrozenTicks() == 20) {
                    this.cancelSelection();
                }
                graphics.setColor(255);
                graphics.setFont(Fonts.boldFont);
                // A random test skips the prompt on some frames, which makes it blink.
                if (RandomUtil.randomInt(0, 5) > 1) {
                    if (!GameMidlet.getGameCanvas().hasPointerEvents()) {
                        graphics.drawString("\u89e3\u51bb\uff08#\uff09", this.screenWidth >> 1, 5, 33);
                    } else {
                        graphics.drawString("\u70b9\u51fb\u8fd9\u91cc\u89e3\u51bb", this.screenWidth >> 1, 5, 33);
                    }
                }
            }
        }
        // Focus frame around the cursor cell, drawn from a different image while frozen.
        if (this.mode == 0) {
            Image image = null;
            if (this.timer.getFrozenTicks() != -1) {
                image = ResourceLoader.loadImage("/fouce1.png");
            } else {
                image = ResourceLoader.loadImage("/fouce.png");
            }
            GraphicsUtil.drawImageAt(graphics, image, GridCell.cellToX(this.cursorCol), GridCell.cellToY(this.cursorRow), 3);
        }
        this.drawLamps(graphics);
        // The overlay started by full charge moves down 30 pixels per paint, is hidden unless
        // dialogStep is below zero, and switches off once it passes the screen height plus 300.
        if (this.dialogStep < 0 && this.scrollY >= 0) {
            GraphicsUtil.drawImageAt(graphics, ResourceLoader.loadImage("/longt.png"), this.screenWidth >> 1, 30 * this.scrollY, 17);
            GraphicsUtil.drawImageAt(graphics, ResourceLoader.loadImage("/longw.png"), this.screenWidth >> 1, 30 * this.scrollY - 47, 17);
            if (++this.scrollY * 30 > this.screenHeight + 300) {
                this.scrollY = -1;
            }
        }
        // Effects are drawn and advanced before the popup, so an open panel covers them.
        this.drawAnimations(graphics);
        this.drawPopup(graphics);
        // Combo display for 2 to 99 combos; it blinks through a random test and shows comboCount *
        // 88, matching the 88 points mode 4 adds for each combo after the first.
        if (this.comboCount > 1 && this.comboCount <= 99 && RandomUtil.randomInt(0, 5) > 1) {
            int y = this.screenHeight / 3;
            int x = (this.screenWidth >> 1) + 10;
            GraphicsUtil.drawImageAt(graphics, ResourceLoader.loadImage("/commbg.png"), x + 15, y + 5, 3);
            GraphicsUtil.drawImageAt(graphics, ResourceLoader.loadImage("/combo_str.png"), x + 2, y, 20);
            Image image = ResourceLoader.loadImage("/combo_num.png");
            // Two-digit counts draw the units digit at x and the tens digit one glyph to its left.
            if (this.comboCount > 9) {
                GraphicsUtil.drawRegion(graphics, image, this.comboCount % 10 * (image.getWidth() / 10), 0, image.getWidth() / 10, image.getHeight(), 0, x, y, 24);
                GraphicsUtil.drawRegion(graphics, image, this.comboCount / 10 * (image.getWidth() / 10), 0, image.getWidth() / 10, image.getHeight(), 0, x - image.getWidth() / 10, y, 24);
            } else {
                GraphicsUtil.drawRegion(graphics, image, this.comboCount * (image.getWidth() / 10), 0, image.getWidth() / 10, image.getHeight(), 0, x, y, 24);
            }
            MenuRenderer.drawNumber(graphics, this.comboCount * 88, x, y - 5, false);
        }
    }

    /**
     * Ends the item-3 freeze: clears the selection flag and selection, then enters mode 2 with no
     * selection, which scans the whole board for lines made while swaps went unresolved.
     */
    private void cancelSelection() {
        this.timer.setFrozenTicks(-1);
        if (this.selectedRow != -1) {
            this.getCell(this.selectedRow, this.selectedCol).setFlags((byte) 0);
        }
        this.selectedRow = -1;
        this.selectedCol = -1;
        this.setMode((byte) 2);
    }

    /**
     * Opens the tutorial panel for ruleTexts[dialogStep] in a box from x 15 to screenWidth - 15,
     * then increments dialogStep so it names the next text; the game stays suspended until onTap
     * closes the panel.
     */
    private void showPanel() {
        if (this.panel == null) {
            this.panel = new TextPager();
        }
        this.panel.layout(GameState.getInstance().ruleTexts[this.dialogStep], Fonts.plainFont, 15, 0, this.screenWidth - 30, 120, 0);
        ++this.dialogStep;
        this.panel.startAnimating((byte) 2);
        this.panel.setColor(11535107);
        GameState.getInstance().setSuspended(true);
        this.callback.updateTouchRegions();
    }

    /**
     * Runs the item-2 effect: on each paint it adds 3 to the countdown and moves three strips
     * across a band between x 35 and 200. It lasts 31 paints (timer values 0 to 90), adding 93 in
     * total.
     */
    private void drawHighlight(Graphics graphics) {
        if (this.highlightTimer == -1) {
            return;
        }
        this.timer.setCountdown(this.timer.getCountdown() + 3);
        if (this.highlightTimer == 90) {
            this.highlightTimer = -1;
        } else {
            this.highlightTimer += 3;
        }
        Image image = ResourceLoader.loadImage("/hx.png");
        // The leading x grows 4 pixels per timer step and each strip sits 25 pixels left of the
        // one before; with the timer at 30, x is 155 and the strips land at 130, 105 and 80.
        int x = 35 + (this.highlightTimer << 2);
        int i = 0;
        while (i < 3) {
            // Strips outside 35 < x < 200 are skipped, and the y position cycles through 19, 20
            // and 21.
            if ((x -= 25) > 35 && x < 200) {
                GraphicsUtil.drawRegion(graphics, image, (2 - i) * (image.getWidth() / 3), 0, image.getWidth() / 3, image.getHeight(), 0, x, 19 + (i + this.highlightTimer / 3) % 3, 0);
            }
            ++i;
        }
    }

    /**
     * Classifies the kind-7 tile cycle outside GameState mode 1: 3 while the banner counter is
     * below 20, 2 when it has finished and no kind-7 tile is on the board (dropCells then spawns
     * one), 1 while a kind-7 tile is on the board (dropCells then collects it from the bottom
     * row), else 0.
     */
    private int getTurnPhase() {
        if (GameState.getInstance().getMode() == 1) {
            return 0;
        }
        if (this.turnCounter == 20 && this.codeStoneCount == 0) {
            return 2;
        } else if (this.turnCounter < 20) {
            return 3;
        } else if (this.codeStoneCount > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Draws ten move icons 13 pixels apart from x 97, the first getSpareMoves() of them filled.
     */
    private static void drawWaveIcons(Graphics graphics) {
        if (GameState.getInstance().getMode() == 1) {
            return;
        }
        int x = 97;
        int i = 0;
        while (i < 10) {
            Image image;
            if (i < GameState.getInstance().getSpareMoves()) {
                image = ResourceLoader.loadImage("/w1.png");
            } else {
                image = ResourceLoader.loadImage("/w0.png");
            }
            GraphicsUtil.drawImageAt(graphics, image, x, 2, 0);
            x += 13;
            ++i;
        }
    }

    /**
     * Draws one lamp pair per charge point, mirrored from both screen edges and stepping 14 pixels
     * inward; the centre lamp appears once the eighth lamp is drawn and also flickers while the
     * charge overlay scrolls.
     */
    private void drawLamps(Graphics g) {
        int x = 48;
        Image cellImage = ResourceLoader.loadImage("/deng0.png");
        int i = 0;
        while ( i < GameState.getInstance().getCharge() ) {
            GraphicsUtil.drawImageAt(g, cellImage, x, 24, 0);
            GraphicsUtil.drawImageAt(g, cellImage, this.screenWidth - x - cellImage.getWidth(), 24, 0);
            x += 14;
            if (i == 7) {
                GraphicsUtil.drawImageAt(g, ResourceLoader.loadImage("/deng1.png"), this.screenWidth >> 1, 21, 17);
            }
            ++i;
        }
        if (this.scrollY >= 0 && RandomUtil.randomInt(0, 5) > 0) {
            GraphicsUtil.drawImageAt(g, ResourceLoader.loadImage("/deng1.png"), this.screenWidth >> 1, 21, 17);
        }
    }

    // Each animation entry: index 5 holds the effect type, index 4 the frame counter.
    private void drawAnimations(Graphics graphics) {
    	
        // Effects are frozen while a tutorial panel is shown.
        if (this.dialogStep > 0) {
            return;
        }
        
        if (this.animations != null && this.animations.size() > 0) {
            int index = 0;
            int[] anim = null;
            // Iterates over a clone because finished entries are removed from the live vector
            // inside the loop; index tracks each entry's position in the live vector and is
            // decremented on every removal. Entries added during the loop, by activateCell through
            // clearCell, are first reached on the next paint.
            Enumeration enumeration = ((Vector) this.animations.clone()).elements();
            
            while (enumeration.hasMoreElements()) {
                ++index;
                anim = (int[]) enumeration.nextElement();
                int col = 0;
                
                // Types come from the code that queues each entry: 0 from collectLine and
                // activateCell row or column clears, 1 from activateCell and item 1, 5 and 6 from
                // activateCell, 10 from the charge effect in update, and 11 to 14 from the items
                // in mode 7.
                switch (anim[5]) {
                    case 0: {
                        // A line entry draws on frames 0 and 1 and clears its cells on frame 2.
                        // Entries 0 and 1 are one end and 2 and 3 the other, with entry 0 not
                        // above entry 2 and entry 1 not left of entry 3; a vertical line keeps the
                        // column fixed, a horizontal one the row.
                        if (anim[4] == 2) {
                        	if (anim[0] != anim[2]) {
                                int n4 = anim[0];
                                while (n4 <= anim[2]) {
                                    this.clearCell(n4, anim[1]);
                                    ++n4;
                                }
                            } else if (anim[1] != anim[3]) {
                                int col2 = anim[1];
                                while (col2 <= anim[3]) {
                                    this.clearCell(anim[0], col2);
                                    ++col2;
                                }
                            }
                            // Finishing an effect enters mode 3, which after three ticks removes
                            // every flagged tile; cells only flagged here stay drawn until then.
                            this.animations.removeElementAt(--index);
                            this.setMode((byte) 3);
                            break;
                        }
                        
                        // Frames alternate between the two halves of the strip on even and odd
                        // frame counts.
                        if (anim[0] != anim[2]) {
                            Image ehi1;
                            
                            for (ehi1 = ResourceLoader.loadImage("/sd1.png"), col = anim[0]; col != anim[2]; ++col) {
                            	GraphicsUtil.drawRegion(graphics, ehi1, ehi1.getWidth() / 2 * (anim[4] % 2), 0, ehi1.getWidth() / 2, ehi1.getHeight(), 0, GridCell.cellToX(anim[1]), GridCell.cellToY(col), 17);
                            }
                            anim[4] += 1;
                            break;
                        }
                        
                        if (anim[1] != anim[3]) {
                            Image ehi2;
                            
                            for (ehi2 = ResourceLoader.loadImage("/sd2.png"), col = anim[1]; col != anim[3]; ++col) {
                            	GraphicsUtil.drawRegion(graphics, ehi2, ehi2.getWidth() / 2 * (anim[4] % 2), 0, ehi2.getWidth() / 2, ehi2.getHeight(), 0, GridCell.cellToX(col), GridCell.cellToY(anim[0]), 6);
                            }
                            anim[4] += 1;
                        }
                        break;
                    }
                    // Blast entry: frames 0 to 2 draw thirds of /baoz.png and frame 3 clears
                    // around the cell. getNeighbors returns row, column pairs walked here in steps
                    // of two; pair 4 is only flagged for removal, without clearCell, and only when
                    // it is an unflagged plain tile.
                    case 1: {
                        if (anim[4] == 3) {
                            int[] neighbors = GameState.getNeighbors(anim[0], anim[1]);
                            
                            for (col = 0; col < neighbors.length; col += 2) {
                                int n2 = col / 2;
                                if (n2 == 4) {
                                    if (this.getCell(neighbors[col], neighbors[col + 1]) == null) {
                                        continue;
                                    }
                                    if (this.getCell(neighbors[col], neighbors[col + 1]).getKind() != 0) {
                                        continue;
                                    }
                                    if (this.getCell(neighbors[col], neighbors[col + 1]).getFlags() != 0) {
                                        continue;
                                    }
                                    this.getCell(neighbors[col], neighbors[col + 1]).setFlags((byte) 2);
                                    continue;
                                } else {
                                    // Other pairs that fall off the board are skipped, and
                                    // clearCell may start further effects when it reaches a
                                    // special tile.
                                    if (neighbors[col] < 0 || neighbors[col] >= 8 || neighbors[col + 1] < 0 || neighbors[col + 1] >= 8) {
                                        continue;
                                    }
                                    if (this.getCell(neighbors[col], neighbors[col + 1]) != null) {
                                        this.clearCell(neighbors[col], neighbors[col + 1]);
                                    }
                                }
                            }
                            
                            this.animations.removeElementAt(--index);
                            this.setMode((byte) 3);
                            break;
                        }
                        
                        Image bzi = ResourceLoader.loadImage("/baoz.png");
                        GraphicsUtil.drawRegion(graphics, bzi, anim[4] * (bzi.getWidth() / 3), 0, bzi.getWidth() / 3, bzi.getHeight(), 0, GridCell.cellToX(anim[1]), GridCell.cellToY(anim[0]), 3);
                        anim[4] += 1;
                        break;
                    }
                    // Colour-clear entry: for three frames the fire strip is drawn over every tile
                    // whose variant equals entry 0 plus 8, and frame 3 clears those tiles.
                    // activateCell stores a random colour index in entry 0.
                    case 5: {
                        if (anim[4] == 3) {
                            int row2 = 0;
                            
                            while (row2 < 8) {
                                col = 0;
                                while (col < 8) {
                                    if (this.cells[row2][col] != null && this.cells[row2][col].variant == anim[0] + 8) {
                                        this.clearCell(row2, col);
                                    }
                                    ++col;
                                }
                                ++row2;
                            }
                            
                            this.animations.removeElementAt(--index);
                            this.setMode((byte) 3);
                            break;
                        }
                        
                        Image fire = ResourceLoader.loadImage("/fire.png");
                        int row3 = 0;
                        
                        while (row3 < 8) {
                            col = 0;
                            while (col < 8) {
                                if (this.cells[row3][col] != null && this.cells[row3][col].variant == anim[0] + 8) {
                                	GraphicsUtil.drawRegion(graphics, fire, fire.getWidth() / 3 * (anim[4] % 3), 0, fire.getWidth() / 3, fire.getHeight(), 0, GridCell.cellToX(col), GridCell.cellToY(row3), 3);
                                }
                                ++col;
                            }
                            ++row3;
                        }
                        
                        anim[4] += 1;
                        break;
                    }
                    // Transform entry: the ten cell indices sit in entries 0 to 3 and 6 to 11,
                    // because 4 and 5 hold the frame and type; each index is row * 8 + col, so 13
                    // is row 1, column 5. Frame 3 sets every one of those tiles' variant to entry
                    // 12.
                    case 6: {
                        if (anim[4] == 3) {
                            int i4 = 0;
                            while (i4 < 10) {
                                int row4;
                                int col4;
                                // Counters from 4 up are shifted by two to skip the frame and type
                                // entries, so i4 = 9 reads entry 11.
                                if (i4 >= 4) {
                                    row4 = anim[i4 + 2] / 8;
                                    col4 = anim[i4 + 2] % 8;
                                } else {
                                    row4 = anim[i4] / 8;
                                    col4 = anim[i4] % 8;
                                }
                                if (this.getCell(row4, col4) != null) {
                                    this.getCell(row4, col4).variant = (byte) anim[12];
                                }
                                ++i4;
                            }
                            this.animations.removeElementAt(--index);
                            this.setMode((byte) 3);
                            break;
                        }
                        Image humu = ResourceLoader.loadImage("/fz.png");
                        int i5 = 0;
                        while (i5 < 10) {
                            int row5;
                            int col5;
                            if (i5 >= 4) {
                                row5 = anim[i5 + 2] / 8;
                                col5 = anim[i5 + 2] % 8;
                            } else {
                                row5 = anim[i5] / 8;
                                col5 = anim[i5] % 8;
                            }
                            GraphicsUtil.drawRegion(graphics, humu, humu.getWidth() / 3 * (anim[4] % 3), 0, humu.getWidth() / 3, humu.getHeight(), 0, GridCell.cellToX(col5), GridCell.cellToY(row5), 3);
                            ++i5;
                        }
                        anim[4] += 1;
                        break;
                    }
                    // Charge entry: entry 3 is a start delay counted down once per paint, and
                    // entries 0 and 1 are cell indices or -1 for none. After the delay, frames 0
                    // to 3 draw fire and frame 4 clears both cells and lowers animCount.
                    case 10: {
                        if (anim[3] != 0) {
                            --anim[3];
                            break;
                        }
                        if (anim[4] > 3) {
                            int i6 = 0;
                            while (i6 < 2) {
                                if (anim[i6] != -1) {
                                    this.clearCell(anim[i6] / 8, anim[i6] % 8);
                                }
                                ++i6;
                            }
                            this.animations.removeElementAt(--index);
                            --this.animCount;
                            this.setMode((byte) 3);
                            break;
                        }
                        Image sizi = ResourceLoader.loadImage("/fire.png");
                        int i7 = 0;
                        while (i7 < 2) {
                            if (anim[i7] != -1) {
                                int row6 = anim[i7] / 8;
                                int col6 = anim[i7] % 8;
                                if (this.getCell(row6, col6) != null) {
                                    GraphicsUtil.drawRegion(graphics, sizi, sizi.getWidth() / 3 * (anim[4] % 3), 0, sizi.getWidth() / 3, sizi.getHeight(), 0, GridCell.cellToX(col6), GridCell.cellToY(row6), 3);
                                }
                            }
                            ++i7;
                        }
                        anim[4] += 1;
                        break;
                    }
                    // Item-0 entry: frames 0 to 3 draw over both chosen cells, then frame 4 puts a
                    // random item into each slot, replacing whatever was there, and goes straight
                    // to mode 4 instead of mode 3.
                    case 11: {
                        if (anim[4] > 3) {
                            int i8 = 0;
                            while (i8 < 2) {
                                int row7 = anim[i8] / 8;
                                int col7 = anim[i8] % 8;
                                this.cells[row7][col7] = GameState.getInstance().pickRandomItem();
                                ++i8;
                            }
                            this.animations.removeElementAt(--index);
                            this.setMode((byte) 4);
                            break;
                        }
                        Image humu = ResourceLoader.loadImage("/fz.png");
                        int i9 = 0;
                        while (i9 < 2) {
                            int row8 = anim[i9] / 8;
                            int col8 = anim[i9] % 8;
                            GraphicsUtil.drawRegion(graphics, humu, humu.getWidth() / 3 * (anim[4] % 3), 0, humu.getWidth() / 3, humu.getHeight(), 0, GridCell.cellToX(col8), GridCell.cellToY(row8), 3);
                            ++i9;
                        }
                        anim[4] += 1;
                        break;
                    }
                    // Item-4 entry: frames 0 to 5 draw alternating halves of /shanzi.png at the
                    // target, and frame 6 clears up to three cells directly below it in the same
                    // column, stopping at the board edge and leaving kind-8 tiles alone.
                    case 12: {
                        if (anim[4] > 5) {
                            int i10 = 1;
                            while (i10 <= 3) {
                                int row9;
                                if ((row9 = anim[0] + i10) < 8) {
                                    int col9 = anim[1];
                                    if (this.getCell(row9, col9) != null && this.getCell(row9, col9).kind != 8) {
                                        this.clearCell(row9, col9);
                                    }
                                }
                                ++i10;
                            }
                            this.animations.removeElementAt(--index);
                            this.setMode((byte) 3);
                            break;
                        }
                        Image img = ResourceLoader.loadImage("/shanzi.png");
                        int shx = anim[0];
                        int ccol = anim[1];
                        GraphicsUtil.drawRegion(graphics, img, img.getWidth() / 2 * (anim[4] % 2), 0, img.getWidth() / 2, img.getHeight(), 0, GridCell.cellToX(ccol), GridCell.cellToY(shx), 33);
                        anim[4] += 1;
                        break;
                    }
                    // Item-5 entry: after six frames the target gets flag 4 if it is an unflagged
                    // kind-8 tile, otherwise flag 2, which mode 3 treats as removal; a kind-8 tile
                    // therefore goes on the second hit, the first only setting flag 4.
                    case 13: {
                        if (anim[4] > 5) {
                            int row11 = anim[0];
                            int col11 = anim[1];
                            if (this.getCell(row11, col11).kind == 8 && this.getCell(row11, col11).getFlags() == 0) {
                                this.getCell(row11, col11).setFlags((byte) 4);
                            } else {
                                this.getCell(row11, col11).setFlags((byte) 2);
                            }
                            this.animations.removeElementAt(--index);
                            this.setMode((byte) 3);
                            break;
                        }
                        Image pishu = ResourceLoader.loadImage("/pis.png");
                        int row12 = anim[0];
                        int col12 = anim[1];
                        GraphicsUtil.drawRegion(graphics, pishu, pishu.getWidth() / 2 * (anim[4] % 2), 0, pishu.getWidth() / 2, pishu.getHeight(), 0, GridCell.cellToX(col12), GridCell.cellToY(row12), 33);
                        anim[4] += 1;
                        break;
                    }
                    // Item-6 entry: after four frames the row-0 target becomes a new kind-7 tile,
                    // counted in codeStoneCount so getTurnPhase can report phase 1 until it is
                    // collected.
                    case 14: {
                        if (anim[4] > 3) {
                            this.cells[anim[0]][anim[1]] = Tile.create(7, -1);
                            ++this.codeStoneCount;
                            this.animations.removeElementAt(--index);
                            this.setMode((byte) 3);
                            break;
                        }
                        Image humu = ResourceLoader.loadImage("/fz.png");
                        int row15 = anim[0];
                        int col15 = anim[1];
                        GraphicsUtil.drawRegion(graphics, humu, humu.getWidth() / 3 * (anim[4] % 2), 0, humu.getWidth() / 3, humu.getHeight(), 0, GridCell.cellToX(col15), GridCell.cellToY(row15), 3);
                        anim[4] += 1;
                        break;
                    }
                }
            }
            return;
        }
        // With the queue empty no charge effects remain, so their counter is reset.
        this.animCount = 0;
    }

    /**
     * Marks one cell for removal by mode 3, skipping empty cells and cells already flagged 2 or 3.
     * Kind-7 and kind-8 tiles are left alone; a kind-1 tile of variant 7 is only flagged, while
     * any other kind-1 tile is triggered through activateCell, which is how effects chain.
     */
    private void clearCell(int row, int col) {
        if (this.getCell(row, col) != null && this.getCell(row, col).getFlags() != 2 && this.getCell(row, col).getFlags() != 3) {
            if (this.getCell(row, col).kind == 1) {
                if (this.getCell(row, col).variant == 7) {
                    this.getCell(row, col).setFlags((byte) 2);
                    return;
                }
                this.activateCell(row, col);
            } else {
                if (this.getCell(row, col).kind != 8 && this.getCell(row, col).kind != 7) {
                    this.getCell(row, col).setFlags((byte) 2);
                }
                return;
            }
        }
    }

    /**
     * Draws one row of the seven-row /faq0.png sheet per item slot, at positions read as x, y
     * pairs from GameState.slotPositions, plus a marker beside the slot held in pendingAction[0].
     */
    private void drawSlots(Graphics graphics) {
        Image image = ResourceLoader.loadImage("/faq0.png");
        int i = 0;
        while (i < GameState.getInstance().getItemSlots()) {
            GraphicsUtil.drawRegion(graphics, image, 0, image.getHeight() / 7 * i, image.getWidth(), image.getHeight() / 7, 0, GameState.slotPositions[i << 1], GameState.slotPositions[1 + (i << 1)], 3);
            ++i;
        }
        Image image2 = ResourceLoader.loadImage("/lr.png");
        // pendingAction[0] - 8 is the slot index, so a value of 10 reads slotPositions[4] and [5];
        // the marker sits 15 pixels left of that slot. Values of 0 or below draw no marker.
        if (this.pendingAction[0] > 0) {
            GraphicsUtil.drawRegion(graphics, image2, image2.getWidth() >> 1, 0, image2.getWidth() >> 1, image2.getHeight(), 0, GameState.slotPositions[this.pendingAction[0] - 8 << 1] - 15, GameState.slotPositions[1 + (this.pendingAction[0] - 8 << 1)], 3);
        }
    }

    /**
     * Rewinds the loading sequence so the next advancePhase calls rebuild the board.
     */
    public final void reset() {
        this.phase = 0;
    }

    /**
     * Runs the loading step for the current phase, then moves ten ahead and returns the new phase.
     * Phase 10 must run before the others because it allocates cells; 20 fills it, 30 places level
     * obstacles, 70 checks for a move or reshuffles through mode 5, and 90 resets the HUD state.
     * Any other phase only advances.
     */
    public final int advancePhase() {
        switch (this.phase) {
            // Resets cursor, selection, overlay, pending item, timer and outcome, and starts with
            // an empty grid.
            case 10: {
                this.cursorRow = 4;
                this.cursorCol = 4;
                this.selectedRow = -1;
                this.selectedCol = -1;
                this.scrollY = -1;
                this.pendingItem = null;
                this.timer.restart();
                GameState.getInstance().setOutcome(0);
                this.cells = new Tile[8][8];
                this.animations.removeAllElements();
                break;
            }
            case 20: {
                this.fillBoard();
                break;
            }
            case 30: {
                int[] levelPattern;
                // The pattern is a flat list of row, column pairs; each listed tile is replaced by
                // a kind-8 tile that keeps the old tile's x and y offsets.
                if ((levelPattern = GameState.getInstance().getLevelPattern()) != null) {
                    int index = 0;
                    while (index < levelPattern.length) {
                        int x = this.cells[levelPattern[index]][levelPattern[index + 1]].getX();
                        int y = this.cells[levelPattern[index]][levelPattern[index + 1]].getY();
                        this.cells[levelPattern[index]][levelPattern[index + 1]] = Tile.create(8, -1);
                        this.cells[levelPattern[index]][levelPattern[index + 1]].setX(x);
                        this.cells[levelPattern[index]][levelPattern[index + 1]].setY(y);
                        index += 2;
                    }
                    break;
                }
                break;
            }
            // Entering mode 5 runs update at once, which looks for a possible move and reshuffles
            // with settleBoard if there is none.
            case 70: {
                this.highlightTimer = -1;
                this.setMode((byte) 5);
                break;
            }
            case 90: {
                this.highlightTimer = -1;
                this.timer.setFrozenTicks(-1);
                this.pendingAction[0] = -1;
                this.pendingAction[1] = 0;
                this.codeStoneCount = 0;
                // turnCounter 20 with no kind-7 tiles makes getTurnPhase report 2, so the first
                // refill spawns a kind-7 tile.
                this.turnCounter = 20;
                this.layoutCells(5);
                break;
            }
        }
        this.phase += 10;
        return this.phase;
    }

    /**
     * Gives every tile a starting offset derived from its row and column relative to cell (0, 0);
     * all 64 cells must be non-null.
     */
    private void layoutCells(int n) {
        int row = 0;
        while (row < 8) {
            int col = 0;
            while (col < 8) {
                this.cells[row][col].setX(GridCell.cellToX(0) - GridCell.cellToX(col));
                this.cells[row][col].setY(GridCell.cellToY(0) - GridCell.cellToY(row) * col);
                ++col;
            }
            ++row;
        }
    }

    /**
     * Replaces every cell with a new plain tile of random colour, chosen so that no three equal
     * colours line up. Cells are filled row by row, left to right, so only the two cells above and
     * the two to the left can complete a line.
     */
    private void fillBoard() {
        int col12 = 0;
        byte[][] grid = new byte[8][8];
        int row13 = 0;
        while (row13 < 8) {
            int col13 = 0;
            while (col13 < 8) {
                grid[row13][col13] = (byte) RandomUtil.randomInt(0, GameState.getInstance().getColorCount());
                // Both checks look only at cells already filled. At most two colours are ruled out
                // per cell, so the retry needs at least three possible colours to finish.
                if (row13 - 2 >= 0 || col13 - 2 >= 0) {
                    boolean n10;
                    byte[][] array = grid;
                    int n11 = col13;
                    int n12 = row13;
                    if (row13 - 2 >= 0 && array[n12 - 2][n11] == array[n12 - 1][n11] && array[n12][n11] == array[n12 - 1][n11]) {
                        n10 = false;
                    } else if (col13 - 2 >= 0 && array[n12][n11 - 2] == array[n12][n11] && array[n12][n11] == array[n12][n11 - 1]) {
                        n10 = false;
                    } else {
                        n10 = true;
                    }
                    // Re-roll this cell when it would complete a line of three
                    if (!n10) {
                        --col13;
                    }
                }
                ++col13;
            }
            ++row13;
        }
        // Tiles are created only after the whole colour grid is settled, so a re-roll never leaves
        // a tile behind.
        int row14 = 0;
        while (row14 < 8) {
            col12 = 0;
            while (col12 < 8) {
                this.cells[row14][col12] = Tile.create(0, grid[row14][col12]);
                ++col12;
            }
            ++row14;
        }
    }

    /**
     * Handles a key bitmask. While frozen, bit 0x80000 ends the freeze first; the frozen touch
     * region in addCellTouchRegions registers the same value, 524288. Direction bits move the
     * cursor with wrap-around, so left from column 0 lands on column 7, and any other key returns
     * false. After a move, tryMove swaps the selected cell with the new cursor cell if a cell is
     * selected.
     */
    public final boolean onKey(int n) {
        if (this.timer.getFrozenTicks() != -1 && (n & 0x80000) != 0) {
            this.cancelSelection();
        }
        // No cursor movement while effects run or the board is not in mode 0.
        if (!this.canInput()) {
            return false;
        }
        if ((n & 0x1010) != 0) {
            this.cursorCol = ((this.cursorCol == 0) ? (GRID_SIZE - 1) : (this.cursorCol - 1));
        } else if ((n & 0x2040) != 0) {
            this.cursorCol = this.cursorCol == GRID_SIZE - 1 ? 0 : (this.cursorCol + 1);
        } else if ((n & 0x404) != 0) {
            this.cursorRow = (this.cursorRow == 0 ? (GRID_SIZE - 1) : (this.cursorRow - 1));
        } else {
            if ((n & 0x900) == 0) {
                return false;
            }
            this.cursorRow = (this.cursorRow == (GRID_SIZE - 1) ? 0 : (this.cursorRow + 1));
        }
        this.tryMove();
        return true;
    }

    /**
     * Attempts a swap between the selected cell and the cursor cell, the same step onKey takes
     * after moving the cursor.
     */
    public final void refresh() {
        this.tryMove();
    }

    /**
     * Moves the cursor to cell index n = row * 8 + col, so 27 is row 3, column 3. Returns false
     * only when input is allowed and a cell is already selected; it never swaps by itself.
     */
    public final boolean onPointer(int n) {
        if (!this.canInput()) {
            return true;
        }
        this.cursorRow = n / GRID_SIZE;
        this.cursorCol = n % GRID_SIZE;
        if (this.selectedRow != -1 && this.selectedCol != -1) {
            return false;
        }
        return true;
    }

    /**
     * Input is accepted only in mode 0 with no queued effects.
     */
    private boolean canInput() {
        if (this.mode != 0) {
            return false;
        }
        if (this.animations != null && this.animations.size() > 0) {
            return false;
        }
        return true;
    }

    /**
     * With a cell selected, either performs the swap and enters mode 1, or, when canSwap refuses,
     * drops the selection and stays in mode 0. Both paths clear the selection flags on the two
     * tiles. A successful swap keeps selectedRow and selectedCol, because mode 2 uses them with
     * the cursor to know which two cells moved.
     */
    private void tryMove() {
        if (this.selectedRow != -1) {
            if (this.canSwap(this.cursorRow, this.cursorCol, this.selectedRow, this.selectedCol)) {
                this.getCell(this.selectedRow, this.selectedCol).setFlags((byte) 0);
                this.getCell(this.cursorRow, this.cursorCol).setFlags((byte) 0);
                this.moveCell(this.selectedRow, this.selectedCol, this.cursorRow, this.cursorCol);
                this.setMode((byte) 1);
            } else {
                this.getCell(this.selectedRow, this.selectedCol).setFlags((byte) 0);
                this.getCell(this.cursorRow, this.cursorCol).setFlags((byte) 0);
                this.selectedRow = -1;
                this.selectedCol = -1;
                this.setMode((byte) 0);
            }
        }
    }

    /**
     * Starts the effect of a kind-1 tile from its variant and flags the tile 2 so mode 3 removes
     * it; other kinds are ignored. Variant 1 queues a full-row line, 2 a full-column line, 3 both,
     * 0 a blast around the tile, 4 a colour clear, 5 a transform of ten random plain tiles, and 6
     * four blasts at the board corners. Any kind-1 tile, including variants without a case, clears
     * the selection.
     */
    private void activateCell(int row, int col) {
        GridCell cell;
        if ((cell = this.getCell(row, col)).getKind() == 1) {
            // Clears the selection mark before the effect is queued.
            if (row >= 0 && this.getCell(row, col) != null) {
                this.getCell(row, col).setFlags((byte) 0);
            }
            if (this.getCell(row, col) != null) {
                this.getCell(row, col).setFlags((byte) 0);
            }
            switch (cell.variant) {
                case 0: {
                    int[] array4 = new int[6];
                    int[] array = array4;
                    array[0] = row;
                    array[1] = col;
                    // variant 0 + 1 gives effect type 1, the blast.
                    array[5] = cell.variant + 1;
                    this.animations.addElement(array);
                    this.getCell(row, col).setFlags((byte) 2);
                    break;
                }
                case 1: {
                    int[] array5 = new int[6];
                    int[] array2 = array5;
                    array2[0] = row;
                    array2[2] = row;
                    array2[3] = 7;
                    this.animations.addElement(array2);
                    this.getCell(row, col).setFlags((byte) 2);
                    break;
                }
                case 2: {
                    int[] array6 = new int[6];
                    int[] array3 = array6;
                    array3[1] = col;
                    array3[2] = 7;
                    array3[3] = col;
                    this.animations.addElement(array3);
                    this.getCell(row, col).setFlags((byte) 2);
                    break;
                }
                case 3: {
                    int[] array7 = new int[6];
                    int[] array4 = array7;
                    array4[1] = col;
                    array4[2] = 7;
                    array4[3] = col;
                    this.animations.addElement(array4);
                    int[] array8 = new int[6];
                    int[] array5 = array8;
                    array5[0] = row;
                    array5[2] = row;
                    array5[3] = 7;
                    this.animations.addElement(array5);
                    this.getCell(row, col).setFlags((byte) 2);
                    break;
                }
                case 4: {
                    int[] array9;
                    (array9 = new int[6])[5] = cell.variant + 1;
                    int[] array6 = array9;
                    // Type 5 (variant 4 + 1) clears every tile whose variant is this random colour
                    // plus 8.
                    array6[0] = RandomUtil.randomInt(0, GameState.getInstance().getColorCount());
                    array6[1] = row;
                    array6[2] = col;
                    this.getCell(row, col).setFlags((byte) 2);
                    this.animations.addElement(array6);
                    break;
                }
                case 5: {
                    int n = 0;
                    int[] array10;
                    (array10 = new int[14])[5] = cell.variant + 1;
                    int[] array7 = array10;
                    // Pick ten random plain cells; slots 4 and 5 are reserved for the frame counter and type
                    while (n < 10) {
                        int n3;
                        // Cell index n3 decodes as row n3 / 8 and column n3 % 8; the same plain
                        // cell can be picked more than once, and the loop ends only after ten
                        // picks.
                        int n2 = (n3 = RandomUtil.randomInt(0, 63)) / 8;
                        int n4 = n3 % 8;
                        if (this.getCell(n2, n4) != null && this.getCell(n2, n4).kind == 0) {
                            if (n >= 4) {
                                array7[n + 2] = n3;
                            } else {
                                array7[n] = n3;
                            }
                            ++n;
                        }
                    }
                    // New variant for all ten tiles: a random value plus 8, the same offset the
                    // colour-clear effect adds to its colour.
                    array7[12] = RandomUtil.randomInt(0, 6) + 8;
                    // Own position packed as row * 8 + col, so row 2, column 3 gives 19.
                    array7[13] = (row << 3) + col;
                    this.getCell(row, col).setFlags((byte) 2);
                    this.animations.addElement(array7);
                    break;
                }
                // Four blast entries at (0,0), (0,7), (7,0) and (7,7); each new array starts
                // zeroed, so only the non-zero coordinates are set.
                case 6: {
                    int[] array12;
                    (array12 = new int[6])[5] = 1;
                    int[] array8 = array12;
                    this.animations.addElement(array8);
                    int[] array13;
                    (array13 = new int[6])[1] = 7;
                    array13[5] = 1;
                    int[] array9 = array13;
                    this.animations.addElement(array9);
                    int[] array14;
                    (array14 = new int[6])[0] = 7;
                    array14[5] = 1;
                    int[] array10 = array14;
                    this.animations.addElement(array10);
                    int[] array15 = new int[6];
                    int[] array11 = array15;
                    array11[0] = 7;
                    array11[1] = 7;
                    array11[5] = 1;
                    this.animations.addElement(array11);
                    if (this.getCell(row, col) != null) {
                        this.getCell(row, col).setFlags((byte) 2);
                        break;
                    }
                    break;
                }
            }
            this.selectedRow = -1;
            this.selectedCol = -1;
        }
    }

    /**
     * Handles a confirm tap. With a panel open it closes it or shows the next text: step 1 closes
     * the opening panel and starts board resolution in mode 2, steps 4 to 8 end their panels and
     * resume the game (5 and 8 also set hintShown), and any other step opens
     * ruleTexts[dialogStep], which is how steps 2 and 3 chain on to 4. Without a panel, it selects
     * or activates the cursor cell.
     */
    public final void onTap() {
        if (this.dialogStep > 0) {
            if (this.dialogStep == 1) {
                this.dialogStep = -1;
                this.setMode((byte) 2);
                GameState.getInstance().setSuspended(false);
                return;
            }
            switch (this.dialogStep) {
                case 4: {
                    this.dialogStep = -1;
                    GameState.getInstance().setSuspended(false);
                    return;
                }
                case 5: {
                    this.dialogStep = -1;
                    this.hintShown = true;
                    GameState.getInstance().setSuspended(false);
                    return;
                }
                case 6: {
                    this.dialogStep = -1;
                    GameState.getInstance().setSuspended(false);
                    return;
                }
                case 7: {
                    this.dialogStep = -1;
                    GameState.getInstance().setSuspended(false);
                    return;
                }
                case 8: {
                    this.dialogStep = -1;
                    this.hintShown = true;
                    GameState.getInstance().setSuspended(false);
                    return;
                }
                default: {
                    this.showPanel();
                    return;
                }
            }
        }
        GridCell cell;
        if ((cell = this.getCell(this.cursorRow, this.cursorCol)) == null) {
            return;
        }
        if (!this.canInput()) {
            return;
        }
        // Kind-8 tiles can be neither selected nor activated.
        if (cell.getKind() == 8) {
            return;
        }
        // Plain tiles, blocked tiles (kind 1, variant 7) and, when not frozen, kind-7 tiles become
        // the selection; a tap while a selection is already held is ignored, since the swap itself
        // happens in tryMove.
        if (cell.getKind() == 0 || this.isBlocked(this.cursorRow, this.cursorCol) || cell.getKind() == 7 && this.timer.getFrozenTicks() == -1) {
            if (this.selectedRow != -1) {
                return;
            }
            cell.setFlags((byte) 1);
            this.selectedRow = this.cursorRow;
            this.selectedCol = this.cursorCol;
            this.setMode((byte) 0);
        } else if (cell.getKind() == 1) {
            // Special tiles cannot be triggered while frozen.
            if (this.timer.getFrozenTicks() != -1) {
                return;
            }
            this.activateCell(this.cursorRow, this.cursorCol);
        } else {
            Logger.debug("--???????-");
            return;
        }
    }

    /**
     * Swaps two tiles and gives each an offset of one cell pointing back to where it came from: if
     * row < n, the tile now at (row, col) came from below and gets y = +cellHeight while the other
     * gets -cellHeight; columns work the same way with cellWidth.
     */
    private void moveCell(int row, int col, int n, int n2) {
        this.swapCell(row, col, n, n2);
        if (row < n) {
            this.cells[row][col].setY(GameState.cellHeight);
            this.cells[n][n2].setY(-GameState.cellHeight);
        } else if (row > n) {
            this.cells[row][col].setY(-GameState.cellHeight);
            this.cells[n][n2].setY(GameState.cellHeight);
        }
        if (col < n2) {
            this.cells[row][col].setX(GameState.cellWidth);
            this.cells[n][n2].setX(-GameState.cellWidth);
        } else if (col > n2) {
            this.cells[row][col].setX(-GameState.cellWidth);
            this.cells[n][n2].setX(GameState.cellWidth);
        }
    }

    /**
     * Allows a swap only between orthogonally adjacent, non-null, non-kind-8 tiles: (3,4) with
     * (3,5) is distance 1 and passes, (3,4) with (4,5) is distance 2 and fails. Two blocked tiles
     * cannot be swapped with each other, and while frozen the tile at (i, j) must be plain.
     */
    private boolean canSwap(int i, int j, int k, int l) {
        if (this.timer.getFrozenTicks() != -1 && this.cells[i][j].kind != 0) {
            return false;
        }
        if (this.isBlocked(i, j) && this.isBlocked(k, l)) {
            return false;
        }
        if (Math.abs(i - k) + Math.abs(j - l) == 1 && this.cells[i][j] != null && this.cells[i][j].kind != 8 && this.cells[k][l] != null && this.cells[k][l].kind != 8) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for a row outside 0 to 7, which lets callers pass -1 when nothing is selected.
     */
    private GridCell getCell(int i, int j) {
        if (i < 0 || i >= 8 || i < 0 || i >= 8) {
            return null;
        }
        return this.cells[i][j];
    }

    /**
     * Counts tiles of the same variant as (row, col) running up, down, left and right, not
     * counting the tile itself; a non-plain tile gives all zeros. For variants 3, 3, 3, 5 along a
     * row, the tile in column 1 gets left 1 and right 1, a sum of 2, which is a line of three.
     * Neighbours are read without null checks, so the scanned runs must be full.
     */
    private int[] countMatches(int row, int col) {
        int i = 0;
        int matchCount[] = new int[4];
        if (this.getCell(row, col).kind != 0) {
            return matchCount;
        }
        i = row;
        while (--i >= 0 && this.getCell(i, col).variant == this.getCell(row, col).variant) {
            ++matchCount[0];
        }
        i = row;
        while (++i <= 7 && this.getCell(i, col).variant == this.getCell(row, col).variant) {
            ++matchCount[1];
        }
        i = col;
        while (--i >= 0 && this.getCell(row, i).variant == this.getCell(row, col).variant) {
            ++matchCount[2];
        }
        i = col;
        while (++i <= 7 && this.getCell(row, i).variant == this.getCell(row, col).variant) {
            ++matchCount[3];
        }
        return matchCount;
    }

    /**
     * Advances the board state machine by one tick; nothing happens while a panel is open. Because
     * setMode calls back into update, one call can pass through several modes.
     */
    public final void update() {
        if (this.dialogStep > 0) {
            return;
        }
        switch (this.mode) {
            // Mode 0, waiting for input: resets the combo and, once charge reaches 7, queues the
            // charge effect and starts the overlay.
            case 0: {
                this.comboCount = 0;
                if (GameState.getInstance().getCharge() >= 7) {
                	if (GameState.getInstance().getMode() == 0) {
                        // The charge tutorial panel is shown once: on level 0 in GameState mode 0,
                        // otherwise on the first stage.
                        if (!this.hintShown && GameState.getInstance().getLevel() == 0) {
                        	this.hintShown = true;
                        	GameState.getInstance().setSuspended(true);
                            this.dialogStep = 7;
                            this.showPanel();
                        }
                    } else if (!this.hintShown && GameState.getInstance().getStagesCleared() == 0) {
                    	this.hintShown = true;
                    	GameState.getInstance().setSuspended(true);
                        this.dialogStep = 7;
                        this.showPanel();
                    }
                	int[] array2;
                    int index = 0;
                    this.animCount = 0;
                    // One type-10 entry per row, each starting 3 paints after the previous one, so
                    // row 5 waits 15. Even rows target columns 2 and 5, odd rows columns 1 and 6
                    // (8 - c - 1 mirrors the first column); a target that is empty or not plain is
                    // stored as -1.
                    while (index < GRID_SIZE) {
                        (array2 = new int[6])[5] = 10;
                        int[] array5, array9 = array5 = array2;
                        array9[3] = index * 3;
                        int rowsTemp, colsTemp;
                        if (index % 2 == 0) {
                            rowsTemp = 2;
                        } else {
                            rowsTemp = 1;
                        }
                        colsTemp = rowsTemp;
                        Object o3 = array5;
                        if (this.getCell(index, rowsTemp) == null || this.getCell(index, colsTemp).kind != 0) {
                            ((int[])o3)[0] = -1;
                        } else {
                            array5[0] = (index << 3) + colsTemp;
                        }
                        int rowsTemp2;
                        if (this.getCell(index, rowsTemp2 = 8 - colsTemp - 1) == null || this.getCell(index, rowsTemp2).kind != 0) {
                            array5[1] = -1;
                        } else {
                            array5[1] = (index << 3) + rowsTemp2;
                        }
                        this.animations.addElement(array5);
                        ++this.animCount;
                        ++index;
                    }
                    // scrollY 0 starts the overlay drawn in paint, and the charge is spent once
                    // the effect is queued.
                    this.scrollY = 0;
                    GameState.getInstance().setCharge(0);
                }
                // Keeps the mode timer at zero while idle.
                this.modeTicks = 0;
                return;
            }
            // Mode 1: five ticks for the swap offsets, then mode 2 to resolve the swap, or
            // straight back to mode 0 while frozen, so swaps made during a freeze are not resolved
            // until cancelSelection.
            case 1: {
                if (++this.modeTicks >= 5) {
                    if (this.timer.getFrozenTicks() != -1) {
                        this.setMode((byte) 0);
                        return;
                    }
                    this.setMode((byte) 2);
                    return;
                }
                break;
            }
            // Mode 2 resolves lines. With no selection (cascades after a drop, or after a freeze)
            // it scans the whole board; with a selection it checks only the two swapped cells.
            case 2: {
              
                if (this.selectedRow == -1) {
                    if (this.getCell(this.selectedRow, this.selectedCol) != null && this.getCell(this.selectedRow, this.selectedCol).getFlags() == 1) {
                        this.getCell(this.selectedRow, this.selectedCol).setFlags((byte) 0);
                    }
                    // Scans from the bottom row up; overlapping lines found from different cells
                    // are all queued, and clearCell skips cells already flagged, so a shared cell
                    // is cleared only once.
                    int row15 = GRID_SIZE - 1;
                    while (row15 >= 0) {
                        int col15 = 0;
                        while (col15 < GRID_SIZE) {
                            int[] array10 = this.countMatches(row15, col15);
                            int row16 = row15;
                            int col16 = col15;
                            this.collectLine(array10, row16, col16, false);
                            ++col15;
                        }
                        --row15;
                    }
                    // If lines were found the hint is cleared and the mode waits, since the line
                    // entries call setMode(3) from drawAnimations when they finish. Otherwise the
                    // board is stable and mode 5 looks for the next move.
                    if (this.animations.size() > 0) {
                    	this.hint = new int[4];
                        return;
                    }
                    this.setMode((byte) 5);
                    return;
                }
                // A blocked tile is tested with tryChain, which tries its neighbours in its place,
                // and only the other swapped cell is checked directly.
                if (this.isBlocked(this.selectedRow, this.selectedCol)) {
                    this.tryChain(this.selectedRow, this.selectedCol);
                    this.collectLine(this.countMatches(this.cursorRow, this.cursorCol), this.cursorRow, this.cursorCol, true);
                } else if (this.isBlocked(this.cursorRow, this.cursorCol)) {
                    this.tryChain(this.cursorRow, this.cursorCol);
                    this.collectLine(this.countMatches(this.selectedRow, this.selectedCol), this.selectedRow, this.selectedCol, true);
                } else {
                    int[] array11 = this.countMatches(this.selectedRow, this.selectedCol);
                    int[] array12 = this.countMatches(this.cursorRow, this.cursorCol);
                    this.collectLine(array11, this.selectedRow, this.selectedCol, true);
                    this.collectLine(array12, this.cursorRow, this.cursorCol, true);
                }
                // A match adds one charge and resets the timer's idle value to 0.
                if (this.animations.size() > 0) {
                    GameState.getInstance().addCharge(1);
                    this.timer.resetIdle(0);
                } else {
                    // No match: swap the two cells back
                    this.setMode((byte) 0);
                    // moveCell also sets offsets, so the two tiles slide back into their original
                    // places.
                    this.moveCell(this.cursorRow, this.cursorCol, this.selectedRow, this.selectedCol);
                }
                // The selection is used up either way; later passes through mode 2 take the
                // whole-board branch.
                this.selectedRow = -1;
                this.selectedCol = -1;
                return;
            }
            // Mode 3: on the third tick every tile flagged 2 or 3, except kind 7, is removed and
            // scores 10, to the current score in GameState modes 0 and 2 and to score and energy
            // otherwise. A pending item from a four-or-more match is then placed, and mode 4 drops
            // the rest.
            case 3: {
                if (++this.modeTicks == 3) {
                    int row13 = 0;
                    int col13 = 0;
                    while (row13 < GRID_SIZE) {
                        col13 = 0;
                        while (col13 < GRID_SIZE) {
                            if (this.cells[row13][col13] != null && this.cells[row13][col13].kind != 7) {
                                int flags = this.cells[row13][col13].getFlags();
                                if (flags == 3 || flags == 2) {
                                	this.cells[row13][col13] = null;
                                    if (GameState.getInstance().getMode() == 0 || GameState.getInstance().getMode() == 2) {
                                      GameState.getInstance().addCurrentScore(10);
                                    } else {
                                      GameState.getInstance().addScoreAndEnergy(10);
                                    }
                                }
                            }
                            ++col13;
                        }
                        ++row13;
                    }
                    if (this.pendingItem != null) {
                        this.cells[this.pendingItem[0]][this.pendingItem[1]] = GameState.getInstance().pickRandomItem();
                        // The level-1 item tutorial opens when an item was placed and hintShown is
                        // still false.
                        if (!this.hintShown && GameState.getInstance().getLevel() == 1) {
                            if (this.cells[this.pendingItem[0]][this.pendingItem[1]] != null) {
                              this.dialogStep = 4;
                              this.showPanel();
                            }
                        }
                        this.pendingItem = null;
                    }
                    this.setMode((byte) 4);
                    return;
                }
                break;
            }
            // Mode 4: the first tick drops and refills through dropCells and turns the largest
            // fall into a wait of fall * cellHeight, halved each tick until below 4. A two-row
            // fall with a cellHeight of 30 gives 60, halved to 30, 15, 7 and 3 over four ticks,
            // and mode 2 starts on the fourth; no fall goes straight to mode 2.
            case 4: {
                if (this.modeTicks == 0) {
                    this.modeTicks = this.dropCells() * GameState.cellHeight;
                    if (this.modeTicks != 0) {
                        // Drops caused by the charge effect, while animCount is above zero, do not
                        // raise the combo; each later drop past the first adds 88 points.
                        if (this.animCount <= 0) {
                          ++this.comboCount;
                          if (this.comboCount > 1) {
                            GameState.getInstance().addCurrentScore(88);
                          }
                        }
                    }
                }
                if ((this.modeTicks /= 2) < 4) {
                    this.setMode((byte) 2);
                    return;
                }
                break;
            }
            // Mode 5: a doubled item slot runs its item in mode 7; otherwise a possible move
            // returns the board to input, and if there is none settleBoard reshuffles.
            case 5: {
                if (this.pendingAction[1] == 1) {
                    this.setMode((byte) 7);
                    return;
                }
              
                if (this.findMatch()){
                	this.setMode((byte) 0);
                	return;
                }
                this.settleBoard();
                break;
            }
            // Mode 7 runs the item numbered pendingAction[0] - 8 once, on its first tick, then
            // clears pendingAction and hands over to mode 3.
            case 7: {
                if (this.modeTicks++ == 0) {
                	Logger.debug("\u05b4\u6267\u884c\u6cd5\u5668");
                	int itemId = this.pendingAction[0] - 8;
                    switch (itemId) {
                        // Item 0 picks two cells that are empty or plain and unflagged, the first
                        // index from randomInt(0, 30) and the second from randomInt(30, 60),
                        // pausing a millisecond between attempts, and queues a type-11 entry.
                        case 0: {
                            int pos = 0;
                            int count = 0;
                            int[] array6;
                            (array6 = new int[6])[5] = 11;
                            while (pos < 2) {
                                int cellIndex = RandomUtil.randomInt(pos * 30, (pos + 1) * 30);
                                if (this.cells[cellIndex / 8][cellIndex % 8] == null
                                        || this.cells[cellIndex / 8][cellIndex % 8].kind == 0 && this.cells[cellIndex / 8][cellIndex % 8].getFlags() == 0) {
                                    array6[pos] = cellIndex;
                                    ++pos;
                                }
                                try {
                                    Thread.sleep(1L);
                                }
                                catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            this.animations.addElement(array6);
                            break;
                        }
                        // Item 1 blasts a tile of variant 9 found in rows 1 to 6 and columns 1 to
                        // 5. Rows are scanned from 6 upward and a later row overwrites an earlier
                        // hit, so the topmost row found wins; with none found the blast goes to
                        // (3, 3).
                        case 1: {
                            int[] array7 = new int[6];
                            int row2 = 6;
                            while (row2 > 0) {
                            	int n3 = 1;
                                while (n3 < 6) {
                                    if (this.cells[row2][n3] != null && this.cells[row2][n3].variant == 9) {
                                        array7[0] = row2;
                                        array7[1] = n3;
                                        break;
                                    }
                                    ++n3;
                                }
                                --row2;
                            }
                            if (array7[0] == 0) {
                                array7[0] = 3;
                                array7[1] = 3;
                            }
                            array7[5] = 1;
                            this.animations.addElement(array7);
                            break;
                        }
                        // Item 2 starts the countdown-extending effect drawn by drawHighlight.
                        case 2: {
                            this.highlightTimer = 0;
                            break;
                        }
                        // Item 3 starts a freeze: while frozen, swaps return to mode 0 unresolved,
                        // special tiles cannot be tapped and only plain tiles may be moved.
                        case 3: {
                            this.timer.setFrozenTicks(0);
                            break;
                        }
                        // Item 4 targets a kind-7 tile; as with item 1 the inner break only ends
                        // one row, so the hit with the smallest row number, leftmost in that row,
                        // is used. With none found, entries 0 and 1 stay at (0, 0).
                        case 4: {
                            int[] array5 = new int[6];
                            int row9 = GRID_SIZE - 1;
                            while (row9 >= 0) {
                            	int n9 = 0;
                                while ( n9 <= GRID_SIZE - 1) {
                                    if (this.cells[row9][n9] != null && this.cells[row9][n9].kind == 7) {
                                        array5[0] = row9;
                                        array5[1] = n9;
                                        break;
                                    }
                                    ++n9;
                                }
                                --row9;
                            }
                            array5[5] = 12;
                            this.animations.addElement(array5);
                            break;
                        }
                        // Item 5 targets a kind-8 tile the same way; a result in row 0, or no hit
                        // at all, is replaced by a random plain cell.
                        case 5: {
                            Logger.debug("\u5288\u5c71\u65a7 \u5288\u5c71\u65a7 ");
                            int[] array4 = new int[6];
                            int row8 = GRID_SIZE - 1;
                            while (row8 >= 0) {
                            	int n7 = 0;
                                while ( n7 <= GRID_SIZE - 1) {
                                    if (this.cells[row8][n7] != null && this.cells[row8][n7].kind == 8) {
                                        array4[0] = row8;
                                        array4[1] = n7;
                                        break;
                                    }
                                    n7++;
                                }
                                row8--;
                            }
                            if (array4[0] == 0) {
                                do {
                                    int cellIndex = RandomUtil.randomInt(0, 63);
                                    array4[0] = cellIndex / 8;
                                    array4[1] = cellIndex % 8;
                                } while (this.getCell(array4[0], array4[1]) == null || this.getCell(array4[0], array4[1]).kind != 0);
                            }
                            array4[5] = 13;
                            this.animations.addElement(array4);
                            break;
                        }
                        // Item 6 adds a kind-7 tile in a random row-0 column holding a plain tile,
                        // unless all ten spare moves shown by drawWaveIcons are already filled.
                        case 6: {
                            int spareMoves = GameState.getInstance().getSpareMoves();
                        	if (spareMoves == 10) {
                        		Logger.debug("\u5df2\u7ecf\u6ca1\u6709\u66f4\u591a\u7684\u6587\u5b57");
                        		break;
                        	}
                            int[] array3 = new int[6];
                            do {
                                int colIndex = RandomUtil.randomInt(0, 7);
                                array3[0] = 0;
                                array3[1] = colIndex;
                            } while (this.getCell(array3[0], array3[1]) == null || this.getCell(array3[0], array3[1]).kind != 0);
                            array3[5] = 14;
                            this.animations.addElement(array3);
                            break;
                        }
                    }
                    // pendingAction is reset on the first tick, and setMode(3) follows on every
                    // path.
                    this.pendingAction[0] = -1;
                    this.pendingAction[1] = 0;
                }
                this.setMode((byte) 3);
                return;
            }
        }
    }

    /**
     * Reshuffles when no move exists: saves every kind-7 and kind-8 tile with its position in its
     * row and col fields, refills the board through fillBoard, puts the saved tiles back, and
     * repeats by recursion until findMatch finds a move, then sets offsets and returns to mode 0.
     * Every cell must be non-null on entry.
     */
    private void settleBoard() {
        Vector cellList = new Vector<>();
        int row = 0;
        int col = 0;
        while (row < 8) {
            col = 0;
            while (col < 8) {
                if (this.cells[row][col].kind == 8 || this.cells[row][col].kind == 7) {
                	this.cells[row][col].row = row;
                	this.cells[row][col].col = col;
                	cellList.addElement(this.cells[row][col]);
                }
                ++col;
            }
            ++row;
        }
        this.fillBoard();
        // Restores saved tiles in the order they were found, each at the position stored before
        // fillBoard ran.
        while (cellList.size() != 0) {
        	GridCell cell;
            int row2;
            int col2;
            row2 = (cell = (GridCell)cellList.elementAt(0)).row;
            col2 = cell.col;
            this.cells[row2][col2] = cell;
        	cellList.removeElementAt(0);
        }
        if (this.findMatch()) {
            this.layoutCells(5);
            this.setMode((byte) 0);
            return;
        }
        this.settleBoard();
    }

    /**
     * A blocked tile is kind 1 with variant 7: a tap selects it instead of activating it,
     * clearCell only flags it, and two of them cannot be swapped together.
     */
    private boolean isBlocked(int i, int j) {
        if (this.getCell(i, j) != null && this.getCell(i, j).kind == 1 && this.getCell(i, j).variant == 7) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether a blocked tile lets a neighbour form a line: it places the neighbours at
     * getNeighbors entries 2, 6, 10 and 14 in turn at (row, col), tests that spot with
     * collectLine, and stops at the first that leaves the queue non-empty, so any entry already
     * queued also counts. The blocked tile is always put back, while queued line entries remain.
     * The loop reads entries up to 15, so getNeighbors must return at least 16 values.
     */
    private boolean tryChain(int row, int col) {
        int[] array = GameState.getNeighbors(row, col);
        GridCell cell6;
        GridCell cell = cell6 = this.cells[row][col];
        int n = 2;
        while (n < 15) {
            if (array[n] >= 0 && array[n] < 8 && array[n + 1] >= 0 && array[n + 1] < 8) {
                this.cells[row][col] = this.cells[array[n]][array[n + 1]];
                this.collectLine(this.countMatches(row, col), row, col, false);
                if (this.animations.size() > 0) {
                    this.cells[row][col] = cell6;
                    return true;
                }
            }
            n += 4;
        }
        this.cells[row][col] = cell6;
        return false;
    }

    /**
     * Prepares a level on a built board: clears queued effects, resets spare moves and the
     * selection, restarts the timer and sets up the tutorial panels.
     */
    public final void startLevel() {
        this.animations.removeAllElements();
        GameState.getInstance().resetSpareMoves();
        if (GameState.getInstance().getMode() != 1) {
          if (GameState.getInstance().getMode() == 0) {
            // GameState mode 0 starts each level from zero current score.
            GameState.getInstance().addCurrentScore(-GameState.getInstance().getCurrentScore());
          }
          if (GameState.getInstance().getLevel() == 0) {
            this.dialogStep = 0;
            this.showPanel();
            // Level 0 seeds a line of three plain tiles of variant 1 in the bottom row, columns 3
            // to 5, with a kind-7 tile above the middle one, counted in codeStoneCount. Closing
            // the opening panel enters mode 2, which clears the line; once dropCells collects the
            // kind-7 tile, spare moves rise by one, and paint opens the next panel when the banner
            // ends with exactly one spare move.
            this.cells[GRID_SIZE - 1][3] = Tile.create(0, 1);
            this.cells[GRID_SIZE - 1][4] = Tile.create(0, 1);
            this.cells[GRID_SIZE - 1][5] = Tile.create(0, 1);
            this.cells[GRID_SIZE - 2][4] = Tile.create(7, -1);
            ++this.codeStoneCount;
          } else {
            this.dialogStep = -1;
            this.hintShown = false;
          }
        } else {
          this.dialogStep = -1;
          this.hintShown = false;
        }
        if (this.selectedRow != -1 && this.getCell(this.selectedRow, this.selectedCol) != null && this.getCell(this.selectedRow, this.selectedCol).getFlags() == 1) {
          this.getCell(this.selectedRow, this.selectedCol).setFlags((byte) 0);
        }
        this.selectedRow = -1;
        this.selectedCol = -1;
        // The timer restarts last, after any panel has been opened.
        this.timer.restart();
    }

    /**
     * Finds a hint. Scanning rows from the bottom, each cell is checked for an unblocked special
     * tile (direction 0) and then for a horizontal swap with its right-hand neighbour that makes a
     * line (direction 1); only if none is found are vertical swaps with the cell above tried,
     * column by column from the bottom (direction 2). Each trial swap is undone before returning.
     * It reads every cell's kind, so the board must be full.
     */
    private boolean findMatch() {
    	this.hint = new int[4];
        // The countdown snapshot lets paint delay the arrow.
        this.hint[3] = this.timer.getCountdown();
        for (int i = GRID_SIZE - 1; i >= 0; i--) {
        	
            for (int j = 0; j < GRID_SIZE; j++) {
            	
                boolean bCleared = false;
                if (this.cells[i][j].kind == 1 && this.cells[i][j].variant != 7) {
                    this.hint[0] = i;
                    this.hint[1] = j;
                    return true;
                }
                
                if (j < GRID_SIZE - 1 && this.canSwap(i, j, i, j + 1)) {
                    this.swapCell(i, j, i, j + 1);
                    int[] counts = this.countMatches(i, j);
                    // Up plus down of 2 or more, or left plus right of 2 or more, means a line of
                    // at least three.
                    if (counts[0] + counts[1] >= 2 || counts[2] + counts[3] >= 2) {
                        bCleared = true;
                    } else {
                        counts = this.countMatches(i, j + 1);
                        if (counts[0] + counts[1] >= 2 || counts[2] + counts[3] >= 2) {
                            bCleared = true;
                        }
                    }
                    this.swapCell(i, j, i, j + 1);
                    if (bCleared) {
                        this.hint[0] = i;
                        this.hint[1] = j;
                        this.hint[2] = 1;
                        return true;
                    }
                }
            }
        }
        for (int i = 0; i < GRID_SIZE; i++) {        	
            for (int j = GRID_SIZE - 1; j > 0; j--) {            	
                boolean bCleared = false;
                
                // Swaps (j, i) with the cell above it; the hint names the lower cell.
                if (this.canSwap(j, i, j - 1, i)) {
                    this.swapCell(j, i, j - 1, i);
                    int[] counts = this.countMatches(j, i);
                    if (counts[0] + counts[1] >= 2 || counts[2] + counts[3] >= 2) {
                        bCleared = true;
                    } else {
                        counts = this.countMatches(j - 1, i);
                        if (counts[0] + counts[1] >= 2 || counts[2] + counts[3] >= 2) {
                            bCleared = true;
                        }
                    }
                    this.swapCell(j, i, j - 1, i);
                    if (bCleared) {
                        this.hint[0] = j;
                        this.hint[1] = i;
                        this.hint[2] = 2;
                        
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Exchanges two grid entries without touching offsets; findMatch uses it for trial swaps and
     * moveCell adds the offsets itself.
     */
    private void swapCell(int row, int col, int n, int n2) {
    	GridCell cell;
        int row2 = row;
        int col2 = col;
        cell = this.cells[row2][col2];
        this.cells[row2][col2] = this.getCell(n, n2);
        this.cells[n][n2] = cell;
    }

    /**
     * Drops tiles into gaps and refills each column, returning the largest number of rows any
     * column had to fill. Columns are walked from the bottom: row2 counts open slots below the
     * current tile, which moves down by that many with its y offset shifted up by row2 cells.
     * Kind-8 tiles never move; they count as open slots so tiles above can pass them, and when a
     * target slot holds one the gap shrinks by one and the same tile is tried again.
     */
    private int dropCells() {
        int row = 0;
        int col = 8 - 1;
        int row2 = 0;
        while (col >= 0) {
            row2 = 0;
            
            for (int row3 = 8 - 1; row3 >= 0; --row3) {
                if (this.cells[row3][col] != null) {
                    if (row2 == 0) {
                        continue;
                    }
                    if (this.cells[row3][col].kind != 8) {
                        if (this.cells[row3 + row2][col] != null && this.cells[row3 + row2][col].kind == 8) {
                            --row2;
                            ++row3;
                            continue;
                        }
                        this.cells[row3 + row2][col] = this.cells[row3][col];
                        this.cells[row3][col] = null;
                        this.cells[row3 + row2][col].setY(this.cells[row3 + row2][col].getY() - row2 * GameState.cellHeight);
                        continue;
                    }
                }
                ++row2;
            }
            row = ((row2 > row) ? row2 : row);
            int row4 = row2;
            // The top row2 slots are refilled from row row2 - 1 up to row 0, every new tile offset
            // the same row4 cells upward; in turn phase 2 the slot in row 0 gets a kind-7 tile
            // instead, and slots holding kind-8 tiles are kept.
            while (row2 != 0) {
            	if (this.getTurnPhase() == 2 && row2 == 1) {
                    this.cells[row2 - 1][col] = Tile.create(7, -1);
                    this.cells[row2 - 1][col].setY(-row4 * GameState.cellHeight);
                    ++this.codeStoneCount;
                } else {
                  if (this.cells[row2 - 1][col] == null || this.cells[row2 - 1][col].kind != 8) {
                    this.cells[row2 - 1][col] = Tile.create(0, (byte) RandomUtil.randomInt(0, GameState.getInstance().getColorCount()));
                    this.cells[row2 - 1][col].setY(-row4 * GameState.cellHeight);
                  }
                }
            	row2--;
            }
            col--;
        }
        // Outside GameState mode 1, a kind-7 tile in the bottom row during turn phase 1 is
        // collected: it is removed, spare moves rise by one, and the drop runs again to fill its
        // slot, returning that nested pass's result. Reaching ten spare moves sets outcome 1,
        // which isGameOver reports; otherwise codeStoneCount drops and turnCounter restarts the
        // banner.
        if (GameState.getInstance().getMode() != 1) {
            int index = 0;
            while (index < 8) {
                if (this.getTurnPhase() == 1 && this.cells[7][index] != null && this.cells[7][index].kind == 7) {
                	GameState.getInstance().setSpareMoves(GameState.getInstance().getSpareMoves() + 1);
                	this.cells[7][index] = null;
                	int spareMoves = GameState.getInstance().getSpareMoves();
                  if (spareMoves == 10) {
                    Logger.debug("\u5f53\u524d\u5173\u7ed3\u675f");
                    GameState.getInstance().setOutcome(1);
                    return dropCells();
                  }
                  --this.codeStoneCount;
                  this.turnCounter = 0;
                  System.out.println(new StringBuffer("codeStoneCount=").append(this.codeStoneCount).toString());
                  return this.dropCells();
                }
                ++index;
            }
        }
        return row;
    }

    /**
     * Queues a line entry for each direction where the counts from countMatches make three or
     * more, and totals the neighbours in those lines. For a player move (b true, not frozen) it
     * also updates pendingAction and opens the slot tutorials, and a total of 3 or more, such as
     * four in a row (3) or two crossing lines of three (2 + 2), records pendingItem at (row, col).
     * The return value is always false.
     */
    private boolean collectLine(int[] array, int row, int col, boolean b) {
        int[] anim = new int[6];
        int total = 0;
        if (array[0] + array[1] >= 2) {
            total = array[0] + array[1];
            int[] anim2 = anim;
            anim2[0] = row - array[0];
            anim2[1] = col;
            anim2[2] = row + array[1];
            anim2[3] = col;
            anim2[5] = 0;
            this.addAnimation(anim2);
        }
        int[] anim2 = new int[6];
        if (array[2] + array[3] >= 2) {
            total += array[2] + array[3];
            int[] anim3 = anim2;
            anim3[0] = row;
            anim3[1] = col - array[2];
            anim3[2] = row;
            anim3[3] = col + array[3];
            anim3[5] = 0;
            this.addAnimation(anim3);
        }
        // Cascades (b false) and frozen swaps never advance item slots or create items.
        if (b && this.timer.getFrozenTicks() == -1) {
            if (total > 0) {
                int n = GameState.getInstance().checkSlot(this.getCell(row, col).variant);
                // Slot tracking: a first hit stores the slot, the same slot twice sets
                // pendingAction[1] to 1 so mode 5 runs the item, and a different slot replaces the
                // stored one and resets the count; a checkSlot result of -1 opens no tutorial.
                if (this.pendingAction[0] == -1) {
                    this.pendingAction[0] = n;
                  if (!this.hintShown && n != -1) {
                    if (GameState.getInstance().getLevel() == 2 || GameState.getInstance().getMode() == 2) {
                    	this.dialogStep = 5;
                      this.showPanel();
                    }
                  }
                } else if (this.pendingAction[0] == n) {
                    this.pendingAction[1] = 1;
                  if (!this.hintShown && n != -1) {
                    if (GameState.getInstance().getLevel() == 2 || GameState.getInstance().getMode() == 2) {
                    	this.hintShown = true;
                    	this.dialogStep = 6;
                      this.showPanel();
                    }
                  }
                } else {
                  if (!this.hintShown && n != -1) {
                    if (GameState.getInstance().getLevel() == 2 || GameState.getInstance().getMode() == 2) {
                    	this.dialogStep = 5;
                      this.showPanel();
                    }
                  }
                    this.pendingAction[0] = n;
                    this.pendingAction[1] = 0;
                }
            }
            if (total >= 3) {
                this.pendingItem = new int[3];
                this.pendingItem[0] = row;
                this.pendingItem[1] = col;
                this.pendingItem[2] = this.getCell(row, col).variant;
            }
        }
        return false;
    }

    /**
     * Drops the board; advancePhase must pass phase 10 again before paint or update use it.
     */
    public final void release() {
        this.cells = null;
    }

    /**
     * GameState mode 1 ends at zero energy (outcome 0) or at stageBonus energy (outcome 1); other
     * modes end when the countdown reaches 0 (outcome 0) or when an outcome above 0 was set, such
     * as by dropCells reaching ten spare moves.
     */
    public final boolean isGameOver() {
        if (GameState.getInstance().getMode() == 1) {
            if (GameState.getInstance().getEnergy() <= 0) {
              GameState.getInstance().setOutcome(0);
                return true;
            } else if (GameState.getInstance().getEnergy() >= GameState.getInstance().getStageBonus()) {
                GameState.getInstance().setOutcome(1);
                return true;
            }
        } else {
            if (this.timer.getCountdown() == 0) {
              GameState.getInstance().setOutcome(0);
                return true;
            } else if (GameState.getInstance().getOutcome() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while a tutorial panel is open or about to open (dialogStep 0 or more).
     */
    public final boolean isActive() {
        if (this.dialogStep >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Registers a touch region with code 16384 for each cell, one pixel short of the tile size and
     * centred on the cell, plus a 100 by 30 region with code 524288 at the top centre while
     * frozen, the value onKey tests as 0x80000.
     */
    public final void addCellTouchRegions() {
        int row = 0;
        while (row < GRID_SIZE) {
            int col = 0;
            while (col < GRID_SIZE) {
                BaseScreen.addTouchRegion(16384, GridCell.cellToX(col) - (GameState.tileWidth >> 1), GridCell.cellToY(row) - (GameState.tileHeight >> 1), GameState.tileWidth - 1, GameState.tileHeight - 1);
                ++col;
            }
            ++row;
        }
        if (this.timer.getFrozenTicks() != -1) {
            BaseScreen.addTouchRegion(524288, (this.screenWidth >> 1) - 50, 20, 100, 30);
        }
    }

    /**
     * Switches mode, zeroes modeTicks and runs update immediately, so the new mode's first tick
     * happens inside this call; callers must expect further mode changes before it returns.
     */
    private void setMode(byte mode) {
        this.mode = mode;
        this.modeTicks = 0;
        this.update();
    }

  /**
   * Draws the frame for the open panel, chosen by dialogStep, then the pager text 10 pixels below
   * the frame top n and a blinking continue prompt 145 pixels below it; the prompt wording depends
   * on whether the canvas reports pointer events.
   */
  private void drawPopup(Graphics graphics) {
    if (this.dialogStep <= 0) {
      return;
    }
    // n is the frame's top y; steps 2, 3 and 7 keep the default 20.
    int n = 20;
    switch (this.dialogStep) {
      case 1: {
        n = 15;
        Image image = ResourceLoader.loadImage("/kuang.png");
        GraphicsUtil.drawImageAt( graphics, image, GameConfig.getInstance().getWidth() >> 1, 15, 17);
        image = ResourceLoader.loadImage("/zhi1.png");
        GraphicsUtil.drawImageAt( graphics, image, 163, 162, 24);
        break;
      }
      case 2: {
        Image image = ResourceLoader.loadImage("/kuang.png");
        GraphicsUtil.drawImageAt( graphics, image, GameConfig.getInstance().getWidth() >> 1, 20, 17);
        image = ResourceLoader.loadImage("/zhi.png");
        GraphicsUtil.drawImageAt( graphics, image, 120, 23, 33);
        break;
      }
      case 3: {
        Image image = ResourceLoader.loadImage("/kuang.png");
        GraphicsUtil.drawImageAt( graphics, image, GameConfig.getInstance().getWidth() >> 1, 20, 17);
        image = ResourceLoader.loadImage("/zhi.png");
        GraphicsUtil.drawImageAt( graphics, image, 205, 23, 33);
        break;
      }
      case 5: {
        n = 20;
        Image image = ResourceLoader.loadImage("/kuang.png");
        GraphicsUtil.drawImageAt( graphics, image, GameConfig.getInstance().getWidth() >> 1, 20, 17);
        break;
      }
      case 7: {
        Image image = ResourceLoader.loadImage("/kuang.png");
        GraphicsUtil.drawImageAt( graphics, image, GameConfig.getInstance().getWidth() >> 1, 20, 17);
        break;
      }
      case 8: {
        n = 60;
        Image image = ResourceLoader.loadImage("/kuang.png");
        GraphicsUtil.drawImageAt( graphics, image, GameConfig.getInstance().getWidth() >> 1, 60, 17);
        image = ResourceLoader.loadImage("/zhi2.png");
        GraphicsUtil.drawImageAt( graphics, image, 145, 63, 33);
        break;
      }
      case 4:
      case 6: {
        n = 50;
        Image image = ResourceLoader.loadImage("/kuang.png");
        GraphicsUtil.drawImageAt( graphics, image, GameConfig.getInstance().getWidth() >> 1, 50, 17);
      }
    }
      // panel is non-null here because dialogStep only becomes positive through showPanel, which
      // creates it.
      this.panel.setPosition(20, n + 10);
      this.panel.paint(graphics);
      // A random test skips the prompt on some frames, making it blink.
      if (RandomUtil.randomInt( 0, 9) > 3) {
        graphics.setColor( 0xFF0000);
        String strArray0;
        if (GameMidlet.getGameCanvas().hasPointerEvents()) {
          strArray0 = "\u70b9\u51fb\u8fd9\u91cc\u7ee7\u7eed";
        } else {
          strArray0 = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
        }
        graphics.drawString(strArray0, GameConfig.getInstance().getWidth() >> 1, n + 145, 33);
      }
  }

}
