// Stand-in of the platform, which can't be had: only what the redo module calls.
package mirevel.log;

import java.util.Arrays;
import java.util.List;

/**
 * Writes each entry as one line on standard output, with the log's name and the entry's level.
 * Entries below the log's level are left out.
 */
public class TdLogger implements IDailyLog {
    private static final List<String> LEVELS = Arrays.asList("DEBUG", "INFO", "WARN", "ERROR");
    private final String name;
    private String level;

    public TdLogger(String name, String level) {
        this.name = name;
        this.level = level;
    }

    public void setLogLevel(String level) {
        this.level = level;
    }

    @Override
    public ILog createMsgLogger(String name, String level) {
        return new TdLogger(name, level);
    }

    @Override
    public void info(String fmt, Object... args) {
        write("INFO", String.format(fmt, args));
    }

    @Override
    public void error(String fmt, Object... args) {
        write("ERROR", String.format(fmt, args));
    }

    @Override
    public void error(Throwable t, String fmt, Object... args) {
        write("ERROR", String.format(fmt, args) + ": " + t);
    }

    @Override
    public void ignore(Throwable t) {
        write("DEBUG", "ignored: " + t);
    }

    private void write(String entryLevel, String text) {
        if (LEVELS.indexOf(entryLevel) >= LEVELS.indexOf(level)) {
            System.out.println("[" + name + "] " + entryLevel + " " + text);
        }
    }
}
