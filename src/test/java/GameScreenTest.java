/*
 * Drives GameScreen's opening, main menu, sound, info and instructions pages with the host's key
 * codes through GameHarness. Each test checks the page number (as listed in GameHarness.page),
 * private fields read by reflection, and the strings captured from one rendered frame. All tests
 * in the class share one booted MIDlet, so each test first brings the screen to a known page,
 * either with menu() or by forcing page 0 with onEvent. State such as the sound setting carries
 * over from earlier tests, which is why tests compare against values they read at their start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 2 to 6 and 17: the opening, the main menu and its pages, hide and show. */
public class GameScreenTest extends GameHarness {
    @Test
    public void openingLeftSoftTurnsSoundOnThenCoverThenTheAnimationEndsOnTheMenu() {
        GameScreen game = boot();
        // The shared boot may already be past the opening, so the sound question is forced back.
        game.onEvent((byte) 0);
        assertTrue(screenText().contains("是否开启音效？"));
        press(LEFT_SOFT);
        assertTrue(state().getSoundEnabled());
        assertEquals("/bg.mid", get(BaseScreen.audio, "resourcePath"));
        // a sound plays as many times as asked
        BaseScreen.audio.stop();
        // Stopping first means this play sets a fresh loopCount that the next line can read.
        BaseScreen.playSound("/bg.mid", 1);
        assertEquals(1, get(BaseScreen.audio, "loopCount"));
        BaseScreen.audio.stop();
        BaseScreen.playSound("/bg.mid", -1);
        assertEquals(2, page(game));
        // Any key on the cover starts the opening animation (page 101): DOWN here, FIRE in the
        // next test.
        press(DOWN);
        assertEquals(101, page(game));
        waitFor("the opening animation to end on the menu", () -> page(game) == 3);
    }

    @Test
    public void openingRightSoftTurnsSoundOffAndRightSoftSkipsTheAnimation() {
        GameScreen game = boot();
        game.onEvent((byte) 0);
        press(RIGHT_SOFT);
        assertFalse(state().getSoundEnabled());
        assertEquals(2, page(game));
        press(FIRE);
        assertEquals(101, page(game));
        // Right soft skips the rest of the animation straight to the menu.
        press(RIGHT_SOFT);
        assertEquals(3, page(game));
    }

    @Test
    public void mainMenuCursorWrapsAndRightSoftAsksBeforeExit() {
        GameScreen game = menu();
        // menu() leaves the cursor at 0, so UP wraps to 4, the last of the five items, and DOWN
        // wraps back to 0.
        press(UP);
        assertEquals(4, ((Byte) get(game, "menuCursor")).byteValue());
        press(DOWN);
        assertEquals(0, ((Byte) get(game, "menuCursor")).byteValue());
        press(RIGHT_SOFT);
        assertEquals(18, page(game));
        assertTrue(screenText().contains("确定要退出游戏?"));
        // A second right soft cancels the exit question and returns to the menu.
        press(RIGHT_SOFT);
        assertEquals(3, page(game));
    }

    @Test
    public void soundPageTogglesAndReturns() {
        GameScreen game = menu();
        boolean before = state().getSoundEnabled();
        press(DOWN, 2);
        press(FIRE);
        assertEquals(7, page(game));
        // DOWN flips the setting and UP flips it back, so the test checks against the value read
        // before.
        press(DOWN);
        assertEquals(!before, state().getSoundEnabled());
        press(UP);
        assertEquals(before, state().getSoundEnabled());
        press(RIGHT_SOFT);
        assertEquals(3, page(game));
    }

    @Test
    public void infoPagesScrollListItemsAndGoBack() {
        GameScreen game = menu();
        press(DOWN, 3);
        press(FIRE);
        assertEquals(4, page(game));
        assertTrue(screenText().contains("游戏规则"));
        // rules: a page of text; up/down keep it open, select closes it
        press(FIRE);
        assertTrue(screenText().contains("剧情模式"));
        press(DOWN);
        press(UP);
        assertEquals(0, get(game, "subFocus"));
        press(FIRE);
        assertEquals(-1, get(game, "subFocus"));
        // 法宝: eight items, the cursor wraps; select shows the item's description
        press(DOWN, 2);
        press(FIRE);
        press(UP);
        assertEquals(7, get(game, "subFocus"));
        press(FIRE);
        assertTrue(screenText().contains("番天印"));
        press(FIRE);
        assertFalse(((Boolean) get(game, "confirming")).booleanValue());
        press(RIGHT_SOFT);
        // 其他: four items
        press(DOWN, 2);
        press(FIRE);
        press(UP);
        assertEquals(3, get(game, "subFocus"));
        press(FIRE);
        assertTrue(screenText().contains("时钟"));
        press(FIRE);
        press(RIGHT_SOFT);
        // The first right soft leaves the list and the second leaves the info page.
        press(RIGHT_SOFT);
        assertEquals(3, page(game));
    }

    @Test
    public void instructionsPageReturnsOnRightSoft() {
        GameScreen game = menu();
        // UP from item 0 wraps to item 4, the instructions.
        press(UP);
        press(FIRE);
        assertEquals(5, page(game));
        press(RIGHT_SOFT);
        assertEquals(3, page(game));
    }

    @Test
    public void hiddenGameWaitsForAKeyWhenShownAgain() {
        GameScreen game = menu();
        Display display = Display.getDisplay(GameMidlet.getInstance());
        // Showing a Form hides the canvas, as an incoming call would.
        display.setCurrent(new Form("call"));
        waitFor("the canvas to be hidden", () -> !GameMidlet.getGameCanvas().isShown());
        display.setCurrent(GameMidlet.getGameCanvas());
        waitFor("the canvas to be shown", () -> GameMidlet.getGameCanvas().isShown());
        assertTrue(screenText().contains("任意键继续"));
        // The first key after the canvas is shown again only dismisses the prompt and does not
        // move the cursor; the next DOWN moves it.
        press(DOWN);
        assertFalse(screenText().contains("任意键继续"));
        assertEquals(0, ((Byte) get(game, "menuCursor")).byteValue());
        press(DOWN);
        assertEquals(1, ((Byte) get(game, "menuCursor")).byteValue());
    }
}
