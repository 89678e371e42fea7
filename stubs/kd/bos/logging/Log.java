package kd.bos.logging;

/** Stand-in for the host platform's Log: writes to java.util.logging. */
public interface Log {
    void info(String message);

    void warn(Throwable e);

    void error(Throwable e);

    void error(String message);

    void error(String message, Throwable e);
}
