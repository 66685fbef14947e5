// Stand-in of the platform, which can't be had: only what the redo module calls.
package mirevel.engine.context;

import mirevel.context.Context;
import mirevel.log.ILog;

/**
 * The message's log, seeded in the thread's context.
 */
public class Log {
    public static void seed(ILog log) {
        Context.pushInstance(Log.class, log);
    }

    public static void info(String fmt, Object... args) {
        ((ILog) Context.peekInstance(Log.class)).info(fmt, args);
    }
}
