/*
 * Fetches the single resource stored for a model id and resource type, delegating the lookup to
 * the resource entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 根据模型ID和资源类型，获得资源。
 */
public class GetResourceByModelIdAndTypeCmd implements Command<ResourceEntity>, Serializable {

	private static final long serialVersionUID = 1L;
	
	protected Long modelId;
	protected String type;

	public GetResourceByModelIdAndTypeCmd(Long modelId, String type) {
		this.modelId = modelId;
		this.type = type;
	}

	@Override
	public ResourceEntity execute(CommandContext commandContext) {
		// Both keys are required: if either is null, WFIllegalArgumentException is thrown before
		// any query runs. An empty type string is passed through unchanged.
		if (modelId == null || type == null) {
			throw new WFIllegalArgumentException("modelId or type is null");
		}

		return commandContext.getResourceEntityManager().findByModelIdAndType(modelId, type);
	}

}
