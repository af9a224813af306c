/*
 * Returns one page of a user's tasks through the single-table path. It fills an EntityQueryParams
 * with the query type, user, main entity for that type, end type "pc", order, fields, filters and
 * paging, then runs GetProcessAndTaskDatasCmd. Before the inherited result builder sees the rows,
 * they are post-processed per query type. Transfer rows are merged by time, and HANDLESTATE is
 * rewritten on handled rows. For to-apply rows, handletime is replaced with the time elapsed since
 * creation.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.singletable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.GetProcessAndTaskDatasCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.GetProcessDataForNewApiCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.MessageCenterParams;

/**
 *
 *	操作单表获取待办已办数据列表
 *  查询条件和排序可以传结构化数据
 */
public class GetProcessDataListBySingleTableCmd extends GetProcessDataForNewApiCmd<Map<String,Object>> {

	public GetProcessDataListBySingleTableCmd(String queryType, MessageCenterParams messageCenterParams){
		if(WfUtils.isEmpty(messageCenterParams.getUserId())){
			messageCenterParams.setUserId(RequestContext.get().getCurrUserId());
		}
		// A zero limit counts as unset and becomes a page size of 20.
		if (messageCenterParams.getLimit() == 0) {
			messageCenterParams.setLimit(20);
		}
		this.queryType = queryType;
		this.messageCenterParams = messageCenterParams;
	}

	@Override
	public Map<String,Object> execute(CommandContext commandContext) {
		EntityQueryParams entityQueryParams = new EntityQueryParams();
		//获取待办表、已办表信息，即获取主实体查询参数
		entityQueryParams.setQueryType(queryType);
		entityQueryParams.setUserId(messageCenterParams.getUserId());
		entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj(queryType));

		// end: 查询参数		PC端传pc
		entityQueryParams.setEndType("pc");
		// Order, fields and filters are all set on entityQueryParams before paging is added and
		// the query command is created from it.
		buildOrderBy(entityQueryParams);
		buildQueryFields(entityQueryParams);
		buildQFilters(entityQueryParams);
		// The limit here is the possibly defaulted value from the constructor.
		entityQueryParams.setLimit(messageCenterParams.getLimit());
		entityQueryParams.setStart(messageCenterParams.getStart());
		GetProcessAndTaskDatasCmd queryCmd = new GetProcessAndTaskDatasCmd(entityQueryParams);
		DynamicObjectCollection datas = queryCmd.execute(commandContext);
		return buildQueryResult(datas);
	}

	@Override
	protected void buildQueryFields(EntityQueryParams entityQueryParams) {
		super.buildQueryFields(entityQueryParams);
	}

	@Override
	protected void buildQFilters(EntityQueryParams entityQueryParams) {
		super.buildQFilters(entityQueryParams);
	}

	@Override
	protected void buildOrderBy(EntityQueryParams entityQueryParams) {
		// Structured order fields become a string, which dealOrderBySqlFields then applies to
		// entityQueryParams for this query type.
		String orderBy = orderByConvertToString(queryType,messageCenterParams.getOrderByFields());
		logger.info("构建orderBySingleList"+orderBy);
		dealOrderBySqlFields(queryType,entityQueryParams,orderBy);
	}

	/**
	 * 处理查询结果
	 */
	private DynamicObjectCollection buildResult(DynamicObjectCollection dynamicObjects) {
		// The two transfer types return a new merged collection. The handled, toApply and applyed
		// types change rows in place and return the same collection. Any other type is returned
		// untouched.
		switch (queryType) {
			//消息中心 待办 已转交
			case "transferToHandle":
				return getTransferToHandle(dynamicObjects);
			//消息中心 已办
			case "handled":
				getHandledTaskResult(dynamicObjects);
				break;
			//消息中心 已办 已转交
			case "transferHandled":
				return getTransferHandledResult(dynamicObjects);
			//未申请
			case "toApply":
				getToApplyResult(dynamicObjects);
				break;
			//已申请
			case "applyed":
				getApplyedResult(dynamicObjects);
				break;
			default:break;
		}
		return dynamicObjects;
	}

	private DynamicObjectCollection getTransferToHandle(DynamicObjectCollection ret) {
		// A null or empty collection is returned as is, with no merge attempted.
		if (ret != null && ret.size() != 0) {
			return mergeTransferTaskByTime(ret);
		}
		return ret;
	}

	//已办-已转交任务按时间合并
	private DynamicObjectCollection getTransferHandledResult(DynamicObjectCollection ret) {
		if (ret != null && ret.size() != 0) {
			return mergeTransferTaskByTime(ret);
		}
		return ret;
	}

	//已办-协作任务及强制拒绝设置结果显示值
	private void getHandledTaskResult(DynamicObjectCollection ret) {
		for (DynamicObject d : ret) {
			// Only rows carrying a HANDLESTATE property are changed. A "coordinate" row is shown
			// as "handled", a "forceReject" row takes "forceReject", and any other d_type keeps
			// its state.
			if (d.containsProperty("HANDLESTATE")) {
				String d_type = d.getString("d_type");
				if ("coordinate".equals(d_type)) {
					d.set("HANDLESTATE", "handled");
				}else if ("forceReject".equals(d_type)) {
					d.set("HANDLESTATE", d_type);
				}

			}
		}

	}

	private void getToApplyResult(DynamicObjectCollection ret) {
		for (DynamicObject o : ret) {
			// Rows without both properties, or with a null createdate, keep their handletime.
			if (o.containsProperty("handletime") && o.containsProperty("createdate")) {
				Date date = o.getDate("createdate");
				if (date != null) {
					// Example: a createdate 90 minutes before now gives 5,400,000 ms, which
					// WfUtils.formatTime turns into the displayed handletime.
					long totalDuration = (WfUtils.now().getTime() - date.getTime());
					String totalHour = WfUtils.formatTime(totalDuration);
					o.set("handletime", totalHour);
				}
			}
		}
	}

	/**
	 * 构建返回结果
	 */
	@Override
	protected Map<String, Object> buildQueryResult(DynamicObjectCollection dynamicObjectMap) {
		Map<String,Object> result = new HashMap<>();
		// A null or empty result returns a map whose "data" is null, skipping post-processing and
		// the parent builder.
		if(dynamicObjectMap==null || dynamicObjectMap.size()==0){
			result.put("data",null);
			return result;
		}
		// Rows are post-processed before the parent builder assembles the returned map.
		DynamicObjectCollection dynamicObjects = buildResult(dynamicObjectMap);

		return super.buildQueryResult(dynamicObjects);
	}

}
