// Stand-in of the platform, which can't be had: only what the redo module calls.
package mirevel.engine.tpel;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mirevel.RunnableFilter;
import mirevel.app.ITransContainer;
import mirevel.context.Context;

/**
 * The app's transactions, registered by service name.
 */
public class TdTransContainer implements ITransContainer {
    private final Map<String, Runnable> services = new ConcurrentHashMap<>();

    public void addService(String name, Runnable service) {
        services.put(name, service);
    }

    /**
     * Runs the service inside the filter, then, also when it throws, closes and drops what the
     * transaction added to the context under Closeable.
     */
    public Runnable serviceRunner(String name, RunnableFilter filter) {
        Runnable service = services.get(name);
        if (service == null) throw new IllegalArgumentException("unknown service " + name);
        return () -> {
            try {
                filter.run(service);
            } finally {
                for (Object closeable : Context.removeInstances(Closeable.class)) {
                    try {
                        ((Closeable) closeable).close();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
        };
    }
}
