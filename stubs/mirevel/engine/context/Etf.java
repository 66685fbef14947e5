// Stand-in of the platform, which can't be had: only what the redo module calls.
package mirevel.engine.context;

import org.dom4j.Element;

import mirevel.context.Context;

/**
 * The stack of the message's Etf elements, kept in the thread's context.
 */
public class Etf {
    public static void push(Element etf) {
        Context.pushInstance(Etf.class, etf);
    }

    public static Element peek() {
        return (Element) Context.peekInstance(Etf.class);
    }
}
