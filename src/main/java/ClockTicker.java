/*
 * A single shared timer task that wakes every second and does two jobs. First, it writes the
 * current GMT+8 time into digits[0..5] as tens and ones of hour, minute and second. Second, it
 * drives game timing, but only while GameState is not busy and no dialog is visible. In mode 1 it
 * deducts 50 through addScoreAndEnergy every fourth tick. Otherwise, if frozenTicks is -1, it
 * counts countdown down to zero and removes one charge every nine ticks; if not, it advances
 * frozenTicks.
 */
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public final class ClockTicker extends TimerTask {
	/**
	 * Created by the first getInstance call; the constructor starts the timer, so ticking begins
	 * from that call.
	 */
	private static ClockTicker instance;
	private Timer timer;
	private int[] digits;
	private int lastMinute;
	private int countdown;
	private int idleTicks;
	private int frozenTicks;
	private int drainTicks;

	private ClockTicker() {
		this.digits = new int[8];
		this.lastMinute = -1;
		this.countdown = 0;
		this.idleTicks = 0;
		// -1 means not frozen; any other value makes run count frozen ticks instead of countdown
		// and charge.
		this.frozenTicks = -1;
		this.drainTicks = -1;
		this.timer = new Timer();
		// A zero delay runs the first tick immediately, then once every 1000 ms.
		this.timer.schedule(this, 0L, 1000L);
	}

	public static ClockTicker getInstance() {
		if (instance == null) {
			instance = new ClockTicker();
		}

		return instance;
	}

	public final void run() {
		Calendar calendar;
		(calendar = Calendar.getInstance()).setTimeZone(TimeZone.getTimeZone("GMT+8"));
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int value;
		// split hour, minute and second into tens and ones digits
		if (this.lastMinute != calendar.get(Calendar.MINUTE)) {
			// Hour and minute digits are recomputed only when the minute changes; for example,
			// 23:47 gives 2,3,4,7.
			this.digits[0] = hour >= 20 ? 2 : (hour >= 10 ? 1 : 0);
			this.digits[1] = hour - this.digits[0] * 10;
			value = calendar.get(Calendar.MINUTE);
			this.digits[2] = value >= 50 ? 5 : (value >= 40 ? 4 : (value >= 30 ? 3 : (value >= 20 ? 2 : (value >= 10 ? 1 : 0))));
			this.digits[3] = value - this.digits[2] * 10;
			this.lastMinute = value;
		}

		value = calendar.get(Calendar.SECOND);
		this.digits[4] = value >= 50 ? 5 : (value >= 40 ? 4 : (value >= 30 ? 3 : (value >= 20 ? 2 : (value >= 10 ? 1 : 0))));
		this.digits[5] = value - this.digits[4] * 10;
		if (!GameState.getInstance().isBusy() && !BaseScreen.dialogVisible) {
			if (GameState.getInstance().getMode() == 1) {
				// drainTicks starts at -1, so the first deduction comes on the fifth tick and then
				// every fourth tick (0→3, then deduct).
				if (this.drainTicks < 3) {
					++this.drainTicks;
				} else {
					GameState.getInstance().addScoreAndEnergy(-50);
					this.drainTicks = 0;
				}
			} else if (this.frozenTicks == -1) {
				if (this.countdown > 0) {
					--this.countdown;
				}

				++this.idleTicks;
				// Charge drops once per nine ticks; after restart sets idleTicks to -1, the first
				// drop takes ten ticks.
				if (this.idleTicks >= 9) {
					GameState.getInstance().addCharge(-1);
					this.idleTicks = 0;
				}
			} else {
				++this.frozenTicks;
			}

		}
	}

	public final void restart() {
		if (GameState.getInstance().getMode() == 2) {
			this.setCountdown(100);
		} else {
			this.setCountdown(959);
		}

		GameState.getInstance().setCharge(6);
		this.idleTicks = -1;
	}

	public final int getCountdown() {
		return this.countdown;
	}

	public final void setCountdown(int countdown) {
		// Values are capped at 959, so 1200 becomes 959; negative values are stored unchanged.
		if (countdown >= 960) {
			countdown = 959;
		}

		this.countdown = countdown;
	}

	public final void resetIdle(int n) {
		this.idleTicks = 0;
	}

	public final int getFrozenTicks() {
		return this.frozenTicks;
	}

	public final void setFrozenTicks(int frozenTicks) {
		this.frozenTicks = frozenTicks;
	}
}
