package cn.peldevo.verify;

/**
 * One log entry handed to LogHandler.append; a log type of 1 makes it a sub log whose track is
 * its method.
 */
public class LogRecord {

    private final String method;
    private final Integer logType;
    private final boolean error;
    private final String message;
    private boolean firstLaunch;

    public LogRecord(String method, Integer logType, boolean error, String message) {
        this.method = method;
        this.logType = logType;
        this.error = error;
        this.message = message;
    }

    public String getMethod() {
        return method;
    }

    public Integer getLogType() {
        return logType;
    }

    public boolean isError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    public void setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
    }
}
