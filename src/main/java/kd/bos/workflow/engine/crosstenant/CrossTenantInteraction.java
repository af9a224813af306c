/*
 * Extension point that, given CrossTenantArgs, says whether and where a call activity runs.
 */
package kd.bos.workflow.engine.crosstenant;

/**
 * 扩展点：判断调用活动是否要在别的租户启动子流程。
 */
public interface CrossTenantInteraction {

	CrossTenantInfo getCrossTenantInformation(CrossTenantArgs args);

}
