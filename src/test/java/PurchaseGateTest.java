import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: the SMS purchase gate in front of what follows a story page. */
public class PurchaseGateTest extends GameHarness {
    @Test
    public void gateStaysClosedUntilPaidAndSendingFailsHere() {
        open(0);
        GameScreen game = (GameScreen) screen();
        assertEquals(9, page(game));
        press(FIRE);
        waitFor("the purchase gate", () -> screen() instanceof SmsScreen);
        SmsScreen gate = (SmsScreen) screen();
        assertTrue(screenText().contains("还需要1条"));
        press(LEFT_SOFT);
        waitFor("the failure page", () -> ((Byte) get(gate, "state3")).byteValue() == 27);
        assertTrue(screenText().contains("短信发送失败"));
        assertEquals(0, PayRecordStore.value);
        // left soft retries, and fails again here
        press(LEFT_SOFT);
        waitFor("the failure page again", () -> ((Byte) get(gate, "state3")).byteValue() == 27);
        press(RIGHT_SOFT);
        assertTrue(screen() == game);
        assertEquals(9, page(game));
        // the story does not go on while unpaid
        press(FIRE);
        assertTrue(screen() instanceof SmsScreen);

        // paid by the test's own call: the open gate shows the paid page
        pay();
        waitFor("the paid page", () -> ((Byte) get(screen(), "state3")).byteValue() == 30);
        assertTrue(screenText().contains("您已成功开启完整游戏"));
        press(RIGHT_SOFT);
        assertTrue(screen() == game);
        // the gate passes: scene 10's one line ends and the training round opens
        open(0);
        press(FIRE);
        assertTrue(screen() instanceof StageScreen);
    }
}
