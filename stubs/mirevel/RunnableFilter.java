// Stand-in of the platform, which can't be had: only what the redo module calls.
package mirevel;

/**
 * Wraps the run of a service: the filter prepares the transaction, then runs it.
 */
public interface RunnableFilter {
    void run(Runnable r);
}
