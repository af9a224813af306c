/* Stand-in for the host platform: the developer (ISV) of this installation. */
package kd.bos.isv;

public class ISVService {

	private static final ISVInfo INFO = new ISVInfo(System.getProperty("isv.id", "local"));

	private ISVService() {
	}

	public static ISVInfo getISVInfo() {
		return INFO;
	}
}
