/* Stand-in for the host platform: the licence service; the stand-in host holds no licence, so every check refuses. */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

	private static final String NO_LICENSE = "no licence";

	private LicenseServiceHelper() {
	}

	public static LicenseCheckResult checkPerformGroup(String groupNumber) {
		return new LicenseCheckResult(Boolean.FALSE, NO_LICENSE);
	}

	public static LicenseCheckResult checkUserInGroup(long userId, long groupId) {
		return new LicenseCheckResult(Boolean.FALSE, NO_LICENSE);
	}

	public static int getTotalNumber(Object groupId) {
		return 0;
	}
}
