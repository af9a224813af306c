/*
 * Fills an AgentTaskHandleContext for the current user from a TashHandleParam. It copies the
 * request flags, finds the task by id and type or by activity instance id, and then decides
 * whether the task and bill exist, whether the user may see the task, and whether it is read-only.
 * getAgentTaskHandleContextData drives the whole flow. It returns early with a partly filled
 * context when the task is missing, when the getCaptain scene is requested, or when the right
 * check fails. getCheckRightResult chains existence queries that stop at the first hit, and
 * getParticipantInfoForYunzhijia swaps a top-level "YunzhijiaTask" task for the user's child task.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityConstants;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 定制一个AgentTaskHandleContext
 */
public class SetUpAgentTaskHandleContext {

	/**
	 * A custom param queryScene equal to getCaptain marks a call that only needs the task located;
	 * isGetCaptionScene reads these two constants.
	 */
	private static final String QUERYSCENE = "queryScene";
	private static final String GETCAPTION = "getCaptain";

	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * 有的时候不一定要有TaskId, 可以通过节点实例ID 获取对应的待办
	 * 
	 * @param commandContext
	 */
	public void getAgentTaskHandleContextData(CommandContext commandContext, TashHandleParam param,
			AgentTaskHandleContext agentTaskHandleContext) {

		// Request flags are copied first so later steps can read and override them; the type
		// copied here is read back below as the origin type.
		agentTaskHandleContext.setType(param.getType());
		agentTaskHandleContext.setTaskId(param.getTaskId());
		agentTaskHandleContext.setOnlyView(param.getOnlyView());
		agentTaskHandleContext.setBillExist(param.getBillExist());
		agentTaskHandleContext.setPCShow(param.getPCShow());

		// bizTask may arrive as a String or a Boolean; null or any other type leaves the context
		// default. For example "true" gives true and "yes" gives false through
		// Boolean.parseBoolean.
		Object bizTask = param.getCustomParam("bizTask");
		if(bizTask != null) {
			if(bizTask instanceof String) {
				agentTaskHandleContext.setBizTask(Boolean.parseBoolean((String)bizTask));
			}else if(bizTask instanceof Boolean) {
				agentTaskHandleContext.setBizTask((Boolean)bizTask);
			}
		}

		TaskInfo taskInfo = null;
		// 通过URL点击进入显示的要求只是浏览，而且只对历史任务有效
		Object showByURLObj = param.getCustomParam("showByURL");
		logger.info("kd.bos.workflow.engine.impl.cmd.task.SetUpAgentTaskHandleContext.getAgentTaskHandleContextData params taskid :"
				+ param.getTaskId() + "; type :" + param.getType() + "; showByURLObj :" + showByURLObj
				+ "; activityId :" + param.getActivityId());
		// Because && binds tighter than ||, a task id with a type, or any biz task, goes to
		// FindTaskByIdAndTypeCmd. Otherwise an activity instance id goes to
		// FindTaskByActivityInstanceIdCmd, asking for the current task only when onlyView is TRUE.
		// With neither, taskInfo stays null.
		if (WfUtils.isNotEmpty(param.getTaskId()) && WfUtils.isNotEmpty(param.getType())
				|| agentTaskHandleContext.isBizTask()) {
			taskInfo = new FindTaskByIdAndTypeCmd(param.getTaskId(), param.getType(),
					showByURLObj, agentTaskHandleContext.isBizTask()).execute(commandContext);
		} else if (WfUtils.isNotEmpty(param.getActivityId())) {
			boolean needCurrentTask = null != param.getOnlyView() && param.getOnlyView();
			taskInfo = new FindTaskByActivityInstanceIdCmd(param.getActivityId(), param.getTaskId(),
					needCurrentTask, param.getBusinessKey()).execute(commandContext);
		}

		// An empty or missing showByURL counts as false; otherwise its text is parsed, so only
		// "true" in any letter case gives true.
		boolean isShowByURL = WfUtils.isEmptyString(showByURLObj) ? false
				: Boolean.parseBoolean(showByURLObj.toString());

		agentTaskHandleContext.setShowByURL(isShowByURL);

		/**
		 * 1. 任务不存在（已处理/已撤回）
		 */
		if (null == taskInfo) {
			// A null task ends the method here, with only the request flags, the URL flag and the
			// not-exist reason set.
			agentTaskHandleContext.setTaskExist(Boolean.FALSE);
			agentTaskHandleContext.setTaskNotExistReason(AgentTaskHandleContext.TASKNOTEXISTREASON_NOTEXIST);
			return;
		}

		/**
		 * 2. 单据不存在或已经被删除
		 */
		if (agentTaskHandleContext.getBillExist() == null) {
			// The bill is looked up only when the caller left billExist null; an explicit TRUE or
			// FALSE from the param is kept as given.
			boolean exist = WfUtils.exist(taskInfo.getEntityNumber(), taskInfo.getBusinessKey());
			if (!exist) {
				agentTaskHandleContext.setBillExist(Boolean.FALSE);
			} else {
				agentTaskHandleContext.setBillExist(Boolean.TRUE);
			}
		}

		// The found task's id replaces the requested one, which matters when the lookup went by
		// activity instance id and no task id was passed.
		agentTaskHandleContext.setTaskId(taskInfo.getId());
		agentTaskHandleContext.setTask(taskInfo);

		/**
		 * 经过上面几个前置的验证，检查没有问题了，如果是代办执行的获取节点名称，那么就直接退出
		 */
		if(isGetCaptionScene(param)){
			// In the getCaptain scene only the located task is needed, so the participant, right
			// and read-only decisions are skipped.
			return;
		}

		// origineType keeps the type as requested, because the context's type is rewritten further
		// down.
		String origineType = agentTaskHandleContext.getType();

		/**
		 * 如果是我的申请类型，先清空只读标识
		 */
		if (WorkflowTaskCenterTypes.DYNAPPLY.equals(origineType)) {
			// For the DYNAPPLY type a caller-given onlyView is cleared so it can be recomputed
			// from participation below.
			agentTaskHandleContext.setOnlyView(null);
		}

		// participantInfo describes how the current user takes part in the task. An empty map
		// means the user is not a participant, which drives the right check, the history flag and
		// the read-only decision.
		Map<String, Object> participantInfo = new GetParticipantInfoByTaskIdAndUserIdCmd(taskInfo.getId(),
				Long.valueOf(RequestContext.get().getUserId())).execute(commandContext);

		// The checkRight param is parsed as text, and an absent param counts as false.
		boolean checkRight = null == param.getCustomParam("checkRight") ? false
				: Boolean.parseBoolean(param.getCustomParam("checkRight").toString());

		/**
		 * 当前用户不是任务参与人时，需要校验查看权限
		 */
		boolean isCheckRight = (checkRight || WfConfigurationUtil.isAuthTaskRelatePersion())
				&& WfUtils.isEmptyForMap(participantInfo);
		// The right check runs only for non-participants, and only when the param asks for it or
		// the configuration requires it. On failure, the task is hidden with the check-right
		// reason.
		if (isCheckRight) {
			boolean exists = getCheckRightResult(taskInfo, origineType, commandContext,
					null == showByURLObj ? false : Boolean.parseBoolean(showByURLObj.toString()));
			if (!exists) {
				agentTaskHandleContext.setTaskExist(Boolean.FALSE);
				agentTaskHandleContext.setTaskNotExistReason(AgentTaskHandleContext.TASKNOTEXISTREASON_CHECKRIGHT);
				// 这里需要把它设置为空，否则点击某些按钮，会出现异常。
				agentTaskHandleContext.setTask(null);
				return;
			}
		}

		/**
		 * 云之家场景，父节点其实是看不到处理按钮的，因为父节点本身只是插入的人员，并没有这个任务。
		 */
		if ("YunzhijiaTask".equals(taskInfo.getCategory())
				&& WfUtils.isEmpty(taskInfo.getParentTaskId())) {

			// For a "YunzhijiaTask" task with no parent, the user's identity link is looked up
			// under its child tasks. When one is found, the task is replaced by that child, read
			// from running tasks first and from history second; a missing child ends the method.
			// When none is found, participantInfo becomes an empty map.
			participantInfo = this.getParticipantInfoForYunzhijia(commandContext, taskInfo.getId());
			if (null != participantInfo && !participantInfo.isEmpty()) {
				Long taskId = (Long) participantInfo.get("realTaskId");

				taskInfo = commandContext.getTaskEntityManager().findById(taskId);

				if (null == taskInfo) {
					taskInfo = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
				}

				if (null == taskInfo) {
					agentTaskHandleContext.setTaskExist(Boolean.FALSE);
					agentTaskHandleContext.setTaskNotExistReason(AgentTaskHandleContext.TASKNOTEXISTREASON_NOTEXIST);
					return;
				}

				agentTaskHandleContext.setTaskId(taskInfo.getId());
				agentTaskHandleContext.setTask(taskInfo);
			}
		}

		// The task counts as current only when the user takes part and it was not read from
		// history; every other case is treated as history.
		boolean isCurrentTask = WfUtils.isNotEmptyForMap(participantInfo) && !taskInfo.isFromHistory();
		agentTaskHandleContext.setFromHistory(!isCurrentTask);
		boolean isCoordinateTask = false;
		// The identity link type picks the role: "coordinate" marks a coordinate task and
		// "participant" a plain participant. Any other value sets neither flag.
		String participantType = (String) participantInfo.get("mapKeyForIdentityLinkType");
		isCoordinateTask = ("coordinate").equals(participantType);
		agentTaskHandleContext.setTaskCoordinate(isCoordinateTask);
		agentTaskHandleContext.setTaskParticipant(("participant").equals(participantType));
		// Delegation comes from the isDelegte entry and is FALSE when the map is empty.
		agentTaskHandleContext.setDelegate(
				WfUtils.isNotEmptyForMap(participantInfo) ? (Boolean) participantInfo.get("isDelegte") : Boolean.FALSE);

		/**
		 * 通过URL方式访问的历史任务，只允许查看
		 */
		boolean onlyViewByURL = false;
		// A history task opened by URL is forced to read-only when no activity id was given or
		// when onlyView was requested. onlyViewByURL then keeps the participation rule below from
		// overriding it.
		if (null != showByURLObj && Boolean.parseBoolean(showByURLObj.toString()) && taskInfo.isFromHistory()
				&& (WfUtils.isEmpty(param.getActivityId()) || Boolean.TRUE.equals(param.getOnlyView()))) {
			agentTaskHandleContext.setOnlyView(Boolean.TRUE);
			onlyViewByURL = true;
		}

		if (!onlyViewByURL) {
			// Otherwise non-participants get read-only and participants get an editable context.
			boolean isOnlyView = WfUtils.isEmptyForMap(participantInfo);
			agentTaskHandleContext.setOnlyView(isOnlyView);

			if (isOnlyView) {
				// 我申请的单子，看不到任务，但是想要操作流程，那么必须是可处理的状态，即 prcoess 的状态。
				if (WorkflowTaskCenterTypes.DYNAPPLY.equals(origineType)) {
					// An own application whose process instance has no end time is still running,
					// so the type becomes toApply and the context is made editable. An ended or
					// unknown instance stays read-only.
					HistoricProcessInstanceEntity entity = commandContext
							.getHistoricProcessInstanceEntityManager().findById(taskInfo.getProcessInstanceId());
					if (null != entity && null == entity.getEndTime()) {
						agentTaskHandleContext.setType("toApply");
						agentTaskHandleContext.setOnlyView(Boolean.FALSE);
					}
				}
			} else {

				// A non-empty realTaskId in the participant map replaces the context's task id.
				Object taskId = participantInfo.get("realTaskId");
				if (WfUtils.isNotEmptyString(taskId)) {
					agentTaskHandleContext.setTaskId(Long.valueOf(taskId.toString()));
				}

				if (isCoordinateTask) {
					// For a coordinate task the user must be recorded as a coordinate participant
					// on this task or on its parent; failing both, the context falls back to
					// read-only.
					boolean isExist = CoordinateRecordUtil.isParticipant(taskInfo.getId(),
							RequestContext.get().getUserId(), "coordinate");
					boolean isParentExist = false;
					if (WfUtils.isNotEmpty(taskInfo.getParentTaskId())) {
						isParentExist = CoordinateRecordUtil.isParticipant(taskInfo.getParentTaskId(),
								RequestContext.get().getUserId(), "coordinate");
					}

					/**
					 * 如果当前用户不是直接处理人或协助人，那么只能看，不能处理
					 */
					if (!isExist && !isParentExist) {
						agentTaskHandleContext.setOnlyView(Boolean.TRUE);
					}
				}
			}
		}

		/**
		 * 如果是PC请求的历史任务，则直接使用只看方式。
		 */
		if (param.getPCShow() && agentTaskHandleContext.isFromHistory()) {
			// A PC request for a history task is read-only whatever was decided above.
			agentTaskHandleContext.setOnlyView(Boolean.TRUE);
		}

		// Read-only implies bill view. An editable participant gets billView equal to onlyView,
		// which is FALSE on this branch; other editable roles leave billView unchanged.
		if (agentTaskHandleContext.getOnlyView()) {
			agentTaskHandleContext.setBillView(Boolean.TRUE);
		} else {

			boolean isPartipant = "participant".equalsIgnoreCase(participantType);
			if (isPartipant) {
				agentTaskHandleContext.setBillView(agentTaskHandleContext.getOnlyView());
			}

		}
		// When no task id or type was given, or the origin type is DYNAPPLY or TOHANDLE, the type
		// is set from the history flag. For example, a request without a task id that resolves to
		// a history task ends as handled.
		if (WfUtils.isEmpty(param.getTaskId()) || WfUtils.isEmpty(origineType) || WorkflowTaskCenterTypes.DYNAPPLY.equals(origineType)
				|| WorkflowTaskCenterTypes.TOHANDLE.equals(origineType)) {
			if (agentTaskHandleContext.isFromHistory()) {
				agentTaskHandleContext.setType("handled");
			} else {
				agentTaskHandleContext.setType("toHandle");
			}
		}

		// The "dynnApply" type is mapped to toApply, and read-only then follows the PC flag.
		if ("dynnApply".equals(agentTaskHandleContext.getType())) {
			agentTaskHandleContext.setType("toApply");
			agentTaskHandleContext.setOnlyView(param.getPCShow());
		}

		/**
		 * 云之家的任务，如果类型为已办，那么如果有强制驳回的意见，则需要显示强制驳回
		 */
		if (!agentTaskHandleContext.getTaskCoordinate() && agentTaskHandleContext.isFromHistory()
				&& "YunzhijiaTask".equals(taskInfo.getCategory())) {
			// A non-coordinate history task in the "YunzhijiaTask" category is flagged as
			// force-rejected when wf_hicomment holds a forceReject comment by the current user on
			// this task.
			QFilter qType = new QFilter("type", "=", "forceReject");
			QFilter qTaskId = new QFilter("taskId", "=", taskInfo.getId());
			QFilter qUserId = new QFilter("userId", "=", RequestContext.get().getCurrUserId());
			boolean exist = QueryServiceHelper.exists("wf_hicomment", new QFilter[] { qTaskId, qType, qUserId });
			agentTaskHandleContext.setForceRejectTask(exist);
		}
	}

	/**
	 * 获取云之家任务的参与人信息, 包括： 1. 类型（ 协助、转办、抄送等） 2. 是否是委托人 3. 任务ID，
	 * 
	 * @param commandContext
	 * @param parentTaskId
	 * @return
	 */
	private Map<String, Object> getParticipantInfoForYunzhijia(CommandContext commandContext, Long parentTaskId) {
		// A non-null map is returned in every case. It stays empty when the parent id is empty,
		// when no link is found, or when the first link is null.
		Map<String, Object> participantInfo = new HashMap<>(1);
		if (WfUtils.isEmpty(parentTaskId)) {
			return participantInfo;
		}

		HistoricIdentityLinkEntityManager manager = commandContext.getHistoricIdentityLinkEntityManager();

		List<HistoricIdentityLinkEntity> infos = manager.findParticipantsByParentTaskId(parentTaskId,
				Long.valueOf(RequestContext.get().getUserId()));

		if (null != infos && !infos.isEmpty()) {
			// Only the first link is used when the user has several under the same parent task.
			HistoricIdentityLinkEntity info = infos.get(0);
			if (null == info) {
				return participantInfo;
			}
			participantInfo.put("mapKeyForIdentityLinkType", info.getType());
			participantInfo.put("realTaskId", info.getTaskId());
			// isDelegte is TRUE exactly when the link carries a delegate id.
			participantInfo.put("isDelegte",
					WfUtils.isNotEmpty(info.getDelegateId()) ? Boolean.TRUE : Boolean.FALSE);
			return participantInfo;
		}
		return participantInfo;
	}

	protected boolean isGetCaptionScene(TashHandleParam param) {
		// The constant is the receiver of equals, so a missing queryScene param simply gives
		// false.
		return GETCAPTION.equals(param.getCustomParam(QUERYSCENE));
	}

	/**
	 * @param taskInfo
	 * @param origineType
	 * @param commandContext
	 * @param showByURL
	 * @return 返回值 <br>
	 * <li> TRUE :具有权限查看该任务。 </li>
	 */
	private boolean getCheckRightResult(TaskInfo taskInfo, String origineType, CommandContext commandContext,
			boolean showByURL) {
		boolean exists;

		// Each check below is an existence query, and the method returns true at the first hit, so
		// the later and narrower checks run only after earlier ones fail.
		Long taskInfoUserId = RequestContext.get().getCurrUserId();
		QFilter filterForProcInstId = null;
		QFilter filterForAssigneeId = null;
		QFilter[] filters = null;
		exists = false;

		/**
		 * 查看我的申请时，需要验证该用户是否是流程发起人
		 */
		if (("toApply").equals(origineType) || ("applyed").equals(origineType)) {
			// For the toApply or applyed types, the user passes when they created the history
			// process instance.
			filterForProcInstId = new QFilter("id", "=", taskInfo.getProcessInstanceId());
			filterForAssigneeId = new QFilter("creatorid", "=", taskInfoUserId);

			filters = new QFilter[] { filterForProcInstId, filterForAssigneeId };

			exists = QueryServiceHelper.exists("wf_hiprocinst", filters);
			if (exists) {
				return true;
			}
		}

		/**
		 * 如果流程操作记录中有当前用户，则返回true
		 */
		if (taskInfo.isBizTask()) {
			// Biz tasks are matched with procinstid 0. This filter is also reused by the
			// task-level operation log query in the next block.
			filterForProcInstId = new QFilter("procinstid", "=", 0L);
		} else {
			filterForProcInstId = new QFilter("procinstid", "=", taskInfo.getProcessInstanceId());
		}
		// The user passes when they appear as assignee or owner in the operation log of that
		// process instance.
		filterForAssigneeId = new QFilter("assigneeid", "=", RequestContext.get().getUserId())
				.or("ownerid", "=", taskInfoUserId);
		filters = new QFilter[] { filterForProcInstId, filterForAssigneeId };

		exists = QueryServiceHelper.exists("wf_operationlog", filters);
		if (exists) {
			return true;
		}

		/**
		 * 如果是我的申请、我的待办，或者url查看，则需要进行细致的参与人判断
		 */
		if (WorkflowTaskCenterTypes.DYNAPPLY.equals(origineType) || WorkflowTaskCenterTypes.TOHANDLE.equals(origineType) || (showByURL)) {
			// For DYNAPPLY, TOHANDLE or URL access, task-level checks follow. First come operation
			// log rows on this task of the text message, circulation or add-relation-person types
			// whose assignee matches the user.
			QFilter filterForTaskId = new QFilter("taskid", "=", taskInfo.getId());
			QFilter filterForType = new QFilter("type", "in",
					new String[] { OperationLogEntityConstants.TYPE_TEXT_MESSAGE, OperationLogEntityConstants.TYPE_CIRCULATION, OperationLogEntityConstants.TYPE_ADDPROCESSRELATIONPERSON });

			filterForAssigneeId = new QFilter("assigneeid", "match", RequestContext.get().getUserId());

			filters = new QFilter[] { filterForTaskId, filterForProcInstId, filterForType, filterForAssigneeId };

			exists = QueryServiceHelper.exists("wf_operationlog", filters);
			if (exists) {
				return true;
			}

			if (taskInfo.isBizTask()) {
				// Historic participants use the processInstanceId field, again with 0 for biz
				// tasks. The user passes as userId or ownerId on this task.
				filterForProcInstId = new QFilter("processInstanceId", "=", 0L);
			} else {
				filterForProcInstId = new QFilter("processInstanceId", "=", taskInfo.getProcessInstanceId());
			}
			filterForAssigneeId = new QFilter("userId", "=", taskInfoUserId).or("ownerId", "=", taskInfoUserId);

			filters = new QFilter[] { filterForTaskId, filterForProcInstId, filterForAssigneeId };
			exists = QueryServiceHelper.exists("wf_hiparticipant", filters);

			if (exists) {
				return true;
			}

			// Last, the user passes when they started or created the process instance; a missing
			// instance denies.
			HistoricProcessInstanceEntity historicProcessInstanceEntity = commandContext
					.getHistoricProcessInstanceEntityManager().findById(taskInfo.getProcessInstanceId());

			if (null == historicProcessInstanceEntity) {
				return false;
			}

			exists = taskInfoUserId.equals(historicProcessInstanceEntity.getStartUserId())
					|| taskInfoUserId.equals(historicProcessInstanceEntity.getCreatorId());

		}

		// Origin types outside the task-level block reach here with the false result of the
		// operation log query.
		return exists;
	}

}
