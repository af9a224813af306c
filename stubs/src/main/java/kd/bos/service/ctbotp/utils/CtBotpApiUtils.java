/* Stand-in for the host platform: the address of another tenant (remote; none). */
package kd.bos.service.ctbotp.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class CtBotpApiUtils {

	private CtBotpApiUtils() {
	}

	public static String getUrl(DynamicObject tenant) {
		return "";
	}
}
