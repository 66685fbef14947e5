// Stand-in of the platform, which can't be had: only what the redo module calls.
package mirevel.app;

import java.util.concurrent.Executor;

/**
 * The application the module runs in; its listeners run on it as an executor.
 */
public interface IApp extends Executor {
    String getName();

    Object getInstance(Class<?> type);
}
