/*
 * Finds a process definition by id and returns the model resource it references.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 根据流程ID获得资源实体。
 */
public class GetResourceByProcDefIdCmd implements Command<ResourceEntity> {

	private Long procDefId;

	public GetResourceByProcDefIdCmd(Long procDefId) {
		this.procDefId = procDefId;
	}

	@Override
	public ResourceEntity execute(CommandContext commandContext) {
		ProcessDefinitionEntity entity = commandContext.getProcessDefinitionEntityManager().findById(this.procDefId);
		// An unknown definition id returns null instead of failing.
		if (entity == null) {
			return null;
		}

		// The resource is found through the definition's resource id, which is why two lookups are
		// needed.
		return commandContext.getResourceEntityManager().findById(entity.getResourceId());
	}
}
