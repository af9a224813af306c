/*
 * Sends reminders, in one batch, to the handlers of open workflow tasks across a set of process
 * instances. execute first validates the message and IDs; getValidateMsg also builds
 * processInstanceIdsForQuery, which the SQL in getTaskRemindersInfo depends on, so that order is
 * required. The query rows are grouped into one info map per node or task, and the field
 * taskRemindEventParams gathers one event entry per distinct task. doTaskRemindersForBatch then
 * records one OperateResult per unmatched instance and per info map. For each remindable task it
 * logs the operation, sends messages and inserts relations, and it may finish by firing a task
 * reminder event.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskRemindEventParams;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 按流程实例批量催办任务处理人。
 * 若某个节点没有处理人，则该节点不能进行催办，返回提示“无处理人，不能催办”；
 *
 */
public class TaskRemindersForBatchCmd implements Command<BatchOperateResult>, Serializable {

	private static final long serialVersionUID = -2813537963229165111L;

	private Log logger = LogFactory.getLog(getClass());

	private static final String BOS_WF_ENGINE = "bos-wf-engine";
	
	/**
	 * Filled by getTaskRemindersInfo, with one entry per distinct task; each entry holds the same
	 * assigneeIds list object as that task's info map, so later edits to that list show up in the
	 * event payload too.
	 */
	private List<TaskRemindEventParams> taskRemindEventParams = new ArrayList<>();

	/**
	 * May hold null entries; getValidateMsg skips them when building the query string.
	 */
	private Long[] processInstanceIds;

	private ILocaleString reminderMsg;

	/**
	 * Set inside doTaskRemindersForBatch from the request context; saveOperationLog reads it, so
	 * it must be set before any log is saved.
	 */
	private Long currentUserId;

	/**
	 * Comma-joined non-empty instance IDs that are placed into the IN clause of the task query;
	 * null until getValidateMsg succeeds.
	 */
	protected String processInstanceIdsForQuery;

	public TaskRemindersForBatchCmd(Long[] processInstanceIds, ILocaleString reminderMsg) {
		this.processInstanceIds = processInstanceIds;
		this.reminderMsg = reminderMsg;
	}

	@Override
	public BatchOperateResult execute(CommandContext commandContext) {
		BatchOperateResult operateResult = null;
		// On any early return every requested ID counts as failed, nulls included; for example an
		// array of 3 IDs yields failedCount 3.
		int failedCount = null == processInstanceIds ? 0 : processInstanceIds.length;

		String validateMsg = getValidateMsg();
		if (WfUtils.isNotEmpty(validateMsg)) {
			operateResult = new BatchOperateResult();
			operateResult.setValidateMsg(validateMsg);
			operateResult.setFailedCount(failedCount);
			return operateResult;
		}

		// Null when no DataSet is returned, and an empty list when there are no rows or the query
		// throws; both cases lead to the same message below.
		List<Map<String, Object>> taskRemindersInfos = getTaskRemindersInfo();
		if (null == taskRemindersInfos || taskRemindersInfos.isEmpty()) {
			operateResult = new BatchOperateResult();
			validateMsg = String.format(ResManager.loadKDString("无处理人或者流程实例不存在，不能“%s”。", "TaskRemindersCmd_1", BOS_WF_ENGINE),
					WfConfigurationUtil.getUrgeName());
			operateResult.setValidateMsg(validateMsg);
			operateResult.setFailedCount(failedCount);
			return operateResult;
		}

		// 批量催办
		return doTaskRemindersForBatch(commandContext, taskRemindersInfos);
	}

	/**
	 * Returns the first problem found, or null when valid; an array {101, null, 205} passes and
	 * builds "101,205".
	 */
	private String getValidateMsg() {
		if (WfUtils.isEmpty(reminderMsg)) {
			return String.format(ResManager.loadKDString("催办消息为空，请检查。", "TaskRemindersForBatchCmd_0", BOS_WF_ENGINE));
		}

		if (null == processInstanceIds || 0 == processInstanceIds.length) {
			return String.format(ResManager.loadKDString("“流程实例ID”不能为空。", "TaskRemindersForBatchCmd_1", BOS_WF_ENGINE));
		}

		StringBuilder sb = new StringBuilder();
		for (Long processInstanceId : processInstanceIds) {
			if (WfUtils.isNotEmpty(processInstanceId)) {
				sb.append(processInstanceId).append(",");
			}
		}
		if (0 == sb.length()) {
			return String.format(ResManager.loadKDString("“流程实例ID”不能为空，请检查。", "TaskRemindersForBatchCmd_2", BOS_WF_ENGINE));
		}
		// Drops the trailing comma left by the loop, so "101,205," becomes "101,205".
		processInstanceIdsForQuery = sb.substring(0, sb.length() - 1);

		return null;
	}

	/**
	 * 每一条记录代表是实例的每一个节点
	 * @return
	 */
	private List<Map<String, Object>> getTaskRemindersInfo() {
		// Gives one row per node execution, task and participant; the left joins keep nodes with
		// no task (fid null) and tasks with no participant (fuserid null). Ordering by task id
		// keeps each task's rows together, which the grouping loop needs.
		String sql = "select a.fprocinstid,a.fbillno,al.factivityname,b.fid,b.fcategory,b.fparenttaskid,b.fisdisplay,c.fuserid,b.fbusinesskey,b.fentitynumber "
				+ "from t_wf_execution a "
				// 节点名称取自t_wf_execution_l表，按当前语言环境
				+ "inner join t_wf_execution_l al on a.fid = al.fid and flocaleid = ? "
				+ "left join t_wf_task b on a.fid = b.fexecutionid "
				+ "left join t_wf_participant c on b.FID = c.FTASKID and c.FTYPE = ? "
				+ "where a.fparentid != 0 and a.fprocinstid in ( " + processInstanceIdsForQuery + " ) "
				+ "order by a.fprocinstid, b.fid";

		String algoKey = "TaskRemindersForBatchCmd.getTaskRemindersInfo";
		// Bound in order: the current language for the node-name locale, then the participant
		// type.
		Object[] params = new Object[] { RequestContext.get().getLang().toString(), "participant" };
		try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, sql, params)) {
			if (null == ds) {
				return null;
			}
			List<Map<String, Object>> taskRemindersInfos = new ArrayList<>();
			Map<String, Object> taskRemindersInfo = new HashMap<>();
			Row row = null;
			Set<Long> set = new HashSet<>();
			Long taskId = null;
			// Points at the user list of the most recently opened task; rows that follow append to
			// it until a new task id appears.
			List<Long> assigneeIds = new ArrayList<>();
			Long assigneeId = null;
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				row = iter.next();
				if (null == row) {
					continue;
				}
				taskId = row.getLong("fid");
				// A node with no task still gets an info map, but without taskId, so
				// doTaskRemindersForBatch reports it as having no handler.
				if (WfUtils.isEmpty(taskId)) {// 节点没生成任务的，返回
					taskRemindersInfo = getTaskRemindersInfo(row);
					taskRemindersInfos.add(taskRemindersInfo);
					continue;
				}
				// 排除“云之家通知任务”
				if ("YunzhijiaTask".equals(row.getString("fcategory")) && WfUtils.isEmpty(row.getLong("fparenttaskid"))) {// 排除通知任务
					continue;
				}
				// The first row of a task opens a new info map, a new user list and an event
				// entry; later rows of the same task only add their user id.
				if (set.add(taskId)) {
					assigneeIds = new ArrayList<>();
					taskRemindersInfo = getTaskRemindersInfo(row);
					taskRemindersInfo.put("taskId", taskId);
					taskRemindersInfo.put("displayTask", row.getBoolean("fisdisplay"));
					taskRemindersInfos.add(taskRemindersInfo);
					
					TaskRemindEventParams taskRemindEventParam = new TaskRemindEventParams();
					taskRemindEventParam.setTaskId(taskId);
					String entityNum = null;
					String billNo = null;
					String businesskey = null;
					if (row.get("fbusinesskey")  != null) {
						businesskey = row.get("fbusinesskey").toString();
					}
					if (row.get("fentitynumber")  != null) {
						entityNum = row.get("fentitynumber").toString();
					}
					if (row.get("fbillno")  != null) {
						billNo = row.get("fbillno").toString();
					}
					
					taskRemindEventParam.setBillNo(billNo);
					taskRemindEventParam.setBusinessKey(businesskey);
					taskRemindEventParam.setEntityNumber(entityNum);
					// Passes the same list object stored under assigneeIds, not a copy.
					taskRemindEventParam.setReminderUserIds(assigneeIds);
					taskRemindEventParams.add(taskRemindEventParam);
				}
				// For a task with no participant row fuserid is empty, so its list stays empty.
				assigneeId = row.getLong("fuserid");
				if (WfUtils.isNotEmpty(assigneeId)) {
					assigneeIds.add(assigneeId);
				}
				// Put again on every row; it is the same list reference, so this only ensures the
				// key exists.
				taskRemindersInfo.put("assigneeIds", assigneeIds);
			}
			return taskRemindersInfos;
		} catch (Exception e) {
			// Errors are logged at info level and turned into an empty list instead of being
			// thrown.
			logger.info(
					"kd.bos.workflow.engine.impl.cmd.task.TaskRemindersForBatchCmd.getTaskRemindersInfo(CommandContext) Exception： "
							+ WfUtils.getExceptionStacktrace(e));
			return Collections.emptyList();
		}
	}

	/**
	 * Copies only the fields shared by task and taskless entries; a null row gives an empty map.
	 */
	private Map<String, Object> getTaskRemindersInfo(Row row) {
		if (null == row) {
			return new HashMap<>();
		}
		Map<String, Object> taskRemindersInfo = new HashMap<>();
		taskRemindersInfo.put("processInstanceId", row.getLong("fprocinstid"));
		taskRemindersInfo.put("billNo", row.getString("fbillno"));
		taskRemindersInfo.put("activityName", row.getString("factivityname"));

		return taskRemindersInfo;
	}

	/**
	 * 逐条任务进行催办
	 * @param commandContext
	 * @param taskRemindersInfos
	 */
	private BatchOperateResult doTaskRemindersForBatch(CommandContext commandContext,
			List<Map<String, Object>> taskRemindersInfos) {
		// Unreachable from execute, which has already rejected an empty list.
		if (null == commandContext || null == taskRemindersInfos || taskRemindersInfos.isEmpty()) {
			return null;
		}
		BatchOperateResult batchOperateResult = new BatchOperateResult();
		int sucessCount = 0;
		int failedCount = 0;

		List<OperateResult> operateResults = new ArrayList<>(taskRemindersInfos.size());
		batchOperateResult.setOperateResults(operateResults);

		String billNo = null;
		String operateMsg = null;
		Boolean displayTask = null;
		List<Long> assigneeIds = null;
		Iterator<Long> assigneeIdIte = null;
		Long assigneeId = null;

		// Fails with NumberFormatException if the request user id is not numeric.
		currentUserId = Long.parseLong(RequestContext.get().getUserId());
		Long taskId = null;
		String activityName = null;

		Set<Long> processInsIds = new HashSet<>();
		// Collects the instances that returned any row, so requested IDs without a live child
		// execution can be reported separately.
		taskRemindersInfos.stream().forEach(taskInfo -> processInsIds.add((Long) taskInfo.get("processInstanceId")));
		for (Long processInstanceId : processInstanceIds) {
			if (!processInsIds.contains(processInstanceId)) {
				OperateResult operateResult = new OperateResult();
				operateResults.add(operateResult);
				failedCount++;
				String opMsg = String.format(ResManager.loadKDString("流程实例ID“%s”非在途流程，无法催办。", "TaskRemindersCmd_9", BOS_WF_ENGINE),
						processInstanceId);
				// billNo and activityName are still null here, so the message carries no prefix.
				setOperateResult(operateResult, billNo, activityName, opMsg, false);
			}
		}

		// 逐条任务进行催办
		for (Map<String, Object> taskRemindersInfo : taskRemindersInfos) {
			taskId = (Long) taskRemindersInfo.get("taskId");
			billNo = (String) taskRemindersInfo.get("billNo");
			activityName = (String) taskRemindersInfo.get("activityName");
			OperateResult operateResult = new OperateResult();
			operateResults.add(operateResult);
			if (WfUtils.isEmpty(taskId)) {
				failedCount++;
				setOperateResult(operateResult, billNo, activityName, null, false);
				continue;
			}

			displayTask = (Boolean) taskRemindersInfo.get("displayTask");
			// A null flag counts as displayed; only an explicit false blocks the reminder.
			if (null != displayTask && !displayTask.booleanValue()) {// 未显示在待办列表中
				failedCount++;
				operateMsg = String.format(ResManager.loadKDString("该任务不在消息中心的待办中，不能“%s”。请联系管理员处理。", "TaskRemindersCmd_6", BOS_WF_ENGINE), WfConfigurationUtil.getUrgeName());
				setOperateResult(operateResult, billNo, activityName, operateMsg, false);
				continue;
			}

			assigneeIds = (List<Long>) taskRemindersInfo.get("assigneeIds");
			if (null == assigneeIds || assigneeIds.isEmpty()) {
				failedCount++;
				setOperateResult(operateResult, billNo, activityName, null, false);
				continue;
			}
			// Takes the current user out of the handler list so no one reminds themselves; this
			// also changes the list shared with the event params.
			assigneeIdIte = assigneeIds.iterator();
			while (assigneeIdIte.hasNext()) {
				assigneeId = assigneeIdIte.next();
				if (null != assigneeId && assigneeId.equals(currentUserId)) {
					assigneeIdIte.remove();
				}
			}

			// Reached when the current user was the only handler.
			if (null == assigneeIds || assigneeIds.isEmpty()) {
				failedCount++;
				operateMsg = String.format(ResManager.loadKDString("当前任务处理人是自己，不能“%s”。", "TaskRemindersCmd_2", BOS_WF_ENGINE), WfConfigurationUtil.getUrgeName());
				setOperateResult(operateResult, billNo, activityName, operateMsg, false);
				continue;
			}

			// 催办执行
			try {
				// Logs, sends the link message, then inserts relations; an exception at any step
				// marks only this task failed, and the loop goes on with the next one.
				saveOperationLog(commandContext, (Long) taskRemindersInfo.get("processInstanceId"), taskId,
						assigneeIds);
				WFMessageServiceHelper.sendLinkMessageForReminders(taskId, reminderMsg, assigneeIds, currentUserId);
				// 为每个被催办人单独记录"reminder"类型的任务关系
				for (Long userId : assigneeIds) {
					TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId, "reminder");
				}
				sucessCount++;
				setOperateResult(operateResult, billNo, activityName, null, true);
			} catch (Exception e) {
				logger.info(
						"kd.bos.workflow.engine.impl.cmd.task.TaskRemindersForBatchCmd.doTaskRemindersForBatch(CommandContext, List<Map<String, Object>>) Exception： "
								+ WfUtils.getExceptionStacktrace(e));
				failedCount++;
				operateMsg = String.format(ResManager.loadKDString("程序异常，不能进行%s。", "TaskRemindersForBatchCmd_4", BOS_WF_ENGINE), WfConfigurationUtil.getUrgeName());
				setOperateResult(operateResult, billNo, activityName, operateMsg, false);
			}
		}

		// 发布任务催办事件
		if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
			Map<String, Object> eventMap = new HashMap<>();
			eventMap.put("taskRemindEventParams", taskRemindEventParams);
			eventMap.put("reminderMsg", reminderMsg);
			eventMap.put("senderUserId", currentUserId);
			new EventTriggerCmd(TaskEventTypeEnum.TASK_REMINDER_EVENT.getCode(),
					SerializationUtils.toJsonString(eventMap)).execute(commandContext);
		}

		batchOperateResult.setSucessCount(sucessCount);
		batchOperateResult.setFailedCount(failedCount);

		return batchOperateResult;
	}

	/**
	 * Builds an operation log of the reminders type; assignees [7, 9] are stored as "7,9" with
	 * their resolved names.
	 */
	private void saveOperationLog(CommandContext commandContext, Long processInstanceId, Long taskId,
			List<Long> assigneeIds) {
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		operationLog.setCreateDate(date);

		// With no assignees, the assignee fields are left unset.
		if (null != assigneeIds && !assigneeIds.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Long id : assigneeIds) {
				sb.append(",").append(id);
			}
			operationLog.setAssigneeId(sb.substring(1));

			String assigneeNames = WfUtils.getUsersName(assigneeIds);
			if (WfUtils.isNotEmpty(assigneeNames)) {
				operationLog.setAssignee(new LocaleString(assigneeNames));
			}
		}

		operationLog.setOwnerId(currentUserId);
		operationLog.setOwner(WfUtils.findUserName(currentUserId));

		operationLog.setProcInstId(processInstanceId);
		operationLog.setTaskId(taskId);
		operationLog.setType(OperationLogEntityConstants.TYPE_REMINDERS);
		operationLog.setNOpinion(reminderMsg);

		WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
	}

	/**
	 * 设置操作结果。
	 * @param operateResult
	 * @param billNo
	 * @param activityName
	 * @param operateMsg
	 * @param success
	 * @return
	 */
	private OperateResult setOperateResult(OperateResult operateResult, String billNo, String activityName,
			String operateMsg, boolean success) {
		// Success always uses the standard success text, and any passed message is ignored; on
		// failure an empty message falls back to the no-handler text.
		if (success) {
			operateResult.setOperateStatus("success");
			operateMsg = String.format(ResManager.loadKDString("%s成功。", "TaskRemindersForBatchCmd_3", BOS_WF_ENGINE),
					WfConfigurationUtil.getUrgeName());
		} else {
			operateResult.setOperateStatus("failed");
			if (WfUtils.isEmpty(operateMsg)) {
				operateMsg = String.format(ResManager.loadKDString("无处理人，不能进行%s。", "TaskRemindersForBatchCmd_6", BOS_WF_ENGINE),
						WfConfigurationUtil.getUrgeName());
			}
		}

		// Prefixes are added inside out; billNo B01 and activity A give B01：, then the node label
		// for A, then the message.
		if (WfUtils.isNotEmpty(activityName)) {
			operateMsg = String.format(ResManager.loadKDString("节点“%s”", "TaskRemindersForBatchCmd_5", BOS_WF_ENGINE),
					activityName) + operateMsg;
		}
		if (WfUtils.isNotEmpty(billNo)) {
			operateMsg = billNo + "：" + operateMsg;
		}
		operateResult.setOperateMsg(operateMsg);
		operateResult.setOperateType("remind");
		return operateResult;
	}
}
