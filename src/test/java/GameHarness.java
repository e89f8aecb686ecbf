import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: boots GameMidlet in MicroEmulator, headless and in this JVM (once per test class: the build
 * forks a JVM for each), presses the host's key codes through GameCanvas and reads what the game holds.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static GameScreen game;
    /** The screen that the canvas showed as soon as the host had started the MIDlet. */
    static Scene firstScreen;

    /** Starts the MIDlet as the host does and waits until the splash has handed over to GameScreen. */
    static GameScreen boot() {
        if (game == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "GameMidlet"});
            firstScreen = screen();
            waitFor("GameScreen after the splash", () -> screen() instanceof GameScreen);
            game = (GameScreen) screen();
        }
        return game;
    }

    /** The GameScreen's page: 0 sound question, 2 cover, 101 opening, 3 menu, 4 info, 5 instructions, 7 sound, 8 map, 9 story, 15 ranking, 18 exit. */
    static int page(GameScreen game) {
        return ((Byte) get(game, "screenState")).byteValue();
    }

    /** Boots if needed, passes the opening with sound off, and comes back to the main menu as the game does. */
    static GameScreen menu() {
        GameScreen game = boot();
        if (page(game) == 0) {
            press(RIGHT_SOFT);
            press(FIRE);
            press(RIGHT_SOFT);
        } else if (page(game) != 3 || screen() != game) {
            game.onEvent((byte) 3);
            GameCanvas.setScreen(game);
        }
        waitFor("the main menu", () -> page(game) == 3);
        while (((Byte) get(game, "menuCursor")).byteValue() != 0) {
            press(UP);
        }
        return game;
    }

    /** The test's own call that records the paid SMS, as a successful send does; the gate reads it back. */
    static void pay() {
        PayRecordStore.writeRecord(1, "payRecode_RRTE62");
        new PayRecordStore();
    }

    /** Main menu item: 0 start, 1 time challenge, 2 sound, 3 info, 4 instructions. */
    static void open(int item) {
        GameScreen game = menu();
        press(DOWN, item);
        press(FIRE);
    }

    /** GameState as the next start of the MIDlet reads it back from the record store; the running one stays. */
    static GameState reloaded() {
        GameState running = GameState.getInstance();
        set(null, GameState.class, "instance", null);
        try {
            return GameState.getInstance();
        } finally {
            set(null, GameState.class, "instance", running);
        }
    }

    static GameState state() {
        return GameState.getInstance();
    }

    static Scene screen() {
        return (Scene) get(null, GameCanvas.class, "screen");
    }

    /** A key pressed and released on the phone, with a few frames of the game loop between. */
    static void press(int keyCode) {
        GameCanvas canvas = GameMidlet.getGameCanvas();
        canvas.keyPressed(keyCode);
        waitFor("the game loop to take the key", () -> (Integer) get(canvas, "pressedKeys") == 0);
        sleep(130);
        canvas.keyReleased(keyCode);
        sleep(130);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** The strings that the current screen draws in one frame, painted on the host's event thread like a frame. */
    static String screenText() {
        final StringBuffer text = new StringBuffer();
        final Graphics recorder = new Recorder(Image.createImage(320, 240).getGraphics(), text);
        final boolean[] done = new boolean[1];
        Display.getDisplay(GameMidlet.getInstance()).callSerially(() -> {
            try {
                screen().render(recorder);
            } finally {
                done[0] = true;
            }
        });
        waitFor("a frame", () -> done[0]);
        return text.toString();
    }

    /** Paints into an off-screen image of the host and keeps the strings drawn. */
    static final class Recorder extends Graphics {
        private final Graphics g;
        private final StringBuffer text;

        Recorder(Graphics g, StringBuffer text) {
            this.g = g;
            this.text = text;
        }

        public void drawString(String s, int x, int y, int anchor) {
            text.append(s).append('\n');
            g.drawString(s, x, y, anchor);
        }

        public void drawImage(Image img, int x, int y, int anchor) { g.drawImage(img, x, y, anchor); }
        public void drawRegion(Image img, int xs, int ys, int w, int h, int t, int x, int y, int anchor) {
            g.drawRegion(img, xs, ys, w, h, t, x, y, anchor);
        }
        public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
        public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
        public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
        public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
        public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
        public int getClipX() { return g.getClipX(); }
        public int getClipY() { return g.getClipY(); }
        public int getClipWidth() { return g.getClipWidth(); }
        public int getClipHeight() { return g.getClipHeight(); }
        public void setColor(int rgb) { g.setColor(rgb); }
        public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
        public int getColor() { return g.getColor(); }
        public void setFont(Font font) { g.setFont(font); }
        public Font getFont() { return g.getFont(); }
    }

    static Object get(Object target, Class type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object target, String name) {
        return get(target, target.getClass(), name);
    }

    static void set(Object target, Class type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
