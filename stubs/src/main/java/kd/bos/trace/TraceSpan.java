/* Stand-in for the host platform: a span of the call trace; the stand-in host keeps no traces. */
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

	void addTag(String key, String value);

	@Override
	void close();
}
