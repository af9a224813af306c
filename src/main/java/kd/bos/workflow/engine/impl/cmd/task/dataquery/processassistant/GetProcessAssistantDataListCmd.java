/*
 * Serves the process assistant's list views for four query types: tasks to handle, handled tasks,
 * running processes the user started, and finished processes the user started. execute copies the
 * caller's paging, type and user into an EntityQueryParams and builds its filters, select list and
 * order clause. It passes the query to GetProcessAndTaskDatasCmd, then hands the returned rows to
 * buildQueryResult, which turns each row into a map for the client. Every result path ends with a
 * batched user lookup that fills the initiator's display name, image URL and openId. The
 * running-process path also queries task participants to show who the process is waiting on.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.processassistant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.GetProcessAndTaskDatasCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 小助手获取数据列表
 */
public class GetProcessAssistantDataListCmd extends GetProcessAssistantDataCmd<List<Map<String, Object>>> {

	private static final String STARTNAME = "startname";
	private static final String PROCINSTID = "procinstid";
	private static final String BILLNAME = "billName";
	private static final String INITIATOR = "initiator";
	private static final String SUBJECT = "subject";
	// 当前节点名称
	private static final String PRESENTASSIGNEE = "presentassignee";
	private static final String CURRENTSUBJECT = "currentsubject";
	private static final String CATEGORY = "category";
	private static final String INITIATORID = "initiatorId";
	private static final String USERNAME = "username";
	/**
	 * Each comma-separated order item must be a single identifier, which may contain dots but not
	 * start with a digit, optionally followed by asc or desc in any case. For example, "createDate
	 * desc" matches, while "createDate desc; x" or "lower(name)" do not, so only a column and a
	 * direction reach the ORDER BY text.
	 */
	private static final Pattern ORDER_BY_ITEM = Pattern.compile("^\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?\\s*$");

	/**
	 * The stored params are read by every build method below, so this command depends on them for
	 * its whole life.
	 */
	public GetProcessAssistantDataListCmd(ProcessDataEntityQueryParams processDataEntityQueryParams) {
		this.processDataEntityQueryParams = processDataEntityQueryParams;
	}

	@Override
	public List<Map<String, Object>> execute(CommandContext commandContext) {
		EntityQueryParams entityQueryParams = new EntityQueryParams();
		entityQueryParams.setQueryType(processDataEntityQueryParams.getQueryType());
		entityQueryParams.setUserId(processDataEntityQueryParams.getUserId());
		// The main entity params must exist before the field and order builders run, because both
		// write into them; buildOrderBy does so without a null check.
		entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj(processDataEntityQueryParams.getQueryType()));
		buildQFilters(entityQueryParams);
		entityQueryParams.setLimit(processDataEntityQueryParams.getLimit());
		entityQueryParams.setStart(processDataEntityQueryParams.getStart());
		entityQueryParams.setEndType(processDataEntityQueryParams.getEndType());
		buildQueryFields(entityQueryParams);
		buildOrderBy(entityQueryParams);
		GetProcessAndTaskDatasCmd getProcessAndTaskDatasCmd = new GetProcessAndTaskDatasCmd(entityQueryParams);
		DynamicObjectCollection datas = getProcessAndTaskDatasCmd.execute(commandContext);
		return buildQueryResult(datas);
	}

	@Override
	protected void buildQueryFields(EntityQueryParams entityQueryParams) {
		// Each query type gets its own select list, and its aliases are the keys the matching
		// result builder reads back. For example, "startname initiator" is read as INITIATOR. An
		// unknown query type leaves the select list unset.
		StringBuilder queryFields = new StringBuilder();
		switch (processDataEntityQueryParams.getQueryType()) {
		case "toHandle":
			if (entityQueryParams.getMainEntityQueryParams() != null) {
				// currentsubject is selected both raw and as subject, so buildToHandleResult can
				// prefer the raw column and fall back to the alias.
				queryFields.append("taskid taskId,entityname billName,startname initiator,currentsubject,")
						.append("currentsubject subject,name,STARTERID initiatorId,BUSINESSKEY billId,taskstate state,")
						.append("processingMobilePage,type,priority,createDate,category,source");
				entityQueryParams.getMainEntityQueryParams().setQueryALLFields(queryFields.toString());
			}
			break;
		case "handled":
			if (entityQueryParams.getMainEntityQueryParams() != null) {
				// The handled builder reads the time column back as endTime and the
				// presentassignee column as the activity name.
				queryFields.append("taskid taskId,businesskey billId,starterid initiatorId, handlestate,category,source,")
						.append("processingmobilepage processingMobilePage, type,time,time endTime,entityname billname,startname initiator,currentsubject,presentassignee,currentsubject subject");
				entityQueryParams.getMainEntityQueryParams().setQueryALLFields(queryFields.toString());
			}
			break;
		case "toApply":
			if (entityQueryParams.getMainEntityQueryParams() != null) {
				// suspensionstate is aliased to suspensionState because buildToApplyResult
				// compares it against the suspended state code to decide which instances get a
				// participant lookup.
				String ToApplyQueryFields =  " entrabillname  billname,activityname ,subject, businesskey, createdate, \n"
						+ "activityid actid, processdefinitionid , processinstanceid,suspensionstate suspensionState,"
						+ "entitynumber , startuserid startUserId ";
				entityQueryParams.getMainEntityQueryParams().setQueryALLFields(ToApplyQueryFields);
			}
			break;
		case "applyed":
			if (entityQueryParams.getMainEntityQueryParams() != null) {
				// id is aliased to procinstid, which buildApplyedResult uses both as an output
				// field and to build the web page URL.
				String applyedQueryFields = " id procinstid,endtime endTime,businesskey,startuserid startUserId,"
						+ "entitynumber formId,billno billNo,entrabillname billname,subject,startname,createdate";
				entityQueryParams.getMainEntityQueryParams().setQueryALLFields(applyedQueryFields);
			}
			break;
		}
	}

	@Override
	protected void buildOrderBy(EntityQueryParams entityQueryParams) {
		StringBuilder orderByS = new StringBuilder();
		String orderBy = processDataEntityQueryParams.getOrderBy();
		if (WfUtils.isNotEmpty(orderBy) && isValidOrderBy(orderBy)) {
			orderByS.append(orderBy).append(",");
		}
		if ("applyed".equals(processDataEntityQueryParams.getQueryType())) {
			orderByS.append("endtime desc");
		}
		// When nothing was collected, the order clause on the main params is left as it was.
		if (orderByS.toString().isEmpty()) {
            return;
        }
		String orderByStr = orderByS.toString();
		orderBy = orderByStr.endsWith(",") ?orderByStr.substring(0, orderByStr.length() - 1) : orderByStr;
		entityQueryParams.getMainEntityQueryParams().setOrderBySql(orderBy);
	}

	private static boolean isValidOrderBy(String orderBy) {
		// The -1 limit keeps trailing empty items, so "a desc," yields an empty last item that
		// fails the pattern and rejects the whole clause.
		for (String item : orderBy.split(",", -1)) {
			if (!ORDER_BY_ITEM.matcher(item).matches()) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void buildQFilters(EntityQueryParams entityQueryParams) {
		super.buildQFilters(entityQueryParams);
	}

	/**
	 * 待处理的任务
	 */
	private List<Map<String, Object>> buildToHandleResult(DynamicObjectCollection ret) {
		// The map turns a stored task state code into a localized label; a state missing from the
		// map yields an empty text.
		Map<String, String> stateMap = new HashMap<>();// 子任务状态
		stateMap.put("dismissed", ResManager.loadKDString("被驳回", "ProcessAssistantGetTasksCmd_1", "bos-wf-engine"));
		stateMap.put("willApproval", ResManager.loadKDString("待审批", "ProcessAssistantGetTasksCmd_2", "bos-wf-engine"));
		stateMap.put("freeze", ResManager.loadKDString("已冻结", "ProcessAssistantGetTasksCmd_3", "bos-wf-engine"));
		stateMap.put("willHandled", ResManager.loadKDString("待处理", "ProcessAssistantGetTasksCmd_4", "bos-wf-engine"));
		stateMap.put("manualSuspended",ResManager.loadKDString("已挂起", "ProcessAssistantGetTasksCmd_6", "bos-wf-engine"));
		String lang = RequestContext.get().getLang().toString();

		// 添加优先级字段
		Map<Long, Set<String>> markMap = getMark("b.fvalue name", processDataEntityQueryParams.getUserId(), "a.fruletype != 'folder'", "");
		Iterator<DynamicObject> iter = ret.iterator();
		String initiatorName = null;
		List<Map<String, Object>> taskList = new ArrayList<>();
		// Initiator ids are gathered across all rows so getUserImgUrl can resolve them in one
		// call; userNameMap carries each row's startname to that lookup.
		Set<Long> user = new HashSet();
		Map<Long, String> userNameMap = new HashMap<Long, String>();
		while (iter.hasNext()) {
			DynamicObject row = iter.next();
			Map<String, Object> task = new HashMap<>(14);
			Long initiatorId = (Long) row.get(INITIATORID);
			initiatorName = row.getString(INITIATOR);
			if (WfUtils.isNotEmpty(initiatorId)) {
				user.add(initiatorId);
				userNameMap.put(initiatorId, initiatorName);
			}
			// 任务id
			Long taskId = row.getLong("taskId");
			task.put("taskId", taskId);
			// 优先级
			if (markMap.get(taskId) != null) {
				Set<String> set = markMap.get(taskId);
				// The values "100" and "60" are removed from the mark set before the row's
				// priority is added, then the set is joined with commas. For example, marks
				// {"100","x"} with priority 30 give "x,30", in the set's iteration order. This
				// changes the set held in markMap.
				set.remove("100");
				set.remove("60");
				set.add(String.valueOf(row.get("priority")));
				Iterator setIter = set.iterator();
				StringBuilder priorityText = new StringBuilder();
				while (setIter.hasNext()) {
					priorityText.append(String.valueOf(setIter.next())).append(",");
				}
				String value = priorityText.toString();
				value = value.length() != 0 ? value.substring(0, value.length() - 1) : "";
				task.put("priority", value);
			} else {
				task.put("priority", row.get("priority"));
			}
			String starter = ResManager.loadKDString("发起的", "ProcessAssistantGetTasksCmd_5", "bos-wf-engine");
			// 单据名称
			String billName = row.get(INITIATOR) + starter + row.get(BILLNAME);
			if (lang.equals(Lang.en_US.toString())) {
				billName = row.get(INITIATOR) + " " + starter + " " + row.get(BILLNAME);
			}
			task.put(BILLNAME, billName);
			// 单据id
			task.put("billId", row.get("billId"));
			// 发起人名称
			task.put(INITIATOR, initiatorName);
			task.put(INITIATORID, initiatorId);
			if (StringUtils.isNotBlank(row.get(CURRENTSUBJECT))) {
				task.put(SUBJECT, row.get(CURRENTSUBJECT));
			} else {
				task.put(SUBJECT, row.get(SUBJECT));
			}
			// 移动表单地址
			task.put("formId", row.get("processingMobilePage"));
			// 任务类型
			task.put("type", row.get("type"));
			task.put("createDate", row.get("createDate"));

			String state = row.getString("state");
			// Coordinate tasks are always shown with the willHandled label, whatever state is
			// stored.
			if ("coordinate".equals(row.getString("type"))) {
				state = "willHandled";
			}
			if (WfUtils.isNotEmpty(state) && WfUtils.isNotEmpty(stateMap.get(state))) {
				task.put("text", stateMap.get(state));
			} else {
				task.put("text", "");
			}
			task.put("name", row.get("name"));
			// category and isBizTask are added only when the row has those columns set, so clients
			// must treat both keys as optional.
			if (row.getString(CATEGORY) != null) {
				task.put(CATEGORY, row.getString(CATEGORY));
			}
			if (row.getString("source") != null) {
				task.put("isBizTask", TaskUtils.isBizTask(row.getString("source")));
			}
			taskList.add(task);
		}
		// The lookup runs after the loop so all initiators are resolved in one batch rather than
		// once per row.
		getUserImgUrl(taskList, user,userNameMap);
		return taskList;
	}

	private void getUserImgUrl(List<Map<String, Object>> taskList, Set<Long> user,Map<Long,String> userInfoMap) {
		// The results are keyed by the user id as a string, so each Long initiator id is converted
		// with toString before the lookup.
		Map<String, Map<String, Object>> userInfoMaps = ProcessAssistantUtil.queryUserInfo(user,userInfoMap);
		for (Map<String, Object> objectMap : taskList) {
			Long initiatorId = (Long) objectMap.get(INITIATORID);
			// When a lookup result exists but has no entry for the initiator, the image, openId
			// and initiator name all become empty strings. When the whole result is empty or the
			// id is missing, only the image and openId are blanked and the row's own name is kept.
			if (WfUtils.isNotEmptyForMap(userInfoMaps) && WfUtils.isNotEmpty(initiatorId)) {
				Map<String, Object> userInfo = userInfoMaps.get(initiatorId.toString());
				objectMap.put("userImgUrl", userInfo != null ? userInfo.get("imgUrl") : "");
				objectMap.put("openId", userInfo != null ? userInfo.get("openId") : "");
				objectMap.put(INITIATOR, userInfo != null ? userInfo.get("name").toString() : "");
			} else {
				objectMap.put("userImgUrl", "");
				objectMap.put("openId", "");
			}
		}
	}

	/**
	 * 已处理的任务
	 */
	private List<Map<String, Object>>  buildHandleResult(DynamicObjectCollection ret){
		List<Map<String, Object>> handledTaskList = new ArrayList<>();
		Iterator<DynamicObject> iter = ret.iterator();
		Set<Long> user = new HashSet<Long>();
		while (iter.hasNext()) {
			DynamicObject row = iter.next();
			Map<String, Object> handledTask = new HashMap<>();
			handledTask.put("taskId", row.get("taskId"));
			handledTask.put(BILLNAME, row.get(BILLNAME));
			handledTask.put("billId", row.get("billId"));
			handledTask.put(INITIATOR, row.get(INITIATOR));
			Long initiatorId = (Long) row.get(INITIATORID);
			if (WfUtils.isNotEmpty(initiatorId)) {
				user.add(initiatorId);
			}
			handledTask.put(INITIATORID, initiatorId);
			handledTask.put("endTime", row.get("endTime"));
			//单据主题
			handledTask.put(SUBJECT, row.get(SUBJECT));
			// 移动表单地址
			handledTask.put("formId", row.get("processingMobilePage"));
			// The text first comes from the stored handle state; coordinate tasks then have it
			// replaced with a fixed localized "handled" label.
			handledTask.put("text", TaskHelper.getHandledStatusDesc(row.getString("handlestate")));
			handledTask.put("activityname", row.get(PRESENTASSIGNEE));
			if ("coordinate".equals(row.getString("type"))){
				handledTask.put("text", ResManager.loadKDString("已处理", "ProcessAssistantGetHandledTasksCmd_1", "bos-wf-engine"));
			}

			if (row.getString(CATEGORY) != null) {
				handledTask.put(CATEGORY, row.getString(CATEGORY));
			}

			if (row.getString("source") != null) {
				handledTask.put("isBizTask", TaskUtils.isBizTask(row.getString("source")));
			}
			handledTaskList.add(handledTask);
		}
		// No fallback names are passed here, unlike the to-handle path, so display names depend
		// entirely on the user lookup.
		getUserImgUrl(handledTaskList, user,null);
		return handledTaskList;
	}

	/**
	 * 我发起的、仍在运行的流程
	 */
	private List<Map<String, Object>>  buildToApplyResult(DynamicObjectCollection ret){
		// Every row starts with the current user's name, image and openId as initiator, since
		// these are processes the user started. Name and image are replaced at the end of this
		// method when the initiator lookup succeeds.
		Map<String, Object> userInfo = ProcessAssistantUtil.queryUserInfo(processDataEntityQueryParams.getUserId(), null);
		StringBuilder proinstIdsSB = new StringBuilder();
		Set<Long> userIds = new HashSet<Long>();
		// Insertion order keeps the query's sort order in the returned list, and the string
		// instance-id key lets participant rows be matched back to their process.
		Map<String, Map<String, Object>> proinstMap = new LinkedHashMap<String, Map<String, Object>>();
		Map<Long, String> userInfoMap = new HashMap<Long, String>();
		for (DynamicObject row : ret) {
			Map<String, Object> applyTask = new HashMap<String, Object>();
			applyTask.put(BILLNAME, row.get("billname"));
			applyTask.put("createDate", row.get("createdate"));
			applyTask.put(PROCINSTID, row.get("processinstanceid"));
			applyTask.put("businessKey", row.get("businesskey"));
			Long startUserId = row.getLong("startUserId");
			applyTask.put(INITIATORID, WfUtils.isNotEmpty(startUserId) ? startUserId : 0L);
			applyTask.put(INITIATOR, userInfo.get("name"));
			applyTask.put("userImgUrl", userInfo.get("imgUrl"));
			applyTask.put("openId", userInfo.get("openId"));
			applyTask.put("formId", "wf_approvalpagemobile_bac");
			applyTask.put(SUBJECT, row.get(SUBJECT));
			applyTask.put("suspensionState", row.get("suspensionState"));
			// A suspended instance gets the suspended label immediately and is left out of the
			// participant query; every other instance id joins the IN list.
			if(ManagementConstants.SUSPENDED.getStateCode().equals(row.get("suspensionState"))){
				applyTask.put("text", ResManager.loadKDString("已挂起", "ProcessAssistantGetApplyTasksCmd_1", "bos-wf-engine"));
			} else {
				proinstIdsSB.append(row.get("processinstanceid")).append(",");
			}
			if (WfUtils.isNotEmpty(startUserId)) {
				userIds.add(startUserId);
			}
			proinstMap.put(String.valueOf(row.getLong("processinstanceid")), applyTask);
		}
		if (proinstIdsSB.length() > 0) {
			// The trailing comma is cut to form the IN list; for example, "5,7," becomes "(5,7)".
			String inProinstIds = "(" + proinstIdsSB.substring(0, proinstIdsSB.length() - 1) + ")";
			String usernameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant",
					"a", "al","fusername", "username","username");
			// The query joins each task of the listed instances to its participants of type
			// 'participant', taking the user name row in the current language.
			String sqlForUser = "SELECT a.FUSERID userId,b.FPROCINSTID procinstId,b.fcategory category,b.fhandlestate handlestate,"
					+ usernameSQL+" from t_wf_task b LEFT JOIN t_wf_participant a ON a.FTASKID = b.FID"
					+" LEFT JOIN t_wf_participant_l al on a.FID = al.FID"
					+" WHERE al.FLocaleID = '"+ Lang.get().toString() +"' and a.FTYPE = 'participant' and b.FPROCINSTID in "+inProinstIds;
			try (DataSet dataSet = DB.queryDataSet("wf.wf_task.queryGridData", DBRoute.workflow, sqlForUser, null)) {
				Iterator<Row> iter = dataSet.iterator();
				while (iter.hasNext()) {
					Row r = iter.next();
					Long proinst = r.getLong("procinstId");
					Long userId = r.getLong("userId");
					String category = r.getString(CATEGORY);
                    // For shared-approval tasks, text becomes a localized "共享审批" label with the
                    // SSC state name. Otherwise, a row without a user id is skipped, and each
                    // participant id is appended to text as a comma list, so ids 11 then 12 give
                    // "11,12". The list is converted to names further down.
                    if (WfUtils.isNotEmpty(proinst)) {
                        Map<String, Object> applyTask = proinstMap.get(proinst.toString());
                        applyTask.put(CATEGORY, category);
                        if ("SSCApprove".equals(category)) {
                        	// 共享审批任务处理
                            applyTask.put("text", String.format(ResManager.loadKDString("共享审批%s", "ProcessAssistantGetApplyTasksCmd_2", "bos-wf-engine"),
                            		GraphCodecUtils.getSSCStateName(String.valueOf(r.get("handlestate")))));
                        } else if (WfUtils.isEmpty(userId)) {
                            continue;
                        } else if (WfUtils.isEmptyString(applyTask.get("text"))) {
                            applyTask.put("text", userId);
                        } else {
                            String text = applyTask.get("text").toString() + "," + userId;
                            applyTask.put("text", text);
                        }
                        // Participant ids and names are collected for one batched lookup, and the
                        // initiator is added as well so its name and image can be refreshed.
                        userIds.add(userId);
                        userInfoMap.put(userId,r.getString(USERNAME));
                        if (applyTask != null) {
                            long inititor = (long) applyTask.get(INITIATORID);
                            if (inititor > 0 && inititor != userId) {
                                userIds.add(inititor);
                            }
                        }
                    }
				}
				
			}
			
		}
		// The second pass runs only if some user id was collected. It turns the id list stored in
		// text into a waiting-on label.
		if (!userIds.isEmpty()) {
			Map<String, UserInfo> userInfos = ProcessAssistantUtil.queryUserInfos(userIds,userInfoMap);
			UserInfo user = null;
			for (Map<String, Object> m : proinstMap.values()) {
				// An instance with no collected participants is labelled as running.
				if (WfUtils.isEmptyString(m.get("text"))) {
					m.put("text", ResManager.loadKDString("正在运行", "ProcessAssistantGetApplyTasksCmd_3", "bos-wf-engine"));
					continue;
				} else {
					String suffix = ResManager.loadKDString("处理", "ProcessAssistantGetApplyTasksCmd_4", "bos-wf-engine");
				
					// The category tested is the one written by the last participant row seen for
					// this instance; an audit category switches the label verb from "处理" to "审批".
					if (m.get(CATEGORY) != null && BpmnModelUtil.instanceofAuditTask(m.get(CATEGORY).toString())) {
						suffix = ResManager.loadKDString("审批", "ProcessAssistantGetApplyTasksCmd_5", "bos-wf-engine");
					}
					String muserIds = m.get("text").toString();
					// Duplicate ids are removed, and up to three resolvable names are added to the
					// label. With ids "11,12,11,13,14", the set holds four ids; on the fourth, j
					// is already 3, so the label takes the first three names plus the "等" marker.
					// With exactly three distinct ids, the loop ends without the marker, and the
					// label is built below. If no name resolves, text becomes empty.
					if (muserIds.contains(",")) {
						String[] idsStr = muserIds.split(",");
						// 去重
						Set<String> ids = new HashSet<String>(idsStr.length);
						for (int i = 0; i < idsStr.length; i++) {
							ids.add(idsStr[i]);
						}
						StringBuilder sb = new StringBuilder();
						int j = 0;
						String text = "";
						for (String id : ids) {
							if (j > 2) {// 超过3个用户时只显示前3个，后接“等”
								text = String.format(ResManager.loadKDString("等待%1$s：%2$s等",
										"ProcessAssistantGetApplyTasksCmd_7", "bos-wf-engine"), suffix,
										sb.substring(0, sb.length() - 1));
								break;
							} else {
								user = userInfos.get(id);
								if (WfUtils.isNotEmpty(id) && user != null && WfUtils.isNotEmpty(user.getName())) {
									j++;
									sb.append(user.getName()).append(",");
								}
							}
						}
						if (WfUtils.isEmpty(text) && sb.length() > 0) {
							text = String.format(ResManager.loadKDString("等待%1$s：%2$s", "GetProcessAssistantDataListCmd_1", "bos-wf-engine"),
									suffix, sb.substring(0, sb.length() - 1));
						}
						m.put("text", text);
					} else {
						user = userInfos.get(muserIds);
						if (user != null && WfUtils.isNotEmpty(user.getName())) {
							m.put("text", String.format(ResManager.loadKDString("等待%1$s：%2$s", "GetProcessAssistantDataListCmd_1", "bos-wf-engine"),
									suffix, user.getName()));
						}
					}
				}
				// Initiator name and image are refreshed from the lookup when the initiator
				// resolves, while openId keeps the current user's value.
				user = userInfos.get(m.get(INITIATORID) + "");
				if (user != null) {
					m.put(INITIATOR, user.getName());
					m.put("userImgUrl", user.getImgUrl());
				}
			}
		}
		// An unknown query type makes buildQueryResult return null rather than an empty list.
		return new ArrayList<>(proinstMap.values());
	}

	@Override
	protected List<Map<String, Object>> buildQueryResult(DynamicObjectCollection dynamicObjects) {
		switch (processDataEntityQueryParams.getQueryType()) {
			case "toHandle":
				return buildToHandleResult(dynamicObjects);
			case "handled":
				return buildHandleResult(dynamicObjects);
			case "toApply":
				return buildToApplyResult(dynamicObjects);
			case "applyed":
				return buildApplyedResult(dynamicObjects);
		}
		return null;
	}

	/**
	 * 我发起的、已完成的流程
	 */
	private List<Map<String, Object>>  buildApplyedResult(DynamicObjectCollection ret){
		List<Map<String, Object>> applyedInstances = new ArrayList<Map<String, Object>>();
		Map<Long, String> userInfoMap = new HashMap<Long, String>();
		Set<Long> userIds = new HashSet<Long>();
		String startName = null;
		for (DynamicObject row : ret) {
			Map<String, Object> instance = new HashMap<String, Object>();
			// A row without a start user falls back to the requesting user as initiator; the row's
			// startname is passed as the fallback display name for the lookup.
			Long startUserId = row.getLong("startUserId");
			startName = row.getString(STARTNAME);
			if (WfUtils.isNotEmpty(startUserId)) {
				userInfoMap.put(startUserId, startName);
				userIds.add(startUserId);
				instance.put(INITIATORID, startUserId);
			} else {
				instance.put(INITIATORID, processDataEntityQueryParams.getUserId());
			}
			instance.put(BILLNAME, row.get(BILLNAME));
			instance.put("endTime", row.get("endTime"));
			instance.put(PROCINSTID, row.get(PROCINSTID));
			instance.put("businessKey", row.getString("businesskey"));
			instance.put("formId", "wf_approvalmobileview_bac");
			instance.put("billNo", row.getString("billNo"));
			instance.put(SUBJECT, row.get(SUBJECT));
			instance.put("text", ResManager.loadKDString("已完成", "ProcessAssistantApplyedTasksCmd_1", "bos-wf-engine"));
			// The detail URL is built from the process instance id selected as procinstid, so that
			// column must stay in the applyed select list.
			String url = MessageServiceUtil.buildWebPageUrlForMyApplyed((Long) row.get(PROCINSTID));
			instance.put("url", url);
			applyedInstances.add(instance);
		}
		// Name, image and openId are overwritten only when the initiator resolves; otherwise the
		// row has no initiator name.
		Map<String, UserInfo> userInfos = ProcessAssistantUtil.queryUserInfos(userIds,userInfoMap);
		UserInfo userInfo = null;
		for (Map<String, Object> m : applyedInstances) {
			String initiatorId = String.valueOf(m.get(INITIATORID));
			userInfo = userInfos.get(initiatorId);
			if (userInfo != null) {
				m.put(INITIATOR, userInfo.getName());
				m.put("userImgUrl", userInfo.getImgUrl());
				m.put("openId", userInfo.getOpenId());
			}

		}
		return applyedInstances;
	}
}
