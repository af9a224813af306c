/*
 * Counts a user's tasks through the single-table query path. It packs the query type, the user id,
 * the main entity query parameters for that type and the end type "pc" into an EntityQueryParams.
 * It then adds the inherited filters and delegates to GetProcessAndTaskDatasCountCmd. Unlike the
 * list command, it sets no paging, order or query fields. The constructor defaults the user id to
 * the current request user.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.singletable;

import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.GetProcessAndTaskDatasCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.GetProcessDataForNewApiCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.MessageCenterParams;

public class GetProcessDataCountBySingleTableCmd extends GetProcessDataForNewApiCmd<Long> {

	public GetProcessDataCountBySingleTableCmd(MessageCenterParams messageCenterParams, String queryType) {

		if(WfUtils.isEmpty(messageCenterParams.getUserId())){
			messageCenterParams.setUserId(RequestContext.get().getCurrUserId());
		}
		this.queryType = queryType;
		this.messageCenterParams = messageCenterParams;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		EntityQueryParams entityQueryParams = new EntityQueryParams();
		//获取待办表、已办表信息，即获取主实体查询参数
		entityQueryParams.setQueryType(queryType);
		entityQueryParams.setUserId(messageCenterParams.getUserId());
		// Which main entity, live or historic, is queried depends on the query type.
		entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj(queryType));
		// PC端传pc
		entityQueryParams.setEndType("pc");
		// Filters must be on entityQueryParams before the count command is built from it.
		buildQFilters(entityQueryParams);
		GetProcessAndTaskDatasCountCmd getProcessAndTaskDatasCountCmd = new GetProcessAndTaskDatasCountCmd(entityQueryParams);
		return getProcessAndTaskDatasCountCmd.execute(commandContext);
	}

	@Override
	protected void buildQFilters(EntityQueryParams entityQueryParams) {
		// Only delegates to the inherited filter building.
		super.buildQFilters(entityQueryParams);
	}
}
