/*
 * Resolves the models linked to an application in two steps. The app-model relation manager maps
 * the app id to model ids, and the model manager then loads those ids.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetModelByAppIdCmd implements Command<DynamicObject[]>,Serializable {

	private static final long serialVersionUID = -8661614876330984251L;
	private String appId;

	public GetModelByAppIdCmd(String appId) {
        this.appId = appId;
    }

	@Override
	public DynamicObject[] execute(CommandContext commandContext) {
		// An app id that WfUtils.isEmpty rejects returns an empty array at once, without running
		// either lookup.
		if (WfUtils.isEmpty(appId)) {
            return new DynamicObject[0];
        }
		Long[] modelIds = commandContext.getAppModelRelationEntityManager().getModelIdByAppId(appId);
		return commandContext.getModelEntityManager().getModelByIds(modelIds);
	}

}
