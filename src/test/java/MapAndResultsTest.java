import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 10, 13 and 16: the map, a level's result pages, and GameState kept in the record store. */
public class MapAndResultsTest extends GameHarness {
    /** From the main menu through scene 0 (skipped) to the map, then select enters the level. */
    private static StageScreen enterLevelZero(GameScreen game) {
        open(0);
        press(RIGHT_SOFT);
        assertEquals(8, page(game));
        press(FIRE);
        StageScreen stage = (StageScreen) screen();
        waitFor("the level-start dialog", () -> BaseScreen.dialogVisible);
        press(FIRE);
        press(FIRE);
        return stage;
    }

    /** Keys act on the map once the flag has stopped scrolling. */
    private static void walk(GameScreen game, int key) {
        waitFor("the flag", () -> (Integer) get(game, "speedX") == 0 && (Integer) get(game, "speedY") == 0);
        press(key);
    }

    @Test
    public void oneReaderReadsASecondPacketAfterTheFirst() {
        PacketWriter writer = new PacketWriter();
        writer.flatSize = 9992;
        writer.writeInt(7);
        byte[] packet = writer.toBytes();
        PacketReader reader = new PacketReader();
        reader.readPacket(new ByteArrayInputStream(packet));
        assertEquals(7, reader.readInt());
        reader.readPacket(new ByteArrayInputStream(packet));
        assertEquals(9992, reader.flatSize);
        assertEquals(7, reader.readInt());
    }

    @Test
    public void theRegisterKeepsItsLastVisibleRowOnceRevealed() {
        boot();
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < 12; i++) {
            names.append(GameState.heroNames[i]).append('\n');
        }
        // laid out as StageScreen lays out the register of names: ten rows fit
        TextPager register = new TextPager();
        register.layout(names.toString(), Fonts.plainFont, 10, 80, 300, 130, 0);
        register.startAnimating((byte) 2);
        StringBuffer drawn = new StringBuffer();
        Graphics g = new Recorder(Image.createImage(320, 240).getGraphics(), drawn);
        for (int frame = 0; frame < 20; frame++) {
            drawn.setLength(0);
            register.paint(g);
        }
        assertTrue(drawn.toString().contains(GameState.heroNames[9]));
    }

    @Test
    public void lostAndWonLevelsShowTheirResultsAndTheMapWalksBetweenLevelsReached() {
        GameScreen game = boot();
        pay();
        state().clearFirstLaunch(false);

        // lost: the clock reaches 0; right soft goes to the menu
        StageScreen stage = enterLevelZero(game);
        ClockTicker.getInstance().setCountdown(0);
        waitFor("the result page", () -> (Integer) get(stage, "screenState") == 19);
        assertEquals(0, state().getOutcome());
        press(RIGHT_SOFT);
        assertTrue(screen() == game);
        assertEquals(3, page(game));

        // won: the score, the decoded name, the register of names, then the map at the next level
        enterLevelZero(game);
        state().setOutcome(1);
        waitFor("the result page and the next level", () -> (Integer) get(stage, "screenState") == 19 && state().getLevel() > 0);
        assertTrue(screenText().contains("密码石被破解为："));
        assertEquals(1, state().getLevel());
        press(FIRE);
        assertEquals(20, get(stage, "screenState"));
        assertTrue(screenText().contains(GameState.heroNames[0]));
        press(FIRE);
        assertTrue(screen() == game);
        assertEquals(8, page(game));

        // kept: the next start reads back the highest level and resumes there
        GameState saved = reloaded();
        assertEquals(1, saved.getMaxLevel());
        assertEquals(1, saved.getLevel());
        assertTrue(!saved.getFirstLaunch());

        // the map walks only between the levels reached
        walk(game, RIGHT);
        assertEquals(0, state().getLevel());
        walk(game, RIGHT);
        assertEquals(0, state().getLevel());
        walk(game, LEFT);
        assertEquals(1, state().getLevel());
        walk(game, LEFT);
        assertEquals(1, state().getLevel());

        // right soft returns to the menu; 开始游戏 past level 0 opens the map itself
        walk(game, RIGHT_SOFT);
        assertEquals(3, page(game));
        open(0);
        assertEquals(8, page(game));

        // level 1 is a bonus level: its story scene first, then the memory game
        walk(game, FIRE);
        assertEquals(9, page(game));
        assertEquals(1, ((StoryScreen) get(game, "popup")).getScene());
        press(RIGHT_SOFT);
        assertTrue(screen() instanceof MemoryGameScreen);
    }
}
