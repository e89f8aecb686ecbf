/**
 * Runs SmsScreen.runSendStep for one screen on its own thread, apart from key handling.
 */
final class RetryThread extends Thread {
    private SmsScreen screen;

    RetryThread(SmsScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        SmsScreen.runSendStep(this.screen);
    }
}
