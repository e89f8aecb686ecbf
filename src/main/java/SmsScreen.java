/*
 * Shows a paid text-message screen: it asks the player to send messages and reports progress. A
 * state byte picks both the pager text and what the keys do. onEvent sets the state and lays out
 * the matching text, and render and handleKeys branch on the same values. A send runs on a worker
 * thread through runSendStep, which shows the wait text, calls SmsSender and then moves to the
 * prompt, cancelled or failed state. Once PayRecordStore's count reaches the configured target,
 * the screen turns to state 30, which offers only a way back to the screen passed to showScreen.
 */
import javax.microedition.lcdui.Graphics;

public final class SmsScreen extends BaseScreen {
    private SmsSender sms = new SmsSender();
    private PayRecordStore sendCounter = new PayRecordStore();
    /**
     * States: 0 waiting, 1 prompt, 21 cancelled, 27 failed, 30 done. The constructor enters state
     * 1 through onEvent.
     */
    private byte state3 = 1;
    private static final int screenWidth2 = GameConfig.getInstance().getWidth();
    private static final int screenHeight2 = GameConfig.getInstance().getHeight();
    /**
     * Set by showScreen. Back key paths in states 1, 27 and 30 use it, so it must be set before
     * those keys arrive.
     */
    private BaseScreen nextScreen;
    private TextPager pager = new TextPager();

    public SmsScreen() {
        // The config must load before onEvent(1), because the state-1 text reads title, status and
        // message.
        this.sms.loadConfig(1);
        this.onEvent((byte) 1);
    }

    public final void render(Graphics graphics) {
        graphics.setFont(Fonts.plainFont);
        switch (this.state3) {
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                graphics.setColor(16777215);
                // Only the wait state moves the pager down to mid-height. The next onEvent call's
                // layout puts it back at (5, 5).
                this.pager.setPosition(5, screenHeight2 / 2);
                this.pager.paint(graphics);
                return;
            case 1:
                // Once the stored count reaches the target, painting the prompt switches the
                // screen to state 30.
                if (PayRecordStore.value >= this.sms.status) {
                    this.onEvent((byte) 30);
                    this.paintMenu(graphics);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                    graphics.setColor(16777215);
                    this.pager.paint(graphics);
                    // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which puts the send and
                    // back labels in the bottom corners.
                    graphics.drawString("\u70b9\u64ad", 2, screenHeight2 - 2, 36);
                    graphics.drawString("\u8fd4\u56de", screenWidth2 - 2, screenHeight2 - 2, 40);
                    graphics.drawString("\u4e0a/\u4e0b", screenWidth2 / 2 - 20, screenHeight2 - 2, 36);
                }
                return;
            case 21:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                graphics.setColor(16777215);
                this.pager.paint(graphics);
                graphics.drawString("\u8fd4\u56de", screenWidth2 - 2, screenHeight2 - 2, 40);
                return;
            case 27:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                graphics.setColor(16777215);
                this.pager.paint(graphics);
                graphics.drawString("\u8fd4\u56de", screenWidth2 - 2, screenHeight2 - 2, 40);
                return;
            case 30:
                this.paintMenu(graphics);
            // State 30 falls through into default, which draws nothing more.
            default:
        }
    }

    public final void handleKeys(int key) {
        // On touch devices, the left and right touch keys are rebuilt on every key event.
        if (GameMidlet.getGameCanvas().hasPointerEvents()) {
            BaseScreen.resetTouchKeys();
            this.addLeftTouch();
            this.addRightTouch();
            BaseScreen.registerTouchKeys();
        }

        switch (this.state3) {
            case 0:
            default:
                break;
            case 1:
                if (BaseScreen.hasFlag(key, 32768)) {
                    // The wait state is set before the thread starts, so the wait text shows while
                    // the send runs.
                    this.onEvent((byte) 0);
                    (new SendThread(this)).start();
                    break;
                }

                // There is no break here, so the scroll checks below still run in the same call.
                if (BaseScreen.hasFlag(key, 65536)) {
                    this.nextScreen.onEvent((byte) 3);
                    GameCanvas.setScreen(this.nextScreen);
                }

                if (BaseScreen.hasFlag(key, 1028)) {
                    this.pager.scrollUp();
                }

                if (BaseScreen.hasFlag(key, 2304)) {
                    this.pager.scrollDown();
                    return;
                }
                break;
            case 21:
                if (BaseScreen.hasFlag(key, 65536)) {
                    this.onEvent((byte) 1);
                    return;
                }
                break;
            case 27:
                // From the failure state, the same key retries the send on a new thread.
                if (BaseScreen.hasFlag(key, 32768)) {
                    this.onEvent((byte) 0);
                    (new RetryThread(this)).start();
                    return;
                }

                if (BaseScreen.hasFlag(key, 65536)) {
                    // The state goes back to the prompt before leaving, so the prompt is what
                    // shows when this screen is set again.
                    this.onEvent((byte) 1);
                    GameCanvas.setScreen(this.nextScreen);
                    return;
                }
                break;
            case 30:
                if (BaseScreen.hasFlag(key, 65536)) {
                    this.nextScreen.onEvent((byte) 3);
                    GameCanvas.setScreen(this.nextScreen);
                    return;
                }
        }

    }

    private void paintMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth2, screenHeight2);
        graphics.setColor(16777215);
        this.pager.paint(graphics);
        graphics.drawString("\u8fd4\u56de", screenWidth2 - 2, screenHeight2 - 2, 40);
    }

    public final void showScreen(BaseScreen next) {
        this.nextScreen = next;
        GameCanvas.setScreen(this);
    }

    public final boolean isComplete() {
        // Same test render uses to decide when to switch to state 30.
        return PayRecordStore.value >= this.sms.status;
    }

    public final boolean hitTest(int key) {
        return true;
    }

    public final void onEvent(byte state) {
        this.state3 = state;
        String text = null;
        switch (this.state3) {
            case 0:
                text = "\u6b63\u5728\u521d\u59cb\u5316...";
                break;
            case 1:
                // With a target of 3 and 1 stored, the text reads the title, "sent 1", "still need
                // 2", then the configured message.
                text = new StringBuffer(String.valueOf(this.sms.title)).append("\u60a8\u5df2\u7ecf\u53d1\u9001").append(PayRecordStore.value).append("\u6761,\u8fd8\u9700\u8981").append(this.sms.status - PayRecordStore.value).append("\u6761").append(this.sms.message).toString();
                break;
            case 21:
                text = "\u5df2\u53d6\u6d88\u53d1\u9001\u77ed\u4fe1";
                break;
            case 27:
                text = this.sms.text;
                break;
            case 30:
                text = this.sms.label;
        }

        // The text box is inset 5 pixels on each side, and 32 pixels of height are left for the
        // bottom labels. setAlignCenter sets centring whatever value it gets.
        this.pager.layout(text, Fonts.plainFont, 5, 5, screenWidth2 - 10, screenHeight2 - 32, 0);
        this.pager.setColor(16777215);
        this.pager.setAlignCenter(2);
    }

    public final void update() {
    }

    static void runSendStep(SmsScreen screen) {
        // State 0 is set again here, so a caller that skips it still shows the wait text.
        screen.onEvent((byte) 0);
        byte result;
        // Result codes: 0 sent, 1 refused by permission (shown as cancelled), -1 and 2 failed,
        // which offers a retry.
        switch (result = screen.sms.sendSms()) {
            case -1:
                screen.onEvent((byte) 27);
                break;
            case 0:
                // The shared count is incremented in memory and then stored under that record key,
                // so isComplete sees it at once.
                PayRecordStore.writeRecord(++PayRecordStore.value, "payRecode_RRTE62");
                screen.onEvent((byte) 1);
                break;
            case 1:
                screen.onEvent((byte) 21);
                break;
            case 2:
                screen.onEvent((byte) 27);
        }

    }
}
