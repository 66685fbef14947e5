// Stand-in of the platform, which can't be had: only what the redo module calls.
package mirevel.engine.context;

import java.util.Map;

public class Var {
    /**
     * The variables of the thread's message.
     */
    public static Map getVariables() {
        return Msg.current().variables;
    }
}
