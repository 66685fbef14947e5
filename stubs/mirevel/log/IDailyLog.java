// Stand-in of the platform, which can't be had: only what the redo module calls.
package mirevel.log;

public interface IDailyLog extends ILog {
    /**
     * A log of one message, at its own level.
     */
    ILog createMsgLogger(String name, String level);
}
