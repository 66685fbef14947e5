// Stand-in of the platform, which can't be had: the app that loads the redo module.
package mirevel.app;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import mirevel.context.Context;
import mirevel.engine.tpel.TdTransContainer;
import mirevel.log.LogFactory;
import mirevel.service.SqnService;

public class App implements IApp, Closeable {
    private final String name;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Map<Class<?>, Object> instances = new HashMap<>();

    public App(String name) {
        this.name = name;
        instances.put(ITransContainer.class, new TdTransContainer());
        instances.put(SqnService.class, new SqnService());
        Context.getPrototype().setInstance(LogFactory.class, new LogFactory());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getInstance(Class<?> type) {
        return instances.get(type);
    }

    @Override
    public void execute(Runnable command) {
        pool.execute(command);
    }

    /**
     * Waits for the work already handed to the pool, then stops it.
     */
    @Override
    public void close() {
        pool.shutdown();
        try {
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
