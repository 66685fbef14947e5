// Stand-in of the platform, which can't be had: only what the redo module calls.
package mirevel.log;

public class LogFactory {
    public IDailyLog createDailyLog(String name, String level) {
        return new TdLogger(name, level);
    }
}
