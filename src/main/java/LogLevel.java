/**
 * Fixed, ordered log levels. Each has a label that toString prints and a rank that Logger compares
 * with its threshold. A higher rank is more severe, and Off is highest.
 */
public final class LogLevel {
    public static final LogLevel DEBUG = new LogLevel("Debug", 1);
    public static final LogLevel INFO = new LogLevel("Info", 2);

    static {
        new LogLevel("Warn", 3);
    }

    public static final LogLevel ERROR = new LogLevel("Error", 4);
    public static final LogLevel OFF = new LogLevel("Off", 5);
    protected final int level;
    private String label;

    private LogLevel(String label, int level) {
        this.label = label;
        this.level = level;
    }

    public final String toString() {
        return label;
    }
}
