/* Stand-in for the host platform: the global configuration, read from system properties. */
package kd.bos.servicehelper;

public class ConfigServiceHelper {

	private ConfigServiceHelper() {
	}

	public static Object getGlobalConfiguration(String key) {
		return System.getProperty(key);
	}
}
