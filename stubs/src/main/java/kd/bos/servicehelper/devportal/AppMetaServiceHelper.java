/* Stand-in for the host platform: the developer of this installation. */
package kd.bos.servicehelper.devportal;

import kd.bos.isv.ISVService;

public class AppMetaServiceHelper {

	private AppMetaServiceHelper() {
	}

	public static String getDeveloperInfo() {
		return ISVService.getISVInfo().getId();
	}
}
