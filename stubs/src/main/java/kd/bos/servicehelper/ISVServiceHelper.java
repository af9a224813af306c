/* Stand-in for the host platform: the developer (ISV) of this installation. */
package kd.bos.servicehelper;

import kd.bos.isv.ISVInfo;
import kd.bos.isv.ISVService;

public class ISVServiceHelper {

	private ISVServiceHelper() {
	}

	public static ISVInfo getISVInfo() {
		return ISVService.getISVInfo();
	}
}
