// Stand-in for the host platform: how a shared cache survives a node's loss; nothing to do in one process.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy() {
    }

    public DistributeCacheHAPolicy(boolean recoverable, boolean persistent) {
    }
}
