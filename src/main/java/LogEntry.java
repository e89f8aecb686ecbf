/**
 * 日志类，继承于Object，负责维护日志内的信息，并提供输出时的格式化。
 * @see Object
 */
public final class LogEntry {
	
	private LogLevel level; //日志等级
	private String message; //日志信息
    
    /**
     * 日志单元构造函数。
     * @param logLevel 日志等级
     * @param text 日志信息
     */
    protected LogEntry(LogLevel logLevel, String text) {
        this.update(logLevel, text);
    }
    
    /**
     * 更新日志单元信息。
     * @param logLevel 日志等级
     * @param text 日志信息
     */
    protected final void update(LogLevel logLevel, String text) {
        this.level = logLevel;
        this.message = text;
        System.currentTimeMillis();
    }

    /**
     * 返回日志单元的信息文本。
     * @return 格式化文本[日志等级]日志信息
     */
    public final String toString() {
        return (new StringBuffer("[")).append(this.level).append("] ").append(this.message).toString();
    }
}
