/*
 * Provides shared steps for batch completion of workflow tasks, with state passed between them
 * through arguments and return maps. checkTasks and removeTaskCacheSign build the same key to test
 * for and clear a handled-request mark. getTaskEntityList loads the tasks, getVariables fills the
 * audit variables, and setTaskComplate sorts the tasks into accepted and failed. setTaskComplate
 * also returns the accepted list and needQueryTaskIds, which filterConflictingTasks uses to drop
 * tasks in conflict. The failure text builder and the successIds array are changed in place by
 * these steps and then folded into a JSON reply by getResultOfTaskComplate.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFObjectNotFoundException;

public abstract class BatchComplateMCTasks {
	
	private Log logger = LogFactory.getLog(BatchComplateMCTasks.class);
	
	//处理组合任务
	public static final String DEALWITHCOMPOSITETASK = "dealWithCompositeTask";

	/**
	 * Namespace passed to TaskUtils for the handled-request marks; checkTasks and
	 * removeTaskCacheSign both use it.
	 */
	private static final String BATCHCOMPLATETASK = "BatchCompleteTask";

	/**
	 * Failure entry format of bill number, then reason in brackets; e.g. B01 and timeout give
	 * B01[timeout].
	 */
	private static final String LITERAL = "%s[%s]";

	/**
	 * Joins a process instance id and a fork mark into a map key; e.g. 100 and $A give 100.$A.
	 */
	private static final String LITERALPOINT = "%s.%s";


	/**
	 * Returns false when there is neither a task nor ids, or when TaskUtils.handledRequest reports
	 * the key as already handled. The key is the single task's id when task is given; otherwise it
	 * is the ids joined by commas, e.g. {1,2,3} gives "1,2,3", so the same ids in another order
	 * make a different key.
	 */
	protected boolean checkTasks(Long[] taskids, TaskEntity task) {
		Boolean canNextStep = Boolean.TRUE;
		if (null == taskids && task == null) {
			canNextStep =  Boolean.FALSE;
		}
		//任务已处理提示
		String taskCacheKey = task != null ? task.getId().toString() : WfUtils.listToString(Arrays.asList(taskids), ",");
		if (TaskUtils.handledRequest(BATCHCOMPLATETASK, taskCacheKey)) {
			canNextStep =  Boolean.FALSE;
		}
		return canNextStep;
	}

	/**
	 * Builds the same key as checkTasks, so it must get the same taskids and task to clear that
	 * mark; an empty key is skipped.
	 */
	protected void removeTaskCacheSign(Long[] taskids, TaskEntity task) {
		String taskCacheKey = task != null ? task.getId().toString() : WfUtils.listToString(Arrays.asList(taskids), ",");
		if (WfUtils.isNotEmpty(taskCacheKey)) {
			TaskUtils.removeHandledRequest(BATCHCOMPLATETASK, taskCacheKey);
		}
	}
	

	/**
	 * Creates a new map when variables is null, so callers must use the returned map. auditTime is
	 * always overwritten with the engine clock's current milliseconds. opinion and userId
	 * overwrite entries only when non-empty, while audit type defaults to approve and terminal to
	 * the request client only when they are absent.
	 */
	protected Map<String, Object> getVariables(CommandContext commandContext, Map<String, Object> variables,
											ILocaleString opinion, Long userId) {

		if (null == variables) {
			variables = new HashMap<>();
		}
		variables.put("auditTime",
				commandContext.getProcessEngineConfiguration().getClock().getCurrentTime().getTime());
		if (WfUtils.isNotEmpty(opinion)) {
			variables.put(VariableConstants.AUDITMESSAGE, opinion);
		}
		if ((null == variables.get(VariableConstants.AUDITTYPE))) {
			variables.put(VariableConstants.AUDITTYPE, "approve");
		}
		if ((null == variables.get(VariableConstants.TERMINAL))) {
			variables.put(VariableConstants.TERMINAL, RequestContext.get().getClient());
		}
		if (WfUtils.isNotEmpty(userId)) {
			variables.put(VariableConstants.AUDITUSERID, userId);
		}
		return variables;
	}

	/**
	 * Only business tasks and audit-category tasks are accepted, and with verify set
	 * TaskHelper.isValidate must also pass. A task that fails validation without throwing counts
	 * as neither a success nor a failure. Each accepted task is hidden and persisted, and its id
	 * goes into successIds and the notice string. The result map holds handleTaskNotice,
	 * taskEntityList, needQueryTaskIds, failedCount and successCount under those keys.
	 */
	protected Map<String, Object> setTaskComplate(CommandContext commandContext, List<TaskEntity> tasks, boolean verify, Map<String, Object> variables, StringBuilder failedBillnos, JSONArray successIds) {
		TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
		//需处理的任务集合
		List<TaskEntity> taskEntityList = new ArrayList<>();
		//待发送通知的已被处理待办id
		StringBuilder handleTaskNotice = new StringBuilder();
		//检查任务间的依赖关系 如果子任务 父任务不能一次性批量驳回
		Map<Long, Set<Long>> checkMap = new HashMap<>();
		//同一流程实例下需检查冲突的任务
		Set<Long> needQueryTaskIds = new HashSet<>();
		Map<String, Object> taskResult = new HashMap<>();
		int failedCount = 0;
		int successCount = 0;
		if (WfUtils.isNotEmptyForCollection(tasks)) {
			for (TaskEntity task : tasks) {
				try {
					// Runs before the category check; anything it throws reaches the catch below
					// and counts as a failure for this task.
					task.getSource();
					// 业务任务或审批类任务才可以调用当前方法处理
					if (task.isBizTask() || BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
						boolean handle = true;
						if (verify) {
							handle = taskHelper.isValidate(task, variables);
						}
						if (handle) {
							Long procInstId = task.getProcessInstanceId();
							// The first accepted task of a process instance is only recorded, and
							// each later one adds the recorded id and its own to needQueryTaskIds.
							// E.g. t1, t2 and t3 in instance P give {t1, t2, t3}, while a lone
							// task of instance Q adds nothing, so only instances with two or more
							// accepted tasks are checked for conflicts.
							Set<Long> checkIds = checkMap.get(procInstId);
							if (checkIds == null) {
								checkIds = new HashSet<>();
								checkMap.put(procInstId, checkIds);
								checkIds.add(task.getId());
							} else {
								needQueryTaskIds.addAll(checkIds);
								needQueryTaskIds.add(task.getId());
							}

							if (task.isDisplay()) {
								task.setDisplay(false);
								commandContext.getTaskEntityManager().update(task);
							}
							successCount++;
							successIds.add(task.getId());
							taskEntityList.add(task);
							handleTaskNotice.append(task.getId()).append(",");
						}
					} else {
						//提示信息
						failedBillnos.append(
								String.format(ResManager.loadKDString("单据实体：%1$s，单据编码：%2$s，为非审批类任务，无法批量处理。", "BatchCompleteTask_7", "bos-wf-engine",new Object[0]),
										task.getEntityName().getLocaleValue(), task.getBillNo()));
						failedCount++;
					}
					// Set on every task that reaches here without an exception, including
					// non-audit tasks counted as failures.
					task.setTransientVariable(VariableConstants.UPDATEQSDONE, Boolean.TRUE);
				}catch (Exception e){
					// Each exception counts one failure and appends one ';'-terminated entry keyed
					// by bill number. Business exceptions keep their own message, a not-found
					// object gets the already-handled text, and anything else gets the generic
					// system error template.
					logger.error(e);
					failedCount++;
					//异常提示
					if (e instanceof WFBizOperationException || e instanceof KDBizException) {
						failedBillnos.append(String.format(LITERAL, task.getBillNo(), e.getMessage())).append(";");
					} else if (e instanceof WFBizException) {
						failedBillnos.append(String.format(LITERAL, task.getBillNo(), e.getMessage())).append(";");
					} else if (e instanceof WFObjectNotFoundException) {
						failedBillnos.append(String.format(LITERAL, task.getBillNo(),ResManager.loadKDString("任务已处理，无法再次提交。","BatchCompleteTask_2", "bos-wf-engine", new Object[0]))).append(";");
					} else {
						String errorTemplate = ResManager.loadKDString("系统异常。单据编码“%1$s”，异常原因：%2$s。","BatchCompleteTask_3", "bos-wf-engine", new Object[0]);
						failedBillnos.append(String.format(errorTemplate, task.getBillNo(), e.getMessage())).append(";");
					}
				}
			}
		}
		taskResult.put("handleTaskNotice", handleTaskNotice);
		taskResult.put("taskEntityList", taskEntityList);
		taskResult.put("needQueryTaskIds", needQueryTaskIds);
		taskResult.put("failedCount", failedCount);
		taskResult.put("successCount", successCount);
		return taskResult;
	}

	/**
	 * 过滤冲突任务
	 */
	protected Map<String, Object> filterConflictingTasks(CommandContext commandContext, Map<String, Object> variables,
														 List<TaskEntity> tasks, Set<Long> needQueryTaskIds, StringBuilder failedBillno, JSONArray successIds) {
		// The conflict filter runs only when the configuration center value is the string "true"
		// and BATCHOPTYPE is "reject"; otherwise both counts are 0. The returned successCount is
		// the negative of the number removed, e.g. 2 filtered tasks give failedCount 2 and
		// successCount -2, so both values are adjustments rather than totals.
		Map<String, Object> res = new HashMap<>();
		int failedCount = 0;
		int successCount = 0;
		//是否过滤冲突任务  true-过滤
		Object needFilter = WfConfigurationUtil
				.getConfigCenterVal(WfConfigurationUtil.KEY_FILTER_CONFLICTINGTASKS);
		//驳回类型
		Object opType = variables.get(VariableConstants.BATCHOPTYPE);
		if ("true".equals(needFilter) && "reject".equals(opType)) {
			int filterCount = this.filterConflictingTasks(commandContext, tasks, needQueryTaskIds, failedBillno, successIds);
			failedCount += filterCount;
			successCount -= filterCount;
		}
		res.put("failedCount", failedCount);
		res.put("successCount", successCount);
		return res;
	}

	/**
	 * 获取处理完成后的返回信息
	 */
	protected String getResultOfTaskComplate(int taskBalance,int failedCount,int successCount,JSONArray successIds, StringBuilder failedBillnos,List<TaskEntity> tasks){
		//任务已经被处理汇总
		if(taskBalance > 0){
			// taskBalance is added to failedCount, but the not-found text is appended only once;
			// e.g. a taskBalance of 2 adds 2 failures and one entry.
			failedCount += taskBalance;
			failedBillnos = failedBillnos.append(ResManager.loadKDString("任务不存在，可能已被处理。", "BatchCompleteTask_8", "bos-wf-engine",new Object[0])).append(";");
		}
		String resultFinal = "";
		String messageFinal = "";
		StringBuilder message = new StringBuilder();
		if (0 != failedBillnos.length()) {
			// Drops the final character, the trailing ';' of the last entry; e.g. "B1[x];B2[y];"
			// becomes "B1[x];B2[y]".
			resultFinal = failedBillnos.substring(0, failedBillnos.toString().length() - 1);
		}
		if (0 != message.length()) {
			messageFinal = message.substring(0, message.toString().length() - 1);
		}
		//当前任务不存在
		if (WfUtils.isEmptyForCollection(tasks)) {
			// An empty or null task list sets failedCount to exactly 1, replacing any earlier
			// count. Otherwise message stays empty, because the builder above is never appended
			// to.
			failedCount = 1;
			messageFinal = ResManager.loadKDString("任务不存在，可能已被处理。", "BatchCompleteTask_8", "bos-wf-engine",new Object[0]);
		}
		JSONObject jsonObject = new JSONObject();
		// success is true only when no failure was counted.
		jsonObject.put("success", failedCount == 0);
		jsonObject.put("failedCount", failedCount);
		jsonObject.put("successCount", successCount);
		jsonObject.put("result", resultFinal);
		jsonObject.put("message", messageFinal);
		jsonObject.put("successIds", successIds);
		return jsonObject.toJSONString();
	}

	/**
	 * 获得任务列表
	 */
	protected List<TaskEntity> getTaskEntityList(CommandContext commandContext,boolean compensation,TaskEntity task,Long[] taskids) {
		// With compensation, the ids are looked up with the second argument false. Otherwise a
		// given task is used alone and taskids are ignored, or the ids are looked up with true.
		List<TaskEntity> taskEntitys = null;
		TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
		if (compensation) {
			/**
			 * 任务补偿类型特殊校验 表单逻辑特殊处理，相同任务需同时提交
			 * 不进行过滤校验，避免单个任务已处理，导致全部任务无法再次提交
			 */
			taskEntitys = taskEntityManager.findByTaskIds(taskids, false);
		} else {
			// 正常流程过滤已处理的任务数据
			if (task != null) {
				taskEntitys = new ArrayList<>();
				taskEntitys.add(task);
			} else {
				taskEntitys = taskEntityManager.findByTaskIds(taskids, true);
			}
		}
		return taskEntitys;
	}

	protected Map<String, Object> handleTaskWhenCompensation(CommandContext commandContext, List<TaskEntity> tasks,Map<String, Object> variables,Long userId){
		TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
		// Each task gets its own variable map from getAuditParameters, flagged as a compensation
		// and carrying the terminal. A comment and an attachment are recorded before
		// completeCustomTask runs. The comment gets userId as given, while completion falls back
		// to the request user when it is empty. The returned map is never filled.
		Map<String, Object> resultMap = new HashMap<>();
		Map<String, Object> tempVaraibles=null;
		Long taskId=null;
		Long procinstanceId=null;
		for (TaskEntity task : tasks) {
			taskId = task.getId();
			procinstanceId = task.getProcessInstanceId();
			tempVaraibles=getAuditParameters(task, variables);
			tempVaraibles.put(VariableConstants.TASKCOMPENSATION, true);
			tempVaraibles.put(VariableConstants.TERMINAL, variables.get(VariableConstants.TERMINAL));
			Comment comment =taskHelper.addComment(taskId,procinstanceId,userId,null,tempVaraibles);
			taskHelper.addHiAttachment(comment, tempVaraibles);
			taskHelper.completeCustomTask(task, this.getUserId(userId), tempVaraibles);
		}
		return resultMap;
	}

	private void fixLocaleString(Map<String, Object> variables, String key) {
		// Normalizes the value under key to an ILocaleString. A Map is converted directly, and a
		// string starting with '{' is parsed as JSON first. Anything else, null included, goes
		// through WfUtils.getMultiLangValue, with "" standing for null. A JSON parse failure is
		// only logged at info level and leaves the original value in place.
		ILocaleString value = null;
		Object message = variables.get(key);
		if(message instanceof Map){
			value = LocaleString.fromMap((Map<String, String>) message);
		}else if(message != null && message.toString().startsWith("{")){
			try{
				value = LocaleString.fromMap(
						(Map<String, String>)SerializationUtils.fromJsonString(message.toString(), Map.class));
			}catch(Exception e){
				logger.info(String.format("error parse auditmessage when fixLocaleString[%s]", message));
			}

		}else{
			value = WfUtils.getMultiLangValue(message != null ? message.toString() : "");
		}
		if(value != null) variables.put(key, value);
	}

	protected Long getUserId(Long userId) {
		// Falls back to the current request user only when WfUtils.isEmpty reports the argument
		// empty; otherwise the argument is returned unchanged.
		if (WfUtils.isEmpty(userId)) {
			userId = Long.valueOf(RequestContext.get().getUserId());
		}
		return userId;
	}

	private Map<String, Object> getAuditParameters(TaskInfo info, Map<String, Object> variables) {
		// Copies only these six entries into a fresh map, so per-task additions such as the
		// compensation flag do not reach the shared variables. The info argument is not read.
		Map<String, Object> mapParams = new HashMap<>();
		mapParams.put("auditNumber", variables.get("auditNumber"));
		mapParams.put("auditName", variables.get("auditName"));
		mapParams.put("auditType", variables.get("auditType"));
		mapParams.put("auditMessage", variables.get("auditMessage"));
		mapParams.put(VariableConstants.TERMINAL, variables.get(VariableConstants.TERMINAL));
		mapParams.put(VariableConstants.UPDATEQSDONE, variables.get(VariableConstants.UPDATEQSDONE));
		return mapParams;
	}

	private Integer filterConflictingTasks(CommandContext commandContext, List<TaskEntity> ts, Set<Long> needQueryTaskIds,
										   StringBuilder resultStr, JSONArray successIds) {
		// Returns how many tasks were dropped from ts; it returns 0 without querying when either
		// collection is null or empty.
		int ret = 0;
		if (needQueryTaskIds == null || needQueryTaskIds.isEmpty() || ts == null || ts.isEmpty()) {
			return ret;
		}
		// Loads history activities for the candidate ids only, reading just the four columns used
		// below.
		QFilter filter = new QFilter("taskId", "in", needQueryTaskIds);
		List<HistoricActivityInstanceEntity> actInsts = commandContext
				.getHistoricActivityInstanceEntityManager()
				.findByQueryFilters(new QFilter[] { filter }, "processInstanceId,taskId,forkPath,activityName", "");

		Map<String, Set<Long>> rt = new HashMap<>();
		Map<String, List<String>> keyCols = new HashMap<>();
		Map<Long, String> taskNames = new HashMap<>(0);

		// 遍历历史活动
		for (HistoricActivityInstanceEntity i : actInsts) {
			String forkPath = i.getForkPath();
			Long taskId = i.getTaskId();
			ILocaleString lActName = i.getActivityName();
			String actName = null == lActName ? "" : i.getActivityName().getLocaleValue();
			// Names are recorded for every activity, including those skipped below, so the message
			// can name any conflicting task.
			taskNames.put(taskId, actName);
			String procInstId = String.valueOf(i.getProcessInstanceId());
			// Activities whose fork path is "#M", is empty or has no '$' take no part in the
			// grouping.
			if ("#M".equals(forkPath) || WfUtils.isEmpty(forkPath) || !forkPath.contains("$")) {
				continue;
			}
			// The mark is the tail from the last '$', e.g. "a$1$2" gives "$2". The first marked
			// activity of an instance opens a set under instance.mark, e.g. "100.$2".
			String markKey = forkPath.substring(forkPath.lastIndexOf("$"));
			List<String> fps = keyCols.get(procInstId);
			if (fps == null) {
				fps = new ArrayList<>();
				keyCols.put(procInstId, fps);
				fps.add(markKey);
				Set<Long> taskCols = new HashSet<>();
				rt.put(String.format(LITERALPOINT,procInstId,markKey), taskCols);
				taskCols.add(taskId);
				continue;
			}

			// Each later activity of the same instance is added to every set still tracked for it.
			// When a tracked mark contains the new mark, that set is merged with any set under the
			// new instance.mark key, stops being tracked and is stored under the bare mark. E.g.
			// t1 and t2 in instance 100, both with mark "$A", end as {t1, t2} under "$A".
			Iterator<String> iter = fps.iterator();
			while (iter.hasNext()) {
				String s = iter.next();
				String longForkPathMark = String.format(LITERALPOINT,procInstId,s);
				Set<Long> taskCols = rt.get(longForkPathMark);

				taskCols.add(taskId);
				if (s.contains(markKey)){//父节点队列
					String currLongForkPathMark = String.format(LITERALPOINT,procInstId,markKey);
					Set<Long> originalTaskCols = rt.get(currLongForkPathMark);
					if (originalTaskCols != null)// 子任务
						taskCols.addAll(originalTaskCols);
					iter.remove();
					rt.remove(longForkPathMark);
					rt.put(markKey, taskCols);
				}
			}

		}

		// Every set holding more than one task marks all of its tasks as conflicting.
		if (!rt.values().isEmpty()) {
			Set<Long> canNotRejectTasks = new HashSet<>();
			for (Set<Long> taskIds : rt.values()) {
				if (taskIds.size() > 1) {
					canNotRejectTasks.addAll(taskIds);
				}
			}

			// Iterates from the end so removing from ts does not shift entries still to be
			// visited. A removed task is made visible again, persisted, and its id is taken out of
			// successIds.
			for (int i = ts.size(); i > 0; i--) {
				TaskEntity t = ts.get(i - 1);
				if (canNotRejectTasks.contains(t.getId())) {
					ts.remove(t);

					// 显示
					t.setDisplay(true);
					commandContext.getTaskEntityManager().update(t);

					successIds.remove(t.getId());
					ret++;
				}
			}
			// Conflicting tasks are reported by activity name; e.g. names A and B give
			// "[A,B][conflict text];".
			StringBuilder idStr = new StringBuilder();
			for (Long i : canNotRejectTasks) {
				idStr.append(",").append(taskNames.get(i));
			}
			if (idStr.length() > 0) {
				resultStr.append(String.format("[%s][%s]", idStr.toString().substring(1),
						ResManager.loadKDString("任务之间存在冲突，不能批量驳回。", "BatchCompleteTask_10",
								"bos-wf-engine", new Object[0]))).append(";");
			}
		}

		return ret;
	}

	/**
	 * 是否需要处理组合任务
	 *
	 * @param variables 参数变量
	 * @return 是/否
	 */
	private boolean isNeedDealWithCompositeTask(Map<String, Object> variables) {
		// Defaults to true unless variables holds a non-empty value under DEALWITHCOMPOSITETASK.
		// That value is parsed with Boolean.parseBoolean, so any text other than true, in any
		// letter case, gives false. When the result is true, the entry is set to false, so a
		// second call on the same map returns false.
		boolean dealWithCompositeTask = true;
		if (WfUtils.isNotEmptyForMap(variables)) {
			Object dealWithCompositeTaskObj = variables.get(DEALWITHCOMPOSITETASK);
			if (WfUtils.isNotEmptyString(dealWithCompositeTaskObj)) {
				dealWithCompositeTask = Boolean.parseBoolean(dealWithCompositeTaskObj.toString());
			}
		}
		// 注意：因非通用任务 逻辑的处理也是调用的 通用任务的服务入口 接口，显式指明覆盖 “dealWithCompositeTask” 的值
		if (dealWithCompositeTask) {
			variables.put(DEALWITHCOMPOSITETASK, false);
		}
		return dealWithCompositeTask;
	}

}
