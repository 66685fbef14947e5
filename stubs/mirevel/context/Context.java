// Stand-in of the platform, which can't be had: only what the redo module calls.
package mirevel.context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances per thread, over one prototype shared by all threads.
 */
public class Context {
    private static final Context prototype = new Context();
    private static final ThreadLocal<Context> current = ThreadLocal.withInitial(Context::new);

    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();
    private final Map<Class<?>, Deque<Object>> stacks = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<Object>> added = new ConcurrentHashMap<>();

    public static Context getPrototype() {
        return prototype;
    }

    public void setInstance(Class<?> type, Object instance) {
        instances.put(type, instance);
    }

    /**
     * The instance the thread holds of type, else the prototype's, else null.
     */
    public static Object getInstance(Class<?> type) {
        Object instance = peekInstance(type);
        return instance != null ? instance : prototype.instances.get(type);
    }

    public static void pushInstance(Class<?> type, Object instance) {
        current.get().stacks.computeIfAbsent(type, t -> new ArrayDeque<>()).push(instance);
    }

    public static Object peekInstance(Class<?> type) {
        Deque<Object> stack = current.get().stacks.get(type);
        return stack == null ? null : stack.peek();
    }

    /**
     * Adds one of several instances kept under type.
     */
    public static void addInstance(Class<?> type, Object instance) {
        current.get().added.computeIfAbsent(type, t -> new ArrayList<>()).add(instance);
    }

    /**
     * Drops and returns what the thread added under type.
     */
    public static List<Object> removeInstances(Class<?> type) {
        List<Object> list = current.get().added.remove(type);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Starts the thread over with an empty context.
     */
    public static void clear() {
        current.remove();
    }
}
