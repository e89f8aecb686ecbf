import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.microemu.app.Headless;

/**
 * Test helper: boots GameMidlet in MicroEmulator, headless and in this JVM (once per test class: the build
 * forks a JVM for each), presses the host's key codes through GameCanvas and reads what the game holds.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean booted = false;
    /** The screen that the canvas showed as soon as the host had started the MIDlet. */
    static Scene firstScreen;

    /** Starts the MIDlet as the host does and waits until the splash has handed over to GameScreen. */
    static GameScreen boot() {
        if (!booted) {
            booted = true;
            Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "GameMidlet"});
            firstScreen = screen();
        }
        waitFor("GameScreen after the splash", () -> screen() instanceof GameScreen);
        return (GameScreen) screen();
    }

    static Scene screen() {
        return (Scene) get(null, GameCanvas.class, "screen");
    }

    /** A key pressed and released on the phone, with a few frames of the game loop between. */
    static void press(int keyCode) {
        GameCanvas canvas = GameMidlet.getGameCanvas();
        canvas.keyPressed(keyCode);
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

    /** The strings that the current screen draws in one frame, drawn on the host's event thread like a paint. */
    static String screenText() {
        final StringBuffer text = new StringBuffer();
        final Graphics recorder = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }
        };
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
