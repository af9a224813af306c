/*
 * Counts one user's message-center tasks for a single query type. The inherited structured filters
 * are turned into a SQL condition with bound parameters. These are passed to a count method on the
 * live task manager for the to-handle types, or on the historic task manager for the handled
 * types. The constructor fills in the current request user when no user id is set. An unrecognized
 * query type yields zero.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.multipletable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.GetProcessDataForNewApiCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.MessageCenterParams;

public class GetProcessDataCountByMultipleTablesCmd extends GetProcessDataForNewApiCmd<Long> {

	public GetProcessDataCountByMultipleTablesCmd(MessageCenterParams messageCenterParams,String queryType){
		// The check and the default write straight into the caller's MessageCenterParams, so the
		// caller sees the filled-in user id afterwards.
		if(WfUtils.isEmpty(messageCenterParams.getUserId())){
			messageCenterParams.setUserId(RequestContext.get().getCurrUserId());
		}
		this.queryType = queryType;
		this.messageCenterParams = messageCenterParams;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		// The count path passes true for every query type, while the list command passes true only
		// for the two delegate types.
		Map<String,List<Object>> filterSqlAndParams = super.buildQFiltersToSql(true);
		//queryfilter参数的逻辑： 第一个map的key为条件sql， value为参数params。 这里取第一个key作为sql语句。
		String filterSql = "";
		List<Object> params = new ArrayList<>();
		// When no filter is built, the query gets an empty condition string and an empty parameter
		// list.
		if(!filterSqlAndParams.isEmpty()){
			// Only the first entry is used; if the map held several, which one comes first depends
			// on its iteration order.
			Map.Entry<String,List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
			filterSql = entry.getKey();
			params = entry.getValue();
		}
		if("toHandle".equals(queryType)){
			return commandContext.getTaskEntityManager().
					getToHandleTasksCountByParticipantId(String.valueOf(messageCenterParams.getUserId()),"","",filterSql,params);
		}else if ("transferToHandle".equals(queryType)) {
			return (long)commandContext.getTaskEntityManager().
					getTransferToHandleTaskCount(String.valueOf(messageCenterParams.getUserId()),filterSql,params);

		}else if ("delegateToHandle".equals(queryType)) {
			return (long)commandContext.getTaskEntityManager().
					getDelegateToHandleTaskCount(String.valueOf(messageCenterParams.getUserId()),filterSql,params);

		}
			//已处理
		else if("handled".equals(queryType)){
            return commandContext.getHistoricTaskInstanceEntityManager()
            		.getHandledTasksCountByAssigneeid(String.valueOf(messageCenterParams.getUserId()), "", "",filterSql,params);
		}else if ("transferHandled".equals(queryType)) {
            return (long)commandContext.getHistoricTaskInstanceEntityManager()
            		.getTransferHandledTaskCount(String.valueOf(messageCenterParams.getUserId()),filterSql,params);
		}else if ("delegateHandled".equals(queryType)) {
            return (long)commandContext.getHistoricTaskInstanceEntityManager()
            		.getDelegateHandledTaskCount(String.valueOf(messageCenterParams.getUserId()),filterSql,params);
		}
			// Query types other than the six handled above fall through to here and return 0
			// rather than failing.
			return 0L;
	}
}
