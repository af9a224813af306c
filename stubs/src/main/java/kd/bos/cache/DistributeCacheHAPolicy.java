/* Stand-in for the host platform: the high-availability policy of a shared cache (no effect in process). */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
