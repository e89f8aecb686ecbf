/**
 * 日志辅助类
 */
@SuppressWarnings("DuplicatedCode")
public final class Logger {
    /**
     * Ring holding the 25 most recent entries, with the oldest at readIndex and the newest at
     * writeIndex. Both indexes stay -1 until the first entry.
     */
    private static LogEntry[] logRing;
    private static int readIndex;
    private static int writeIndex;
    /**
     * A message is kept when this threshold's rank is not above the message's rank. At INFO, debug
     * calls are dropped and error calls kept; at OFF both are dropped.
     */
    private static LogLevel level;
    
    static {
        level = LogLevel.INFO;
        initRing();
    }

    public static LogLevel getLevel() {
        return level;
    }

    public static void setLevel(LogLevel logLevel) {
        level = logLevel;
    }

    /**
     * 日志打印，输出到系统默认标准错误打印流。
     * @param message 错误信息
     */
    public static void debug(String message) {
        if (level.level <= LogLevel.DEBUG.level) {
            log(message, LogLevel.DEBUG, null);
        }
    }

    /**
     * 调试日志打印。
     * <i>当调试日志队列满额，则当前日志信息覆盖游标位置，并向移动一位，清理队列的下一条日志信息。</i>
     * @param message 前缀信息
     */
    public static void debug(String message, Throwable ex) {
        if (level.level <= LogLevel.DEBUG.level) {
            log(message, LogLevel.DEBUG, ex);
        }
    }
    
    /**
     * 异常输出
     * @param message 输出信息
     * @param ex 输出异常
     */
    public static void error(String message, Throwable ex) {
        if (level.level <= LogLevel.ERROR.level) {
            log(message, LogLevel.ERROR, ex);
        }
    }
    
    /**
     * 控制台输出日志流，队列最多保留二十五条。
     * @param msg 首选换行输出的信息
     * @param level 日志等级
     * @param ex 包含异常自身格式文本以及堆栈信息
     */
    private static synchronized void log(String msg, LogLevel level, Throwable ex) {
        if (msg == null) {
            msg = "";
        }
        // The console line shows only msg, with the stack trace printed separately. The stored
        // entry gets msg plus a newline and the exception's toString.
        String output = msg;
        if (ex != null) {
            output = String.valueOf(output) + "\n" + ex.toString();
        }
        System.err.print("[");
        System.err.print(level);
        System.err.print("] ");
        System.err.println(msg);
        if (ex != null) {
            ex.printStackTrace();
        }

        // Once the ring is full, the slot after the newest holds the oldest entry. For example,
        // the 26th message lands in slot 0, reuses that LogEntry through update, and moves
        // readIndex to 1.
        writeIndex = (writeIndex + 1) % 25;
        if (writeIndex == readIndex) {
            logRing[writeIndex].update(level, output);
            readIndex = (readIndex + 1) % 25;
        } else {
            logRing[writeIndex] = new LogEntry(level, output);
            if (readIndex < 0) {
                readIndex = 0;
            }
        }
    }

    /**
     * 初始化日志队列
     */
    private static synchronized void initRing() {
        // The static block calls this after setting the level, so logging works from the first use
        // of the class.
        readIndex = -1;
        writeIndex = -1;
        logRing = new LogEntry[25];
    }
}
