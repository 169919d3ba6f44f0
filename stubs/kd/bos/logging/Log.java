package kd.bos.logging;

/**
 * Stand-in for the host platform: a logger, writing to standard error.
 */
public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO " + name + " " + message);
    }

    public void error(String message) {
        System.err.println("ERROR " + name + " " + message);
    }

    public void error(String message, Throwable e) {
        error(message + " " + e);
    }
}
