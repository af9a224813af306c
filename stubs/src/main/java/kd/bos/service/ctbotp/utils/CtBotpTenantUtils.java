/* Stand-in for the host platform: other tenants' information (remote; none). */
package kd.bos.service.ctbotp.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class CtBotpTenantUtils {

	private CtBotpTenantUtils() {
	}

	public static DynamicObject getTenantInfoById(String tenantId, String accountId) {
		return null;
	}
}
