/* Stand-in for the host platform: the extensions apps register for an extension point; none are registered in the stand-in host. */
package kd.bos.extension;

public class ExtensionFactory<T> {

	private ExtensionFactory() {
	}

	public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
		return new ExtensionFactory<>();
	}

	/** The extension registered under that name; the caller falls back to its default when none is. */
	public T getExtension(String name) {
		throw new IllegalStateException("no extension registered: " + name);
	}
}
