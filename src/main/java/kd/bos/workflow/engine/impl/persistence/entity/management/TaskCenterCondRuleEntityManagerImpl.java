/*
 * Adds nothing to CommonCondRuleEntityManagerImpl; only the configuration is passed up.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * 任务中心条件规则管理类：按通用条件规则保存，不关联流程配置
 */
public class TaskCenterCondRuleEntityManagerImpl extends CommonCondRuleEntityManagerImpl {

	public TaskCenterCondRuleEntityManagerImpl(ProcessEngineConfigurationImpl configuration) {
		super(configuration);
	}
}
