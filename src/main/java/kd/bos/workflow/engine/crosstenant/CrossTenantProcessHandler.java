/*
 * Extension point that starts the sub process in the tenant named by the given CrossTenantInfo.
 */
package kd.bos.workflow.engine.crosstenant;

import java.util.Map;

/**
 * 扩展点：在目标租户触发子流程。
 */
public interface CrossTenantProcessHandler {

	void tryTriggerProcess(CrossTenantInfo crossTenantInfo, String businessKey, String operation, String entityNumber,
			Map<String, Object> variables);

}
