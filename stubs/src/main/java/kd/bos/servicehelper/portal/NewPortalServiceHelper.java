/* Stand-in for the host platform: the user's portal setting. */
package kd.bos.servicehelper.portal;

public class NewPortalServiceHelper {

	private NewPortalServiceHelper() {
	}

	public static boolean isPersonalSettingNewPortal() {
		return false;
	}
}
