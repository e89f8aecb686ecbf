/**
 * Runs SmsScreen.runSendStep for one screen on its own thread, apart from key handling.
 */
final class SendThread extends Thread {
    private SmsScreen screen;

    SendThread(SmsScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        SmsScreen.runSendStep(this.screen);
    }
}
