/*
 * Returns the models filed under one process category, after checking that the category id is set.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class GetModelByProcessCategoryIdCmd implements Serializable, Command<DynamicObject[]> {
	private static final long serialVersionUID = 2007029869187265620L;
	private long processCategoryId;

	public GetModelByProcessCategoryIdCmd(long processCategoryId) {
		this.processCategoryId = processCategoryId;
	}

	@Override
	public DynamicObject[] execute(CommandContext commandContext) {
		// The primitive id is boxed so that WfUtils.isEmpty can check it. An empty id throws
		// WFIllegalArgumentException instead of reaching the model manager.
		if(WfUtils.isEmpty(Long.valueOf(processCategoryId))){
			throw new WFIllegalArgumentException(ResManager.loadKDString("查询类别标识ID为空。", "GetModelByProcessCategoryIdCmd_1", "bos-wf-engine", new Object[0]));
		}
		return commandContext.getModelEntityManager().getModelByProcessCategoryId(processCategoryId);
	}

}
