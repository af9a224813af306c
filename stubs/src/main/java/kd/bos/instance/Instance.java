/* Stand-in for the host platform: this service instance: its id and whether apps are deployed split. */
package kd.bos.instance;

public class Instance {

	private static final String INSTANCE_ID = System.getProperty("instance.id", "local");

	private Instance() {
	}

	public static String getInstanceId() {
		return INSTANCE_ID;
	}

	/** The stand-in host runs every app in one process. */
	public static boolean isAppSplit() {
		return false;
	}
}
