// Stand-in of the platform, which can't be had: only what the redo module calls.
package mirevel.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Named sequences, each counting from 1.
 */
public class SqnService {
    private final Map<String, AtomicLong> sequences = new ConcurrentHashMap<>();

    public long getSqn(String name) {
        return sequences.computeIfAbsent(name, n -> new AtomicLong()).incrementAndGet();
    }
}
