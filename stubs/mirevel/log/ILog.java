// Stand-in of the platform, which can't be had: only what the redo module calls.
package mirevel.log;

/**
 * Messages are String.format patterns.
 */
public interface ILog {
    void info(String fmt, Object... args);

    void error(String fmt, Object... args);

    void error(Throwable t, String fmt, Object... args);

    void ignore(Throwable t);
}
