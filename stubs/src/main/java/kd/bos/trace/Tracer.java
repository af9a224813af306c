/* Stand-in for the host platform: opens spans of the call trace (not kept). */
package kd.bos.trace;

public class Tracer {

	private Tracer() {
	}

	public static TraceSpan create(String type, String name) {
		return new TraceSpan() {
			@Override
			public void addTag(String key, String value) {
			}

			@Override
			public void close() {
			}
		};
	}
}
