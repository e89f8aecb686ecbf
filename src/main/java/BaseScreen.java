/*
 * Shared base for game screens: it owns one static AudioPlayer, a static set of touch regions and
 * the pause-menu, confirmation and text-dialog drawing that subclasses reuse. Subclasses build
 * touch input in this order: resetTouchKeys, addTouchRegion for each area, then registerTouchKeys
 * to install the set on the canvas. Key codes are tested as bitmasks through hasFlag, so one check
 * can match several keys. setActive pauses the looping music on hide and sets the static
 * interrupted flag, which stops resume on show and makes drawContinueHint draw its prompt.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen implements Scene {
    // 全局单例
    public static AudioPlayer audio = new AudioPlayer();
    /**
     * Replaced by every constructor on pointer devices, so all screens share whichever set was
     * made last.
     */
    private static HitRegions touchKeys = null;

    public GameState state = GameState.getInstance();
    protected int screenWidth;
    protected int screenHeight;

    public static boolean interrupted = false;

    protected int selected;

    /**
     * Row numbers into the five-row word sprite sheets, one per pause-menu entry.
     */
    protected int[] options;

    /**
     * Selects the drawConfirmDialog view: 0 or less shows the menu, 1 the restart prompt, 2 the
     * return-to-menu prompt.
     */
    protected int mode;

    public static boolean dialogVisible = false;
    protected TextPager textPanel;

    public BaseScreen() {
        this.screenWidth = GameConfig.getInstance().getWidth();
        this.screenHeight = GameConfig.getInstance().getHeight();
        this.selected = -1;
        this.options = new int[]{0, 1, 2, 3, 4};
        this.mode = 0;
        this.textPanel = null;
        GameCanvas mainGameCanvas=GameMidlet.getGameCanvas();
        if (mainGameCanvas.hasPointerEvents()) {
            touchKeys = new HitRegions();
        }
    }

    @Override
    public void setActive(boolean active) {
        if (active) {
            // While interrupted is still true, showing the screen does not resume the music.
            if (!interrupted) {
                audio.resume();
            }
        } else {
            audio.pause();
            interrupted = true;
        }
    }

    /**
     * Example: with flag 2304 (bits 256 and 2048), a key code having either bit set matches.
     */
    protected static boolean hasFlag(int mask, int flag) {
        return (mask & flag) != 0;
    }

    public static void playSound(String soundPath, int loop) {

        if (GameState.getInstance().getSoundEnabled()) {
            try {
                audio.play(soundPath, loop);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public abstract void handleKeys(int keyCode);

    @Override
    public abstract void update();

    @Override
    public abstract void render(Graphics g);

    @Override
    public abstract boolean hitTest(int index);

    public abstract void onEvent(byte eventType);

    protected final void addLeftTouch() {
        // A 47 by 19 hit area in the bottom-left corner; addRightTouch mirrors it on the right
        // with code 65536, the code handleKey treats as closing the menu.
        addTouchRegion(32768, 0, screenHeight - 19, 47, 19);
    }

    protected final void addRightTouch() {
        addTouchRegion(65536, screenWidth - 47, screenHeight - 19, 47, 19);
    }

    protected static void resetTouchKeys() {
        if (touchKeys != null) {
            // The old set's region list is cleared before a new set is made, whether or not the
            // device has pointer input.
            touchKeys.regions = null;
        }
        touchKeys = new HitRegions();
    }

    protected static void registerTouchKeys() {
        if (touchKeys == null) {
            throw new NullPointerException("setTouchkey(): tkey \ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
        }
        // Throws unless a set exists, which on devices without pointer input means resetTouchKeys
        // must have been called first.
        GameMidlet.getGameCanvas().setPointerHandler(touchKeys);
    }

    public static void addTouchRegion(int keyCode, int x, int y, int w, int h) {
        // Skipped without pointer input, where touchKeys may never have been created.
        if (GameMidlet.getGameCanvas().hasPointerEvents()) {
            touchKeys.addRegion(keyCode, x, y, w, h);
        }
    }

    protected final void drawConfirmDialog(Graphics g) {
        if (!state.getPaused()) {
            return;
        }

        // Draws only while the game state is paused.
        if (mode <= 0) {
            MenuRenderer.drawTitle(g, 0);

            // The first menu draw highlights the top entry.
            if (selected < 0) {
                selected = 0;
            }

            int centerX = screenWidth >> 1;
            int y = 40;

            ResourceLoader.loadImage("/s_word0.png");
            Image startImg = null;

            // Each entry takes one fifth of the sheet's height, row options[i]; e.g. a 150-pixel
            // sheet gives 30-pixel rows and entry 2 starts at source y 60. The selected entry
            // comes from s_word1, the others from s_word0, stacked 30 pixels apart from y 40.
            for (int i = 0; i < options.length; i++) {
                if (i == selected) {
                    startImg = ResourceLoader.loadImage("/s_word1.png");
                } else {
                    startImg = ResourceLoader.loadImage("/s_word0.png");
                }

                GraphicsUtil.drawRegion(
                        g,
                        startImg,
                        0,
                        (startImg.getHeight() / 5) * options[i],
                        startImg.getWidth(),
                        startImg.getHeight() / 5,
                        0,
                        centerX,
                        y,
                        Graphics.TOP | Graphics.HCENTER
                );
                y += 30;
            }
        } else {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setFont(Fonts.plainFont);
            g.setColor(0xFFFFFF);

            if (mode == 1) {
                g.drawString("确定重新游戏？",
                        screenWidth >> 1,
                        screenHeight >> 1,
                        Graphics.BOTTOM | Graphics.HCENTER);
            } else if (mode == 2) {
                g.drawString("确定返回主菜单？",
                        screenWidth >> 1,
                        screenHeight >> 1,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
        }

        MenuRenderer.drawChoiceBar(g, 0, MenuRenderer.LABEL_DIALOG_RIGHT);
    }

    protected final void addConfirmButtons() {
        int centerX = screenWidth >> 1;
        int y = 90;

        for (int i = 0; i < options.length; i++) {
            // Every entry gets a 100 by 28 area centred horizontally, starting at y 90 and 30
            // pixels apart, and all report code 16384.
            addTouchRegion(
                    16384,
                    centerX - 50,
                    y,
                    100,
                    28
            );
            y += 30;
        }
    }

    protected final void handleKey(int keyCode) {
        if (hasFlag(keyCode, 2304)) {
            // Moves down and wraps, so from the last entry (4) it goes to 0.
            selected = (selected == options.length - 1) ? 0 : selected + 1;
        } else if (hasFlag(keyCode, 1028)) {
            selected = (selected == 0) ? options.length - 1 : selected - 1;
        } else if (hasFlag(keyCode, 65536)) {
            selected = -1;
            state.setPaused(false);
        }
    }

    protected final void showText(String text) {
        if (textPanel == null) {
            textPanel = new TextPager();
        }
        dialogVisible = true;
        // Lays the text out 15 pixels from the left in a box 30 pixels narrower than the screen
        // and 120 high; drawSkipHint later moves it to (15, 60).
        textPanel.layout(text, Fonts.plainFont, 15, 0, screenWidth - 30,
                120, 0);
        textPanel.setAlignCenter(2);
        textPanel.startAnimating((byte) 2);
        textPanel.setColor(0xB00303);
    }

    protected final void drawSkipHint(Graphics g) {
        if (dialogVisible) {
            MenuRenderer.drawBackground(g);
            Image img = ResourceLoader.loadImage("/kuang.png");
            GraphicsUtil.drawImageAt(g, img, screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
            textPanel.setPosition(15, 60);
            textPanel.paint(g);
            // Y of the gap between the arrows: the top of the frame at 50 plus the text height
            // plus 17.
            int textY = 50 + textPanel.getHeight() + 10 + 7;

            Image arrow = ResourceLoader.loadImage("/jiant.png");
            // The arrow sheet is split into quarters: the top half holds the up arrow, the bottom
            // half the down arrow. Each frame uses the right column only when randomInt returns 1,
            // so the arrows flicker between the two columns.
            if (textPanel.canScrollUp()) {
                GraphicsUtil.drawRegion(
                        g,
                        arrow,
                        RandomUtil.randomInt(0, 1) == 1 ? (arrow.getWidth() >> 1) : 0,
                        0, (arrow.getWidth() >> 1), (arrow.getHeight() >> 1),
                        0,
                        screenWidth >> 1, textY - 1, Graphics.BOTTOM | Graphics.HCENTER);
            }

            if (textPanel.canScrollDown()) {
                GraphicsUtil.drawRegion(
                        g,
                        arrow,
                        RandomUtil.randomInt(0, 1) == 1 ? (arrow.getWidth() >> 1) : 0,
                        (arrow.getHeight() >> 1),
                        (arrow.getWidth() >> 1), (arrow.getHeight() >> 1),
                        0,
                        screenWidth >> 1, textY + 1, Graphics.TOP | Graphics.HCENTER);
            }

            g.setFont(Fonts.plainFont);
            g.setColor(0xff0000);
            if (GameMidlet.getGameCanvas().hasPointerEvents()) {
                g.drawString("点击跳过", screenWidth >> 1, screenHeight - 60,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("按5键跳过", screenWidth >> 1, screenHeight - 60,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public void updateTouchRegions() {
    }

    /**
     * Static, so it takes the screen size from GameConfig instead of the instance fields.
     */
    protected static void drawContinueHint(Graphics g) {

        if (interrupted) {
            MenuRenderer.drawBackground(g);
            g.setColor(0xff0000);
            g.setFont(Fonts.plainFont);
            if (GameMidlet.getGameCanvas().hasPointerEvents()) {
                g.drawString("点击继续", GameConfig.getInstance().getWidth() >> 1, GameConfig.getInstance().getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("任意键继续", GameConfig.getInstance().getWidth() >> 1, GameConfig.getInstance().getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
