/*
 * Runs a memory-matching minigame on an 8 by 8 grid. loadLevel fills the grid with tile pairs from
 * a per-level coordinate table, handleKeys and hitTest move a cursor and start a flip, and render
 * both draws the grid and advances the flip animation, deciding each pair when its frames run out.
 * update removes cells whose flags reach 3, adds score and switches to the result state 19 when
 * every pair is found or the countdown hits zero. screenState, the first pick sx/sy and the
 * animation counter status are shared by all of these, and touch regions are rebuilt after input
 * and state changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MemoryGameScreen extends BaseScreen {
  /**
   * Grid indexed as cells[row][column]; null marks an empty or removed cell.
   */
  private GridCell[][] cells = null;
  private GameScreen world = null;

  /**
   * Shared countdown clock, restarted on entering play and on closing the intro dialog.
   */
  private ClockTicker timer = ClockTicker.getInstance();
  /**
   * 14 while playing, 19 while the result panel is shown; set only through onEvent.
   */
  private byte screenState = 0;
  private boolean win = false;

  /**
   * Cursor column (selX) and row (selY), both kept in 0..7 with wraparound.
   */
  private int selX = 0;
  private int selY = 0;

  // row and column of the first uncovered tile, -1 when none
  private int sx = -1;
  /**
   * sx is compared with selY and indexes the first array dimension, so it holds the row and sy
   * holds the column.
   */
  private int sy = -1;
  /**
   * Single tile drawn in place of every face-down cell.
   */
  private GridCell wrong = null;
  /**
   * Pairs matched so far; update declares a win when it equals the pair count of the level.
   */
  private int foundedPair = 0;

  // frame counter of the flip animation, -1 when idle
  private int status = -1;

  private int level = 0;

  public MemoryGameScreen(GameScreen world) {
    // Each entry is a flat list of groups of four, indexed by the level number passed to
    // loadLevel.
    levelLayouts[0] = new int[] { 2, 1, 5, 5, 3, 2, 3, 5, 4, 3, 6, 1, 5, 2, 4, 4, 5, 3, 6, 6, 5, 4, 2, 6, };
    levelLayouts[1] = new int[] { 1, 1, 5, 3, 2, 2, 4, 5, 3, 2, 6, 1, 5, 2, 2, 3, 1, 6, 5, 5, 2, 5, 5, 4, 2, 4, 6, 6, 4,
        2, 3, 5, };
    levelLayouts[2] = new int[] { 1, 0, 2, 3, 1, 1, 4, 4, 3, 2, 3, 5, 2, 1, 5, 7, 1, 2, 5, 4, 2, 0, 3, 4, 2, 2, 5, 6, 1,
        3, 4, 6, 3, 3, 4, 7, 4, 5, 5, 5 };
    levelLayouts[3] = new int[] { 1, 1, 3, 5, 2, 1, 2, 6, 2, 2, 6, 3, 3, 1, 4, 4, 3, 2, 6, 4, 4, 1, 4, 5, 4, 3, 5, 5, 5,
        2, 2, 5, 7, 3, 7, 4, 4, 6, 1, 6, 4, 2, 5, 4, 5, 3, 3, 6 };
    levelLayouts[4] = new int[] { 1, 1, 4, 5, 0, 1, 2, 4, 2, 1, 5, 3, 1, 6, 4, 2, 5, 1, 5, 6, 6, 3, 5, 5, 2, 3, 4, 6, 0,
        2, 2, 5, 2, 2, 5, 4, 4, 1, 6, 5, 0, 5, 6, 2, 1, 2, 1, 5, 0, 6, 6, 4, 2, 6, 5, 2, };
    levelLayouts[5] = new int[] { 1, 2, 3, 5, 2, 2, 5, 4, 3, 2, 4, 4, 2, 3, 7, 2, 1, 5, 5, 5, 6, 2, 4, 6, 4, 1, 5, 2, 5,
        0, 5, 7, 2, 4, 7, 5, 4, 2, 6, 5, 4, 0, 5, 3, 7, 1, 4, 5, 3, 3, 4, 7, 2, 5, 7, 6, 5, 1, 5, 6, 4, 3, 3, 4 };
    levelLayouts[6] = new int[] { 0, 2, 2, 4, 3, 0, 4, 6, 3, 2, 4, 4, 4, 1, 7, 2, 1, 3, 5, 5, 6, 2, 6, 5, 0, 3, 3, 6, 0,
        4, 3, 7, 3, 4, 0, 5, 1, 4, 5, 3, 2, 3, 7, 4, 3, 3, 6, 3, 4, 0, 5, 2, 4, 2, 7, 5, 7, 3, 6, 4, 3, 1, 4, 7, 5, 4, 4, 5,
        3, 5, 4, 3 };
    levelLayouts[7] = new int[] { 0, 3, 1, 5, 0, 4, 3, 4, 1, 2, 3, 7, 1, 3, 2, 5, 1, 4, 5, 2, 2, 1, 4, 3, 3, 0, 7, 4, 2,
        2, 4, 5, 4, 0, 5, 6, 5, 1, 5, 5, 3, 1, 5, 4, 3, 2, 4, 4, 2, 6, 5, 3, 4, 1, 4, 6, 6, 2, 6, 5, 6, 3, 3, 6, 7, 3, 2, 3,
        4, 2, 4, 7, 6, 4, 3, 5, 3, 3, 2, 4 };
    levelLayouts[8] = new int[] { 0, 3, 1, 5, 0, 4, 3, 2, 1, 2, 3, 1, 0, 2, 1, 6, 0, 5, 6, 5, 7, 1, 3, 6, 2, 1, 3, 5, 1,
        1, 4, 4, 4, 1, 4, 6, 5, 1, 6, 2, 6, 1, 6, 6, 5, 3, 7, 5, 1, 3, 2, 5, 5, 2, 5, 5, 2, 2, 7, 6, 4, 2, 5, 4, 1, 4, 4, 5,
        7, 2, 4, 3, 2, 6, 5, 6 };
    this.world = world;
  }

  public final void loadLevel(int level) {
    this.level = level;
    // Random starting point in the 15-value cycle, so the same layout gets different tile faces
    // each time.
    int i = RandomUtil.randomInt(0, 14);
    cells = new GridCell[8][8];
    for (int m = 0; m < levelLayouts[level].length; m += 4) {
      // Each pair advances i by one modulo 15. Values 8..14 become Tile.create(0, i - 8) and 0..7
      // become Tile.create(1, i); for example a start of 6 gives pairs with (1, 7), (0, 0), (0, 1)
      // and so on. Both cells of a pair get the same arguments, which is what the variant
      // comparison in render relies on.
      i++;
      i %= 15;
      if (i >= 8) {
        cells[levelLayouts[level][m]][levelLayouts[level][m + 1]] = Tile.create(0, i - 8);
        cells[levelLayouts[level][m + 2]][levelLayouts[level][m + 3]] = Tile.create(0, i - 8);
      } else {
        cells[levelLayouts[level][m]][levelLayouts[level][m + 1]] = Tile.create(1, i);
        cells[levelLayouts[level][m + 2]][levelLayouts[level][m + 3]] = Tile.create(1, i);
      }
    }
    // Resets cursor, first pick, pair count and win flag, then shows the intro text; onEvent(14)
    // must come after win is cleared so no turn is advanced.
    wrong = Tile.create(8, -1);
    selX = 3;
    selY = 3;
    sx = -1;
    sy = -1;
    foundedPair = 0;
    win = false;
    dialogVisible = true;
    selected = 0;
    GameState.getInstance().setPaused(false);
    showText(GameState.getInstance().modeTexts[2]);

    onEvent((byte) 14);
  }

  public final void handleKeys(int key) {
    // After an interruption any non-zero key only resumes the screen and is otherwise ignored.
    if (interrupted) {
      if (key != 0) {
        interrupted = false;
        setActive(true);
      }
      return;
    }
    switch (screenState) {
      case 14:
        if (dialogVisible) {
          // With the intro dialog up, confirm keys close it and restart the clock so the countdown
          // starts only once play begins.
          if (hasFlag(key, 49184)) {
            dialogVisible = false;
            textPanel.reset();
            timer.restart();
          } else if (hasFlag(key, 2304)) {
            textPanel.scrollDown();
          } else if (hasFlag(key, 1028)) {
            textPanel.scrollUp();
          }
          break;
        }
        if (GameState.getInstance().getPaused()) {
          // mode 1 (restart) or 2 (quit) is awaiting confirmation: 65536 cancels, 32768 confirms.
          // Restart reloads the level index returned by getBonusCount; quit hands control back to
          // world and drops the text panel.
          if (mode > 0) {
            if (hasFlag(key, 65536)) {
              mode = 0;
            } else if (this.hasFlag(key, 32768)) {
              if (mode == 1) {
                loadLevel(GameState.getInstance().getBonusCount());
                mode = 0;
              } else if (mode == 2) {
                mode = 0;
                world.onEvent((byte) 3);
                GameCanvas.setScreen(world);
                textPanel = null;
                System.gc();
              }
            }
            updateTouchRegions();
            return;
          }
          handleKey(key);
          if (hasFlag(key, 49184)) {
            // Menu options: 0 resumes, 1 and 2 open the restart and quit confirmations, 3 and 4
            // hand off to world with events 7 and 4, leaving this screen as the one to return to.
            switch (options[selected]) {
              case 0:
                selected = -1;
                GameState.getInstance().setPaused(false);
                break;
              case 1:
                mode = 1;
                break;
              case 2:
                mode = 2;
                break;
              case 3:
                world.setNextScreen(this);
                world.onEvent((byte) 7);
                GameCanvas.setScreen(world);
                break;
              case 4:
                world.setNextScreen(this);
                world.onEvent((byte) 4);
                GameCanvas.setScreen(world);
                break;
            }
          }
          break;
        }
        // Input is ignored while a flip animation runs; this returns before the touch regions are
        // rebuilt.
        if (status != -1) {
          return;
        }
        if (hasFlag(key, 65536)) {
          selected = 0;
          GameState.getInstance().setPaused(true);
        }
        if ((key & 0x1010) != 0) {
          if (selX == 0)
            selX = 7;
          else
            selX--;
        } else if ((key & 0x2040) != 0) {
          if (selX == 7)
            selX = 0;
          else
            selX++;
        } else if ((key & 0x404) != 0) {
          if (selY == 0)
            selY = 7;
          else
            selY--;
        } else if ((key & 0x900) != 0) {
          if (selY == 7)
            selY = 0;
          else
            selY++;
        } else if (hasFlag(key, 16416)) {
          // Empty cells and cells whose flags are non-zero cannot be picked, and picking the
          // already uncovered cell again is ignored.
          if (cells[selY][selX] == null || cells[selY][selX].getFlags() != 0) {
            break;
          }
          if (sx != -1) {
            if (sx == selY && sy == selX) {
              break;
            }
            // Starting the animation is all a pick does here; render records the first pick or
            // compares the second when the frames end.
            status = 0;
          } else {
            status = 0;
          }
        } else if (hasFlag(key, 32768)) {
          world.setNextScreen(this);
          world.onEvent((byte) 4);
          GameCanvas.setScreen(world);
        }

        break;
      case 19:
        // Both outcomes use the same keys: 65536 returns to world with event 3, confirm calls
        // world.enterLevel.
        if (win) {
          if (hasFlag(key, 65536)) {
            world.onEvent((byte) 3);
            GameCanvas.setScreen(world);
          } else if (hasFlag(key, 49184)) {
            world.enterLevel();
          }
        } else {
          if (hasFlag(key, 65536)) {
            world.onEvent((byte) 3);
            GameCanvas.setScreen(world);
          } else if (hasFlag(key, 49184)) {
            world.enterLevel();
          }
        }
        break;

    }
    updateTouchRegions();
  }

  public final void setActive(boolean active) {
    super.setActive(active);
    updateTouchRegions();
  }

  /**
   * key is a touch region index. During a flip all taps are refused; in the pause menu the first
   * tap on an option only highlights it and returns false. In play, indexes below 64 decode
   * row-major, e.g. 19 gives column 3 and row 2, matching the order updateTouchRegions adds cell
   * regions.
   */
  public final boolean hitTest(int key) {
    switch (screenState) {
      case 14:
        if (status != -1) {
          return false;
        } else if (GameState.getInstance().getPaused()) {
          if (key < options.length) {
            if (selected != key) {
              selected = (byte) key;
              return false;
            }
          }
        } else if (dialogVisible) {
          Logger.debug("====dasasdfas");
        } else if (key < 8 * 8) {
          selX = key % 8;
          selY = (key - selX) / 8;
        }
        break;

      default:
        break;
    }

    return true;
  }

  public final void render(Graphics g) {
    if (GameState.getInstance().getPaused()) {
      drawConfirmDialog(g);
      BaseScreen.drawContinueHint(g);
      return;
    }

    GraphicsUtil.drawImageAt(g, ResourceLoader.loadImage("/pbg.png"), 0, 0, 0);

    GameState.drawCountdown(g);

    if (cells != null) {
      for (int y = 0; y < 8; y++) {
        for (int x = 0; x < 8; x++) {
          if (cells[y][x] == null) {
            continue;
          }
          // Flip state machine, advanced once per render call: status 0..2 draws the three frames
          // of fz.png. At 3 a first pick is recorded and the animation ends. For a second pick,
          // statuses 3..9 show it face up, and at 10 equal variants set both cells' flags to 2 and
          // count a pair; otherwise both go back face down.
          if (status != -1 && y == selY && x == selX) {
            if (status < 3) {
              Image image = ResourceLoader.loadImage("/fz.png");
              // The sheet is split into three equal columns and drawn centred on the cell (anchor
              // 3).
              GraphicsUtil.drawRegion(g, image, status % 3 * (image.getWidth() / 3), 0, image.getWidth() / 3,
                  image.getHeight(), 0, GridCell.cellToX(x), GridCell.cellToY(y), 3);
              status++;
            } else if (sx == -1) {
              sx = selY;
              sy = selX;
              status = -1;
            } else {
              if (status < 10) {
                cells[y][x].draw(g, y, x, true);
                status++;
              } else {
                if (cells[sx][sy].variant == cells[selY][selX].variant) {
                  cells[sx][sy].setFlags((byte) 2);
                  cells[selY][selX].setFlags((byte) 2);
                  sx = -1;
                  sy = -1;
                  status = -1;
                  foundedPair++;
                } else {
                  sx = -1;
                  sy = -1;
                  status = -1;
                }
              }
            }
          } else if (y == sx && x == sy) {
            cells[y][x].draw(g, y, x, true);
          } else {
            // Cells with non-zero flags are matched and stay face up; the rest show the shared
            // face-down tile.
            if (cells[y][x].getFlags() != 0) {
              cells[y][x].draw(g, y, x, false);
            } else {
              wrong.draw(g, y, x, false);
            }
          }
        }
      }
    }
    GraphicsUtil.drawImageAt(g, ResourceLoader.loadImage("/fouce.png"), GridCell.cellToX(selX), GridCell.cellToY(selY), 3);

    MenuRenderer.drawChoiceBar(g, 0, MenuRenderer.VALUE_3);
    drawSkipHint(g);

    if (screenState == 19) {

      MenuRenderer.drawBackground(g);
      Image res = ResourceLoader.loadImage("/result.png");

      // result.png holds two stacked halves: the top half is drawn for a win, the bottom half for
      // a loss, centred horizontally at y 100.
      GraphicsUtil
          .drawRegion(g, res, 0, win ? 0 : res.getHeight() >> 1, res.getWidth(), res.getHeight() >> 1, 0, this.screenWidth >> 1, 100, 17);
      MenuRenderer.drawChoiceBar(g, MenuRenderer.VALUE_4, MenuRenderer.VALUE_1);
    }
    BaseScreen.drawContinueHint(g);

  }

  public final void onEvent(byte event) {
    this.screenState = event;
    switch (screenState) {
      case 14:
        timer.restart();
        break;
    }

    // advanceTurn runs on every event while win is true, including the switch to 19 when the last
    // pair is found.
    if (win) {
      GameState.getInstance().advanceTurn();
    }

    updateTouchRegions();
  }

  public final void update() {
    // Skips updates only when the dialog is visible and the screen is interrupted at the same
    // time.
    if (BaseScreen.dialogVisible && BaseScreen.interrupted) {
      return;
    }
    switch (screenState) {
      case 14:
        if (cells != null) {
          for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
              // Flags value 3 removes the cell and adds 10 points; this code only ever sets flags
              // to 2.
              if (cells[i][j] != null && cells[i][j].getFlags() == 3) {
                cells[i][j] = null;
                GameState.getInstance().addCurrentScore(10);
              }
            }
          }
        }
        // Level 0 has 24 values, so 6 matched pairs win. The win check comes before the timeout,
        // so a final match on the last tick still counts as a win.
        if (foundedPair == levelLayouts[level].length / 4) {
          win = true;
          onEvent((byte) 19);
        } else if (timer.getCountdown() == 0) {
          win = false;
          onEvent((byte) 19);

        }
        break;
    }
  }

  public final void updateTouchRegions() {
    // Touch regions are built only on devices that report pointer events.
    if (!GameMidlet.getGameCanvas().hasPointerEvents())
      return;
    BaseScreen.resetTouchKeys();
    switch (screenState) {
      case 14:
        if (BaseScreen.dialogVisible) {
          // While the intro dialog is up, one region covering all but the bottom 20 pixels sends
          // key 32768.
          BaseScreen.addTouchRegion(32768, 0, 0, this.screenWidth, this.screenHeight - 20);
        } else if (GameState.getInstance().getPaused()) {
          addConfirmButtons();

        } else {
          int x = 0;
          int y = 0;
          int w = 0;
          int h = 0;

          // one touch region per grid cell
          for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
              w = GridCell.cellToX(j);
              h = GridCell.cellToY(i);
              // Each cell region is centred on the cell's drawn centre and is one pixel smaller
              // than a tile in each direction, so neighbouring regions do not overlap; all send
              // key 16384.
              x = w - (GameState.tileWidth >> 1);
              y = h - (GameState.tileHeight >> 1);

              w = GameState.tileWidth - 1;
              h = GameState.tileHeight - 1;
              BaseScreen.addTouchRegion(16384, x, y, w, h);

            }
          }
        }

        break;
    }
    addLeftTouch();
    addRightTouch();
    BaseScreen.registerTouchKeys();
  }

  // per level: groups of four values, the row and column of both tiles of a pair
  private int[][] levelLayouts = new int[9][];

}
