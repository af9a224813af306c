/*
 * Looks up the two cross-tenant extensions through ExtensionFactory: the deciding extension by ISV
 * id and the triggering extension by name. Both methods are static on a class that cannot be
 * instantiated. Any exception during lookup is logged at info level with its stack trace and
 * turned into null, so callers must check for null.
 */
package kd.bos.workflow.engine.crosstenant;

import kd.bos.extension.ExtensionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

/**
 * 取跨租户扩展：按开发商标识取跨租户判断扩展，按名称取跨租户触发扩展；没有注册时返回 null。
 */
public class CrossTenantInformationHelper {

	private static final Log logger = LogFactory.getLog(CrossTenantInformationHelper.class);

	private CrossTenantInformationHelper() {
	}

	public static CrossTenantInteraction getCrossTenantInformation(String isvId) {
		try {
			// Returns null when the lookup throws, which callers read as no registered extension.
			return ExtensionFactory.getExtensionFacotry(CrossTenantInteraction.class).getExtension(isvId);
		} catch (Exception e) {
			logger.info(String.format("no cross tenant interaction for isv[%s]: %s", isvId, WfUtils.getExceptionStacktrace(e)));
			return null;
		}
	}

	public static CrossTenantProcessHandler getCrossTenantProcessHandler(String name) {
		try {
			// Handled the same way as the lookup above, logging and returning null when the lookup
			// throws.
			return ExtensionFactory.getExtensionFacotry(CrossTenantProcessHandler.class).getExtension(name);
		} catch (Exception e) {
			logger.info(String.format("no cross tenant process handler[%s]: %s", name, WfUtils.getExceptionStacktrace(e)));
			return null;
		}
	}

}
