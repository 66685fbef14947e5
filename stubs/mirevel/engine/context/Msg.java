// Stand-in of the platform, which can't be had: only what the redo module calls.
package mirevel.engine.context;

import java.util.HashMap;
import java.util.Map;

import mirevel.context.Context;

/**
 * The message a transaction runs in, kept in the calling thread's context.
 */
public class Msg {
    private final String messageId;
    final Map<String, Object> variables = new HashMap<>();

    private Msg(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Starts a message on the calling thread with an empty context: no Etf, variables or
     * instances carry over from what the thread ran before.
     */
    public static void BEGIN(String msgId, String appName, String type) {
        Context.clear();
        Context.pushInstance(Msg.class, new Msg(msgId));
    }

    static Msg current() {
        return (Msg) Context.peekInstance(Msg.class);
    }

    public static String getMessageId() {
        return current().messageId;
    }
}
