/*
 * Returns one page of a user's message-center tasks for a single query type. It first builds ORDER
 * BY SQL, then the query fields, then a filter SQL condition with parameters. These go to a paged
 * list method on the live task manager for to-handle types, or on the historic task manager for
 * handled types. The constructor defaults the user to the current request user and a zero limit to
 * 20, changing the passed params in place. The rows, or null for an unknown query type, go to the
 * inherited buildQueryResult.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.multipletable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.WorkflowFormService;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.GetProcessDataForNewApiCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.MessageCenterParams;

public class GetProcessDataListByMultipleTablesCmd extends GetProcessDataForNewApiCmd<Map<String,Object>> {

	public GetProcessDataListByMultipleTablesCmd(String queryType,MessageCenterParams messageCenterParams){

		if(WfUtils.isEmpty(messageCenterParams.getUserId())){
			messageCenterParams.setUserId(RequestContext.get().getCurrUserId());
		}
		// A limit of 0 is treated as unset, so a caller that passes no page size gets pages of 20
		// rows.
		if (messageCenterParams.getLimit() == 0) {
			messageCenterParams.setLimit(20);
		}
		this.queryType = queryType;
		this.messageCenterParams = messageCenterParams;
	}

	@Override
	public Map<String,Object> execute(CommandContext commandContext) {
		DynamicObjectCollection datas = null;
		boolean isFormCount = false;
		// Only the two delegate types ask buildQFiltersToSql for its count-style form; every other
		// type passes false.
		if("delegateHandled".equals(queryType) || "delegateToHandle".equals(queryType)) {
			isFormCount = true;
		}
		// Yields an empty string when no order fields are given, so the list methods always
		// receive a non-null order argument.
		String orderSql = buildOrderByToSql();
		// Null is passed because this path builds no EntityQueryParams.
		super.buildQueryFields(null);
		Map<String,List<Object>> filterSqlAndParams = super.buildQFiltersToSql(isFormCount);
		//queryfilter参数的逻辑： 第一个map的key为条件sql， value为参数params。 这里取第一个key作为sql语句。
		String filterSql = "";
		List<Object> params = new ArrayList<>();
		// When no filter is produced, an empty condition string and empty parameter list are sent;
		// when there are several entries, only the first one found is used.
		if(!filterSqlAndParams.isEmpty()){
			Map.Entry<String,List<Object>> entry = filterSqlAndParams.entrySet().iterator().next();
			filterSql = entry.getKey();
			params = entry.getValue();
		}
		if ("toHandle".equals(queryType)) {
			// Unlike the other branches, this call also takes two empty strings and the end type
			// "pc".
			datas = commandContext.getTaskEntityManager().getToHandleTasksByParticipantIdForMC(String.valueOf(messageCenterParams.getUserId()), "", "", messageCenterParams.getStart(),
					messageCenterParams.getLimit(), filterSql,"pc",params,orderSql);

		} else if ("transferToHandle".equals(queryType)) {
			datas = commandContext.getTaskEntityManager().getTransferToHandleTask(String.valueOf(messageCenterParams.getUserId()), messageCenterParams.getStart(), messageCenterParams.getLimit(), filterSql,params,orderSql);

		} else if ("delegateToHandle".equals(queryType)) {
			datas = commandContext.getTaskEntityManager().getDelegateToHandleTask(String.valueOf(messageCenterParams.getUserId()), messageCenterParams.getStart(), messageCenterParams.getLimit(), filterSql,params,orderSql);

			//已处理
		} else if ("handled".equals(queryType)) {
            datas = commandContext.getHistoricTaskInstanceEntityManager().
                        getHandledTasksByAssigneeid(String.valueOf(messageCenterParams.getUserId()), "", "",messageCenterParams.getStart(), messageCenterParams.getLimit(), filterSql,params,orderSql);

		} else if ("transferHandled".equals(queryType)) {
            datas = commandContext.getHistoricTaskInstanceEntityManager().
                        getTransferHandledTask(String.valueOf(messageCenterParams.getUserId()), messageCenterParams.getStart(), messageCenterParams.getLimit(),filterSql,params,orderSql);

		} else if ("delegateHandled".equals(queryType)) {
            datas = commandContext.getHistoricTaskInstanceEntityManager().
                        getDelegateHandledTask(String.valueOf(messageCenterParams.getUserId()), messageCenterParams.getStart(), messageCenterParams.getLimit(),
                                filterSql,params,orderSql);
		}
		// Here datas is null if queryType matched none of the six branches.
		return buildQueryResult(datas);
	}

	private String buildOrderByToSql(){
		String orderSql = "";
		// A null or empty order-field list skips conversion and leaves orderSql empty.
		if(messageCenterParams.getOrderByFields() != null && messageCenterParams.getOrderByFields().size() > 0){
			String orderBy = orderByConvertToString(queryType,messageCenterParams.getOrderByFields());
			// The converted order string is logged before WorkflowFormService turns it into SQL
			// for this query type.
			logger.info("构建orderByMultiple"+orderBy);
			orderSql = WorkflowFormService.create().buildOrderByToSql(queryType,orderBy);
		}
		return orderSql;
	}
	
}
