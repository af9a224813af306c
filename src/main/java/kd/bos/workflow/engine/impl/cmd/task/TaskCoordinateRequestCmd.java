/*
 * Creates a coordinate (co-handling) request on a workflow task, or transfers an existing
 * coordinate assignment to other users. execute first validates the target users through
 * checkCoordinateUser. In transfer mode it then deletes the previous holder's "coordinate"
 * identity links. In request mode it trims the other "participant" links and rebuilds the
 * participant and trust names. Each mode dispatches a coordinate event. For every target user it
 * writes a handle log, a new "coordinate" identity link and rule relations, then creates to-dos
 * and sends a message. A transfer also closes the previous holder's to-do and historic links, and
 * the run ends with listeners, an optional BEC event and a refresh of the historic assignee.
 * execute overwrites userIds and, for transfers, isPublic, so every later step sees the adjusted
 * values.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskCoordinateScene;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

public class TaskCoordinateRequestCmd implements Command<String>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Column name used in QFilters on identity links to match the parent task id.
	 */
	private static final String PARENTTASKID = "parenttaskid";

	/**
	 * Task being coordinated; the helper methods reload it by this id through the task entity
	 * manager instead of sharing one loaded entity.
	 */
	private Long taskId;

	/**
	 * Target users; checkCoordinateUser replaces this list with a filtered copy before any other
	 * step uses it.
	 */
	private List<Long> userIds;

	/**
	 * Transient, so it is not serialized with the command; it is reused as the opinion in the
	 * handle log, the new links, the message, the listener and the BEC event.
	 */
	private transient ILocaleString coordinateMsg;

	/**
	 * User issuing the request; in request mode it must hold a participant link on the task, and
	 * it is recorded as initiator and log owner.
	 */
	private Long ownerId;

	/**
	 * True transfers an existing coordinate assignment, false creates a new request; it is unboxed
	 * in if tests, so it must not be null.
	 */
	private Boolean isTaskCoodinate;

	/**
	 * For automatic transfers, the user whose coordinate links and to-do are removed in place of
	 * ownerId or the current user.
	 */
	private Long origAutoCoorUserId;

	/**
	 * Given by the constructor, but in transfer mode it is replaced by the flag of the last
	 * deleted coordinate link; every new coordinate link copies it.
	 */
	private Boolean isPublic;

	/**
	 * Captured when the command is constructed, not when it executes, and used as the end time of
	 * the closed historic coordinate links.
	 */
	private Date currentDate = WfUtils.now();

	/**
	 * Automatic runs skip delegate resumption, participant checks and name rebuilding, drop
	 * already-present users instead of failing, and send the request event without an initiator.
	 */
	private Boolean isAuto = Boolean.FALSE;

	/**
	 * Optional and transient; when non-empty its "priority" entry sets the priority of the new
	 * links and adds a priority rule relation.
	 */
	private transient Map<String, Object> dynInfo;

	/**
	 * 协办拆分时任务移交直接指派为转交
	 */
	private Boolean worksBatchTransfer = Boolean.FALSE;

	/**
	 * 协办转交场景标识
	 */
	public final static String COORDINATETASK = "coordinateTask";

	/**
	 * Delegates to the base constructor and then marks the run as automatic or not.
	 */
	public TaskCoordinateRequestCmd(Long taskId, Boolean isTaskCoodinate, List<Long> userIds,
			ILocaleString coordinateMsg, Long ownerId,
			Boolean isPublic, Boolean isAuto) {
		this(taskId, isTaskCoodinate, userIds, coordinateMsg, ownerId, isPublic);
		this.isAuto = isAuto;
	}

	/**
	 * Used for automatic transfers, which need the previous holder's id and the batch-transfer
	 * flag as well.
	 */
	public TaskCoordinateRequestCmd(Long taskId, Boolean isTaskCoodinate, Long origAutoCoorUserId, List<Long> userIds,
			ILocaleString coordinateMsg, Long ownerId,
			Boolean isPublic, Boolean isAuto, Boolean worksBatchTransfer) {
		this(taskId, isTaskCoodinate, userIds, coordinateMsg, ownerId, isPublic);
		this.origAutoCoorUserId = origAutoCoorUserId;
		this.isAuto = isAuto;
		this.worksBatchTransfer = worksBatchTransfer;
	}

	/**
	 * Base constructor; isAuto and worksBatchTransfer keep their FALSE defaults, and dynInfo stays
	 * null, which leaves the priority at 0.
	 */
	public TaskCoordinateRequestCmd(Long taskId, Boolean isTaskCoodinate, List<Long> userIds,
			ILocaleString coordinateMsg, Long ownerId,
			Boolean isPublic) {
		this.taskId = taskId;
		this.userIds = userIds;
		this.coordinateMsg = coordinateMsg;
		this.ownerId = ownerId;
		this.isTaskCoodinate = isTaskCoodinate;
		this.isPublic = isPublic;
	}

	/**
	 * Adds dynInfo so that the caller can supply a task priority level.
	 */
	public TaskCoordinateRequestCmd(Long taskId, Boolean isTaskCoodinate, List<Long> userIds,
			ILocaleString coordinateMsg, Long ownerId,
			Boolean isPublic, Map<String, Object> dynInfo) {
		this(taskId, isTaskCoodinate, userIds, coordinateMsg, ownerId, isPublic);
		this.dynInfo = dynInfo;
	}

	/**
	 * Adds the batch-transfer flag, which changes the log note, the duplicate-user check and the
	 * transfer event.
	 */
	public TaskCoordinateRequestCmd(Long taskId, Boolean isTaskCoodinate, Boolean worksBatchTransfer, List<Long> userIds,
			ILocaleString coordinateMsg, Long ownerId,
			Boolean isPublic) {
		this(taskId, isTaskCoodinate, userIds, coordinateMsg, ownerId, isPublic);
		this.worksBatchTransfer = worksBatchTransfer;
	}

	@Override
	public String execute(CommandContext commandContext) {
		// An empty list fails at once, before any lookup; a null list throws NullPointerException
		// on this call.
		if (userIds.isEmpty()) {
			throw new WFTaskException(WFErrorCode.participantExistForCoordinateError());
		}
		Long taskOwnerId = null;
		TaskEntity task;
		// May shrink userIds for automatic runs, so it must run before any step that iterates the
		// targets.
		checkCoordinateUser();
		task = null;
		// task stays null when taskId is empty; the listener block further down is guarded by a
		// null check.
		if (WfUtils.isNotEmpty(taskId)) {
			task = commandContext.getTaskEntityManager().findById(taskId);
		}

		// 移除委托信息
		if (!isTaskCoodinate && !isAuto) {
			// Only manual requests resume the delegations on the task, and they pass
			// COORDINATETASK as the scene.
			new ResumeDelegateTasksCmd(taskId, COORDINATETASK).execute(commandContext);
		}

		if (isTaskCoodinate) {
			//delete identityLinks <coordinate>
			Long userId = ownerId;
			if(isAuto) {
				userId = origAutoCoorUserId;
			}
			List<IdentityLinkEntity> identityLinkEntities = new GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd(taskId,
					userId, "coordinate").execute(commandContext);
			if (identityLinkEntities != null && !identityLinkEntities.isEmpty()) {
				IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
				List<Long> deleteUserIds = new ArrayList<>(identityLinkEntities.size());
				for (IdentityLinkEntity identityLinkEntitie : identityLinkEntities) {
					// With several matching links, the values of the last link in the loop are the
					// ones kept.
					isPublic = identityLinkEntitie.getIsPublic();
					taskOwnerId = identityLinkEntitie.getOwnerId();
					identityLinkEntityManager.delete(identityLinkEntitie.getId());
					deleteUserIds.add(identityLinkEntitie.getUserId());
				}

				/**
				 * 协办转交事件参数
				 */
				List<Long> coordinateUserIds = new ArrayList<>();
				coordinateUserIds.add(userId);
				// The transfer event fires only when at least one coordinate link was found, with
				// the previous holder as the source user.
				this.dispatchTaskCoordinateLisnter(TaskCoordinateScene.TASKCOORDINATETRANFER, coordinateUserIds);
			}
		} else {
			if(!isAuto) {
				// Starts as ownerId and is replaced by the delegator when ownerId acts on the task
				// as a trustee.
				taskOwnerId = ownerId;
				IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
				List<IdentityLinkEntity> identityLinkEntities = identityLinkEntityManager
						.findIdentityLinksByTaskId(taskId);

				//判断是否协办(无参与人员不允许协办)
				checkIsParticipantOperate(identityLinkEntities);
				
				/**
				 * 协请请求事件参数
				 */
				this.dispatchTaskCoordinateLisnter(TaskCoordinateScene.TASKCOORDINATEREQUEST, null);
				
				// A link of ownerId that carries a delegateId means ownerId holds the task as
				// trustee. Example: user 100 delegated to 200 and ownerId is 200, so taskOwnerId
				// becomes 100.
				if(identityLinkEntities != null && !identityLinkEntities.isEmpty()) {
					// 当前人为受托人时，取其委托人作为任务所有者
					for (IdentityLinkEntity identityLinkEntitie : identityLinkEntities) {
						if (WfUtils.isNotEmpty(identityLinkEntitie.getDelegateId())
								&& ownerId.equals(identityLinkEntitie.getUserId())) {
							taskOwnerId = identityLinkEntitie.getOwnerId();
							break;
						}
					}

					// Every participant link that belongs to neither ownerId nor taskOwnerId is
					// deleted. With participants 100, 200 and 300 in the example, only user 300
					// loses the link and the to-do.
					List<Long> deleteUserIds = new ArrayList<>();
					// 排除owner,排除委托人(trustId),保留受托人
					for (IdentityLinkEntity identityLinkEntitie : identityLinkEntities) {
						if (!ownerId.equals(identityLinkEntitie.getUserId())
								&& !taskOwnerId.equals(identityLinkEntitie.getUserId())
								&& "participant".equals(identityLinkEntitie.getType())) {
							identityLinkEntityManager.delete(identityLinkEntitie.getId());
							deleteUserIds.add(identityLinkEntitie.getUserId());
						}
					}
					if (!deleteUserIds.isEmpty()) {
						// 删除代办
						commandContext.getMessageService().deleteToDo(taskId, deleteUserIds);
					}
				}

				HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager = commandContext
						.getHistoricIdentityLinkEntityManager();
				List<HistoricIdentityLinkEntity> historicIdentityLinkEntitys = historicIdentityLinkEntityManager
						.findHistoricIdentityLinksByTaskId(taskId);
				// Applies the same filter to historic links, but only to open ones without an end
				// time, so finished history is kept.
				if (historicIdentityLinkEntitys != null && !historicIdentityLinkEntitys.isEmpty()) {
					for (HistoricIdentityLinkEntity historicIdentityLinkEntity : historicIdentityLinkEntitys) {
						if (!ownerId.equals(historicIdentityLinkEntity.getUserId())
								&& !taskOwnerId.equals(historicIdentityLinkEntity.getUserId())
								&& "participant".equals(historicIdentityLinkEntity.getType())
								&& historicIdentityLinkEntity.getEndTime() == null) {
							historicIdentityLinkEntityManager.delete(historicIdentityLinkEntity.getId());
						}
					}
				}

				TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
				List<Long> taskIdList = new ArrayList<>(1);
				taskIdList.add(taskId);
				// Reloads the task so that its participant name can be rebuilt and saved.
				List<TaskEntity> taskEntityList = taskEntityManager.findByTaskIds(taskIdList);

				if (taskEntityList != null && !taskEntityList.isEmpty()) {
					TaskEntity taskEntity = taskEntityList.get(0);

					// Reads the participant links held by the task loaded at the start; links
					// flagged as deleted are skipped, and trustees are the links with a delegateId
					// whose owner is taskOwnerId.
					List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
					identityLinks = identityLinks.stream().filter(e -> "participant".equals(e.getType()))
							.collect(Collectors.toList());
					List<ILocaleString> identityLinkNames = new ArrayList<>(identityLinks.size());
					List<ILocaleString> identityLinkNameFormats = new ArrayList<>(identityLinks.size());
					List<ILocaleString> trusteeIdentityLinkNames = new ArrayList<>(identityLinks.size());
					List<ILocaleString> trusteeIdentityLinkFormats = new ArrayList<>(identityLinks.size());
					for (IdentityLinkEntity identityLink : identityLinks) {
						if (identityLink.isDeleted()) {
							continue;
						}
						identityLinkNames.add(identityLink.getUserName());
						identityLinkNameFormats.add(identityLink.getUserNameFormatter());
						if (WfUtils.isNotEmpty(identityLink.getDelegateId())
								&& taskOwnerId.equals(identityLink.getOwnerId())) {
							trusteeIdentityLinkNames.add(identityLink.getUserName());
							trusteeIdentityLinkFormats.add(identityLink.getUserNameFormatter());
						}
					}
					// 设置参与人
					taskEntity.setParticipantName(WfMultiLangUtils.getFormatMergeValue(identityLinkNames));
					if(WfConfigurationUtil.isDisplaySetting()) {
						taskEntity.setParticipantName(WfMultiLangUtils.getFormatMergeValue(identityLinkNameFormats));
					}
					taskEntityManager.update(taskEntity);

					// 可能是多组
					List<IdentityLinkEntity> mandatorIdentityLinkEntitys = identityLinkEntityManager
							.findIdentityLinkByTaskUserAndType(task.getId(), taskOwnerId, "participant");
					if (mandatorIdentityLinkEntitys != null && !mandatorIdentityLinkEntitys.isEmpty()) {
						IdentityLinkEntity mandatorIdentityLinkEntity = mandatorIdentityLinkEntitys.get(0);
						mandatorIdentityLinkEntity.setTrustName(WfMultiLangUtils.getFormatMergeValue(trusteeIdentityLinkNames));
						mandatorIdentityLinkEntity.setTrustNameFormat(WfMultiLangUtils.getFormatMergeValue(trusteeIdentityLinkFormats));

						identityLinkEntityManager.update(mandatorIdentityLinkEntity);

						HistoricIdentityLinkEntity historicIdentityLinkEntity = historicIdentityLinkEntityManager
								.findById(mandatorIdentityLinkEntity.getId());
						historicIdentityLinkEntity.setTrustName(WfMultiLangUtils.getFormatMergeValue(trusteeIdentityLinkNames));
						historicIdentityLinkEntity.setTrustNameFormat(WfMultiLangUtils.getFormatMergeValue(trusteeIdentityLinkFormats));
						historicIdentityLinkEntityManager.update(historicIdentityLinkEntity);
					}

					// 协办子流程会签任务
					if ("YunzhijiaTask".equals(task.getCategory())) {
						// 首先构造当前协办转交人员信息
						ILocaleString wholeUerName = new LocaleString();
						ILocaleString wholeUerNameFormat = new LocaleString();
						ILocaleString delegate = WFMultiLangConstants.getDelegateLocaleString();
						if (mandatorIdentityLinkEntitys != null && !mandatorIdentityLinkEntitys.isEmpty()) {
							IdentityLinkEntity mandatorIdentityLinkEntity = mandatorIdentityLinkEntitys.get(0);
							ILocaleString trustName = mandatorIdentityLinkEntity.getTrustName();
							ILocaleString trustNameFormat = mandatorIdentityLinkEntity.getTrustNameFormat();
							ILocaleString userName = mandatorIdentityLinkEntity.getUserName();
							ILocaleString userNameFormatter = mandatorIdentityLinkEntity.getUserNameFormatter();
							// When the delegator link has trust names, each supported language
							// fills the delegate pattern with the user name and the trust names;
							// otherwise the plain names are used.
							if (WfUtils.isNotEmpty(trustName) && WfUtils.isNotEmpty(trustNameFormat)) {
								for (Lang supportLang : WfMultiLangUtils.getSupportLangs()) {
									wholeUerName.put(supportLang.toString(), String.format(delegate.get(supportLang.toString()), userName.get(supportLang.toString()), trustName.get(supportLang.toString())));
									wholeUerNameFormat.put(supportLang.toString(), String.format(delegate.get(supportLang.toString()), userNameFormatter.get(supportLang.toString()), trustNameFormat.get(supportLang.toString())));
								}
							} else {
								// 无委托 直接加
								wholeUerName = mandatorIdentityLinkEntity.getUserName();
								wholeUerNameFormat = mandatorIdentityLinkEntity.getUserNameFormatter();
							}
						}
						// 同处理人列表
						QFilter qFilter1 = new QFilter(PARENTTASKID, "=", task.getParentTaskId());
						QFilter qFilter2 = new QFilter("userid", "!=", taskOwnerId);
						QFilter qFilter3 = new QFilter("type", "=", "participant");
						QFilter qFilter4 = new QFilter("delegateid", "=", 0L);
						QFilter[] qFilters = {qFilter1, qFilter2, qFilter3, qFilter4};
						List<IdentityLinkEntity> parentTaskParticipants = identityLinkEntityManager
								.findByQueryFilters(qFilters);
						List<ILocaleString> parentTaskParticipantName = new ArrayList<>(10);
						List<ILocaleString> parentTaskParticipantNameFormat = new ArrayList<>(10);
						for (IdentityLinkEntity parentTaskParticipant : parentTaskParticipants) {
							ILocaleString userName = parentTaskParticipant.getUserName();
							ILocaleString userNameFormatter = parentTaskParticipant.getUserNameFormatter();
							if (WfUtils.isNotEmpty(parentTaskParticipant.getTrustName())) {
								ILocaleString name = new LocaleString();
								for (Lang supportLang : WfMultiLangUtils.getSupportLangs()) {
									name.put(supportLang.toString(), String.format(delegate.get(supportLang.toString()), userName.get(supportLang.toString()), parentTaskParticipant.getTrustName().get(supportLang.toString())));
								}
								parentTaskParticipantName.add(name);
							} else {
								parentTaskParticipantName.add(parentTaskParticipant.getUserName());
							}
							if (WfUtils.isNotEmpty(parentTaskParticipant.getTrustNameFormat())) {
								ILocaleString nameFormat = new LocaleString();
								for (Lang supportLang : WfMultiLangUtils.getSupportLangs()) {
									nameFormat.put(supportLang.toString(), String.format(delegate.get(supportLang.toString()), userNameFormatter.get(supportLang.toString()), parentTaskParticipant.getTrustNameFormat().get(supportLang.toString())));
								}
								parentTaskParticipantNameFormat.add(nameFormat);
							} else {
								parentTaskParticipantNameFormat.add(userNameFormatter);
							}
						}
						// The current owner's name is appended after the siblings; when no
						// delegator link was found, an empty LocaleString is appended.
						parentTaskParticipantName.add(wholeUerName);
						parentTaskParticipantNameFormat.add(wholeUerNameFormat);

						TaskEntity parentTask = task.getParentTaskInstance();
						// The merged names are stored as JSON in local variables on the parent
						// task.
						parentTask.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(WfMultiLangUtils.getFormatMergeValue(parentTaskParticipantName)));
						parentTask.setVariableLocal("teamMemberNamesFormat", SerializationUtils.toJsonString(WfMultiLangUtils.getFormatMergeValue(parentTaskParticipantNameFormat)));
					}
				}
			}else if (isAuto) {

				// Automatic requests leave the identity links unchanged and only fire the request
				// event.
				taskOwnerId = ownerId;
				// 触发事件监听
				this.dispatchTaskCoordinateLisnter(TaskCoordinateScene.TASKCOORDINATEREQUEST, null);
			}
		}

		// Priority stays 0 unless dynInfo is non-empty, in which case TaskHelper derives it from
		// the "priority" entry.
		Integer priority = 0;
		if(WfUtils.isNotEmptyForMap(dynInfo)) {
			Object level = dynInfo.get("priority");
			priority = TaskHelper.getPriorityValueByTaskLevel(level, taskId);
		}
		// 协办主题
		LocaleString coordinateSubject = calcCoordinateSubject();

		// Display formats for all targets and for the owner are computed once, before the per-user
		// loop.
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
		Map<Long, ILocaleString> assigneesFormat = ParticipantHelper.getParticipantDisplayInfo(taskEntity, userIds);
		ILocaleString ownerFormat = ParticipantHelper.getParticipantDisplayInfo(taskEntity, Collections.singletonList(ownerId)).get(ownerId);
		// 为每个被协办人记录处理日志并创建identityLinks<type=coordinate>
		for (Long userId : userIds) {
			// Each target gets its own handle log, inserted before its coordinate link by
			// saveTaskCoordinateInfo.
			TaskHandleLogEntity entity = getTaskHandleLogEntity(taskEntity, commandContext, userId, ownerId, coordinateSubject, assigneesFormat, ownerFormat);
			saveTaskCoordinateInfo(commandContext, entity, ownerId, priority, coordinateSubject);
		}

		// Copies the current-locale subject under the "GLang" key before the to-dos are created
		// from it.
		if (WfUtils.isNotEmpty(coordinateSubject) && WfUtils.isNotEmpty(coordinateSubject.getLocaleValue())) {
			coordinateSubject.setItem("GLang", coordinateSubject.getLocaleValue());
		}
		commandContext.getMessageService().createCoordinateToDo(taskId, userIds, coordinateSubject);

		// 发送协办请求消息，打开待办任务{userId}
		sendTextMessage(commandContext, taskId, userIds, ownerId, coordinateSubject);

		// 转交则取消原用户待办消息
		if (isTaskCoodinate) {
			// Transfer only: compensation data is gathered for the task loaded at the start,
			// before the previous holder's to-do is removed.
			TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
			taskHelper.gatherAsyncCompensationData(task);
			List<Long> ownerIds = new ArrayList<>(1);
			// Manual transfers remove the to-do of the current request user, which is not
			// necessarily ownerId.
			Long userId = RequestContext.get().getCurrUserId();
			if(isAuto) {
				userId = origAutoCoorUserId;
			}
			ownerIds.add(userId);
			commandContext.getMessageService().deleteToDo(taskId, ownerIds, false);

			/**
			 * 协办转交 更新协办状态对应的历史身份信息
			 */
			HistoricIdentityLinkEntityManager manager = commandContext.getHistoricIdentityLinkEntityManager();
			// Closes the previous holder's historic coordinate links. Example: a link created at
			// 10:00:00 with the command constructed at 10:05:00 gets a duration of 300000 ms.
			List<HistoricIdentityLinkEntity> entities = manager.findHistoricIdentityLinksByTaskUserGroupAndType(taskId, userId, "coordinate");
			for (HistoricIdentityLinkEntity entity : entities) {
				entity.setEndTime(currentDate);
				entity.setDurationInMillis(currentDate.getTime() - entity.getCreateDate().getTime());
				entity.setPriority(priority);
				manager.update(entity);
			}
		}

		// 触发事件监听
		if (task != null) {
			// 触发任务处理后监听器
			Map<String, Object> param = new HashMap<>();
			// After-task listeners receive the opinion, the target list and the owner under the
			// "afterCoordReq" event.
			param.put("opinion", coordinateMsg);
			param.put("targetUserId", userIds);
			param.put("ownerId", ownerId);
			commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeAfterTaskListeners(
					task, "afterCoordReq", param);
			
			// The BEC coordinate-request event is raised only when the engine enables that
			// dispatcher.
			if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
				Map<String, Object> eventMap = new HashMap<>();
				eventMap.put("busKey", task.getBusinessKey());
				eventMap.put("billNo", task.getBillNo());
				eventMap.put("entityNum", task.getEntityNumber());
				eventMap.put("ownerId", ownerId);
				eventMap.put("userIds", userIds);
				eventMap.put("taskId", taskId);
				eventMap.put("coordinateMsg", coordinateMsg);
				// 协办请求bec事件
				new EventTriggerCmd(TaskEventTypeEnum.TASK_COORDINATE_REQ_EVENT.getCode(),
						SerializationUtils.toJsonString(eventMap)).execute(commandContext);
			}
			
		}
		
		// Runs even when task is null, because the method itself checks only taskId.
		this.updateHiTaskPresentAssignee();
		if (isTaskCoodinate) {
			// The returned text only tells whether a transfer or a request was made.
			return ResManager.loadKDString("协办转交成功。", "TaskCoordinateRequestCmd_13", "bos-wf-engine");
		} else {
			return ResManager.loadKDString("协办成功。", "TaskCoordinateRequestCmd_12", "bos-wf-engine");
		}
	}

	/***************************** 增加协办请求参与人判定 **********************************/
	private void checkIsParticipantOperate(List<IdentityLinkEntity> identityLinks) {

		// A null or empty link list passes without any check.
		if(CollectionUtil.isNotEmpty(identityLinks)) {
			//获取当前用户Id
			Long currUserId = RequestContext.get().getCurrUserId();
			// A non-empty ownerId takes the place of the request's current user.
			if (!WfUtils.isEmpty(ownerId)) {
				currUserId = ownerId;
			}
			// 不存在当前用户，直接报错
			boolean exist = false;
			// The user must hold at least one link of type "participant"; other link types do not
			// count.
			for(IdentityLinkEntity identityLink : identityLinks) {
				if(currUserId.equals(identityLink.getUserId()) && "participant".equals(identityLink.getType())) {
					exist = true;
				}
			}
			if(!exist) {
				throw new WFTaskException(WFErrorCode.coordinateRequestNotContainsParticipantError());
			}
		}
	}

	/**
	 * 获取协办和转办的协办请求单据体的主题
	 * 
	 * @return
	 */
	private LocaleString calcCoordinateSubject() {
		// Returns an empty LocaleString when the task is missing or yields no subject.
		LocaleString coordinateSubject = new LocaleString();
		TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
		if (task != null) {
			try {
				// 临时变量设置为主题的计算做支持
				task.setTransientVariable("taskcoordinateuserid", userIds.toString());
				task.setTransientVariable("taskcoordinatemsg", coordinateMsg);
				task.setTransientVariable("taskscene", "coordinate");

				ILocaleString taskSubject = TaskBehaviorUtil.getTaskSubject(
						(UserTask) ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
								task.getProcessInstanceId(), task.getTaskDefinitionKey()),
						task, task.getBusinessKey(), task.getEntityNumber());
				// Entries are copied into a new LocaleString, so the caller can add keys without
				// touching the computed subject.
				if (WfUtils.isNotEmpty(taskSubject)) {
					for (Map.Entry<String, String> entry : taskSubject.entrySet()) {
						coordinateSubject.put(entry.getKey(), entry.getValue());
					}
				}
			} finally {
				// 清除临时变量
				task.removeTransientVariable("taskcoordinateuserid");
				task.removeTransientVariable("taskcoordinatemsg");
				task.removeTransientVariable("taskscene");
			}
		}
		return coordinateSubject;
	}

	/**
	 * 
	 * <p>
	 * Description: 处理器也是参与人，协办、转交则刷新历史任务参与人
	 * </p>
	 */
	private void updateHiTaskPresentAssignee() {
		// 协办、转交只针对任务有效
		if (WfUtils.isNotEmpty(taskId)) {
			// 刷新历史任务参与人信息
			TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
			// Reloads the task and refreshes its historic present assignee from the execution,
			// passing null as the second argument.
			BPMNUtil.updateHitaskInstPresentAssignee(task.getExecution(), null);
		}

	}

	/**
	 * 分发协办请求或协办转交事件
	 */
	private void dispatchTaskCoordinateLisnter(TaskCoordinateScene scene, List<Long> coordinateUserIds) {
		// Nothing is dispatched when the event dispatcher is disabled.
		ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
		if (eventDispatcher.isEnabled()) {
			TaskEntity taskEntity = Context.getCommandContext().getTaskEntityManager().findById(taskId);
			if (scene == TaskCoordinateScene.TASKCOORDINATEREQUEST) {
				List<Long> coordinateInitiatorIds = new ArrayList<>();
				// Automatic requests send an empty initiator list.
				if(!isAuto) {
					coordinateInitiatorIds.add(ownerId);
				}
				eventDispatcher.dispatchEvent(ActivitiEventBuilder.createCoordinateTaskEvent(
						ActivitiEventType.TASK_COORDINATE, taskEntity, coordinateInitiatorIds, userIds, null, scene));
			} else if (scene == TaskCoordinateScene.TASKCOORDINATETRANFER) {
				// The batch-transfer flag is visible to listeners only while the transfer event is
				// dispatched, and it is removed right afterwards.
				if (worksBatchTransfer) {
					taskEntity.setTransientVariable(VariableConstants.ISWORKSBATCHTRANSFER, Boolean.TRUE);
				}
				eventDispatcher.dispatchEvent(ActivitiEventBuilder.createCoordinateTransferTaskEvent(
						ActivitiEventType.TASK_COORDINATE, taskEntity, coordinateUserIds, userIds, null, scene));
				taskEntity.removeTransientVariable(VariableConstants.ISWORKSBATCHTRANSFER);
			}
		}
	}

	private void sendTextMessage(CommandContext commandContext, Long taskId, List<Long> userIds, Long ownerId,
			ILocaleString coordinateSubject) {
		// The message is sent only when coordinate request messages are enabled in the
		// configuration and there are targets.
		if (!WfConfigurationUtil.needCoordinateReqMsg()) {
			return;
		}
		if (userIds.isEmpty()) {
			return;
		}
		ILocaleString currentUserName = WfUtils.findUserName(ownerId);
		// When the owner equals the ADMIN constant, the system name is shown as the inviter.
		if (ownerId == WfConstanst.ADMIN) {
			currentUserName = WFMultiLangConstants.getSystem();
		}

		// A missing historic task aborts the whole command with a task-not-exist error.
		HistoricTaskInstanceEntity taskObject = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
		if (taskObject == null) {
			throw new WFTaskException(WFErrorCode.taskNotExist());
		}
		ILocaleString billName = taskObject.getEntityName();
		// The title pattern is filled with the bill's entity name; the content pattern is filled
		// with the inviter name and the opinion.
		ILocaleString localeValue = WfUtils.getPromptWordLocaleString("协办：%s",
				"TaskCoordinateRequestCmd_6", "bos-wf-engine");
		ILocaleString title = WfMultiLangUtils.getMultiLangValue(localeValue, billName);

		ILocaleString contentValue = WfUtils.getPromptWordLocaleString("邀请人：%1$s<br>意见：%2$s",
				"TaskCoordinateRequestCmd_8", "bos-wf-engine");
		ILocaleString content = WfMultiLangUtils.getMultiLangValue(contentValue, currentUserName, coordinateMsg);

		MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);
		MessageInfo info = new MessageInfo();
		info.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("message"));
		info.setMessageTitle(title);
		info.setMessageContent(content);
		info.setUserIds(userIds);
		// The PC and mobile content links use the same URL.
		String contentUrl = getContentUrl(commandContext, taskId);
		info.setContentUrl(contentUrl);
		info.setMobContentUrl(contentUrl);
		info.setTplScene(MessageTypeEnum.COORDINATE.getNumber());
		if (WfUtils.isNotEmpty(coordinateSubject)) {
			info.putParam("parsesubject", SerializationUtils.toJsonString(coordinateSubject));
		}
		commandContext.getMessageService().sendMessage(ctx, info);
	}

	private String getContentUrl(CommandContext commandContext, Long taskId) {
		TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
		String formId = task.getProcessingPage();
		String mobileFormId = task.getProcessingMobilePage();
		String pCaption = SerializationUtils.toJsonString(MessageServiceUtil.getPCCaptionLocale(task));
		String mCaption = SerializationUtils.toJsonString(MessageServiceUtil.getMBCaptionLocale(task));
		// 获取hi_activityinstid获取hi_taskinstid
		Long activityId = commandContext.getHistoricActivityInstanceEntityManager().findActivityIdByTask(taskId);
		return MessageServiceUtil.buildWebPageUrl(formId, mobileFormId, activityId, task.getBusinessKey(), Boolean.FALSE,
				pCaption, mCaption);
	}

	/**
	 * Builds an unsaved log entry for one target. A transfer records the current request user as
	 * owner, while a request records taskOwnerId with the precomputed ownerFormat.
	 */
	private TaskHandleLogEntity getTaskHandleLogEntity(TaskEntity taskEntity, CommandContext commandContext, Long assigneeId, Long taskOwnerId, LocaleString coordinateSubject, Map<Long, ILocaleString> assigneesFormat, ILocaleString ownerFormat) {
		TaskHandleLogEntity taskHandleLogEntity = new TaskHandleLogEntityImpl();
		taskHandleLogEntity.setAssigneeid(assigneeId);
		taskHandleLogEntity.setAssignee(WfUtils.findUserName(assigneeId));
		ILocaleString assigneeFormat = assigneesFormat.get(assigneeId);
		taskHandleLogEntity.setAssigneeFormat(assigneeFormat);
		taskHandleLogEntity.setOpinion(coordinateMsg);

		if (isTaskCoodinate) {
			taskHandleLogEntity.setScenes(COORDINATETASK);
			// Transfers use the current request user as owner and ignore the taskOwnerId argument.
			long currUserId = RequestContext.get().getCurrUserId();
			taskHandleLogEntity.setOwnerId(currUserId);
			taskHandleLogEntity.setOwnerFormat(ParticipantHelper.getParticipantDisplayInfo(taskEntity, Collections.singletonList(currUserId)).get(currUserId));
			taskHandleLogEntity.setType("transfer");

			// 协办转交—批量流转时隐藏操作说明
			if (worksBatchTransfer) {
				taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("移交协办任务", "TaskCoordinateRequestCmd_11", "bos-wf-engine"));
				taskHandleLogEntity.setOpinion(null);
			} else {
				taskHandleLogEntity
						.setNote(WfUtils.getPromptWordLocaleString("协办转交", "TaskCoordinateRequestCmd_10", "bos-wf-engine"));
			}
			// The delegate id comes from the first historic link of taskOwnerId.
			List<HistoricIdentityLinkEntity> historicIdentityLinks = commandContext
					.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskIdUserId(taskId, taskOwnerId);
			if (historicIdentityLinks != null && !historicIdentityLinks.isEmpty()) {
				taskHandleLogEntity.setDelegateId(historicIdentityLinks.get(0).getDelegateId());
			}
		} else {
			taskHandleLogEntity.setOwnerId(taskOwnerId);
			taskHandleLogEntity.setOwnerFormat(ownerFormat);
			taskHandleLogEntity.setType("coordinate");
			taskHandleLogEntity
					.setNote(WfUtils.getPromptWordLocaleString("协办请求", "TaskCoordinateRequestCmd_9", "bos-wf-engine"));
			// For requests the delegate id comes from taskOwnerId's first live link on the task.
			List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();
			List<IdentityLinkEntity> filteredLinks = identityLinks.stream()
					.filter(identityLink -> taskOwnerId.equals(identityLink.getUserId())).collect(Collectors.toList());
			if (filteredLinks != null && !filteredLinks.isEmpty()) {
				taskHandleLogEntity.setDelegateId(filteredLinks.get(0).getDelegateId());
			}
		}
		
	

		taskHandleLogEntity.setTaskId(taskId);
		taskHandleLogEntity.setSubscribe(false);
		// Process, business and activity fields are filled only when the historic task exists.
		HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
		if (null != task) {
			// 用于前端拼流程查询URL
			taskHandleLogEntity.setProcessDefinitionId(task.getProcessDefinitionId());
			taskHandleLogEntity.setProcessInstanceId(task.getProcessInstanceId());
			// 业务数据ID--操作日志用
			taskHandleLogEntity.setBusinessKey(task.getBusinessKey());
			// 单据ID--显示用
			taskHandleLogEntity.setBillNo(task.getBillNo());
			taskHandleLogEntity.setActivityId(task.getTaskDefinitionKey());
			taskHandleLogEntity.setActivityName(task.getName());
		}
		if (WfUtils.isNotEmpty(coordinateSubject)) {
			taskHandleLogEntity.setCurrentSubject(coordinateSubject);
		}

		// Records the client of the current request as the terminal way.
		taskHandleLogEntity.setTerminalWay(RequestContext.get().getClient());
		return taskHandleLogEntity;
	}

	/**
	 * Inserts the log and its operation log, then the coordinate link, then the rule relations for
	 * one target.
	 */
	private void saveTaskCoordinateInfo(CommandContext commandContext, TaskHandleLogEntity taskHandleLogEntity,
			Long taskOwnerId, Integer priority, ILocaleString currentSubject) {
		Long userId = taskHandleLogEntity.getAssigneeid();
		TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
		taskHandleLogEntityManager.insert(taskHandleLogEntity);
		WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, taskHandleLogEntity, null, null);
		IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
		// Looks for participant links of user 0 on the task and falls back to participant links
		// whose parent task is this task.
		List<IdentityLinkEntity> identityLinkEntitys = identityLinkEntityManager
				.findIdentityLinkByTaskUserAndType(taskId, 0L, "participant");
		// 主票-查询当前人员的参与人
		if (identityLinkEntitys == null || identityLinkEntitys.isEmpty()) {
			QFilter q1 = new QFilter(PARENTTASKID, "=", taskId);
			QFilter q2 = new QFilter("type", "=", "participant");
			identityLinkEntitys = identityLinkEntityManager.findByQueryFilters(new QFilter[] { q1, q2 });
		}
		// The first link found serves as template for the parent task, process definition and
		// instance ids; if none is found, no coordinate link is inserted, but the rule relations
		// below are still created.
		if (CollectionUtil.isNotEmpty(identityLinkEntitys)) {
			IdentityLinkEntity identityLinkEntityOwner = identityLinkEntitys.get(0);
			IdentityLinkEntity identityLinkEntity = new IdentityLinkEntityImpl();
			identityLinkEntity.setOwnerId(taskOwnerId);
			identityLinkEntity.setTransferOpinion(coordinateMsg);
			identityLinkEntity.setUserId(userId);
			identityLinkEntity.setUserName(WfUtils.findUserName(userId));
			ILocaleString userNameFormatter = ParticipantHelper.getParticipantDisplayInfo(commandContext.getTaskEntityManager().findById(taskId), Collections.singletonList(userId)).get(userId);
			identityLinkEntity.setUserNameFormatter(userNameFormatter);
			identityLinkEntity.setType("coordinate");
			identityLinkEntity.setTaskId(taskId);
			// 父任务ID沿用参与人的父任务ID
			identityLinkEntity.setParenttaskid(identityLinkEntityOwner.getParenttaskid());
			identityLinkEntity.setProcessDefId(identityLinkEntityOwner.getProcessDefId());
			identityLinkEntity.setProcessInstanceId(identityLinkEntityOwner.getProcessInstanceId());
			// A transfer keeps the public flag of the removed coordinate link. A request stores
			// the isPublic it was given.
			identityLinkEntity.setIsPublic(isPublic);
		
			identityLinkEntity.setPriority(priority);
			// 获取原处理人相关委托信息
			List<IdentityLinkEntity> filteredLinks = identityLinkEntitys.stream()
					.filter(identityLink -> taskOwnerId.equals(identityLink.getUserId()))
					.collect(Collectors.toList());
			// 取第一条代理的信息
			if (filteredLinks != null && !filteredLinks.isEmpty()) {
				identityLinkEntity.setDelegateId(filteredLinks.get(0).getDelegateId());
			}else {
				List<HistoricIdentityLinkEntity> historicIdentityLinks = commandContext
						.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskIdUserId(taskId,
								taskOwnerId);
				if (historicIdentityLinks != null && !historicIdentityLinks.isEmpty()) {
					identityLinkEntity.setDelegateId(historicIdentityLinks.get(0).getDelegateId());
				}
			}
			
			if (WfUtils.isNotEmpty(currentSubject)) {
				identityLinkEntity.setCurrentSubject(currentSubject);
			}
			identityLinkEntityManager.insert(identityLinkEntity);
		}

		// 创建规则组织关系
		TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId, "coordinate",
				currentSubject);
		// 获取原处理人相关委托信息
		IdentityLinkEntity owerIdentityLinkEntity = null;
		for (IdentityLinkEntity identityLinkEntity : identityLinkEntitys) {
			if (taskOwnerId.equals(identityLinkEntity.getUserId())) {
				owerIdentityLinkEntity = identityLinkEntity;
				break;
			}
		}
		if (owerIdentityLinkEntity != null && WfUtils.isNotEmpty(owerIdentityLinkEntity.getDelegateId())) {
			TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId, "delegate",
					currentSubject);
		}

		// 创建规则组织关系通过
		if (isTaskCoodinate) {
			TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId, "pass");
		} else {
			TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId, "pass");
		}
		// 创建规则组织优先级,且不能为空和0
		if (WfUtils.isNotEmptyString(priority) && 0 != priority) {
			Object level = dynInfo.get("priority");
			if(WfUtils.isNotEmptyString(level)) {
				TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId, level.toString());
			}
		}

	}

	/**
	 * 检查被协办人。
	 *
	 */
	private void checkCoordinateUser() {
		// A null or empty list ends in participantIsNullForCoordinateError, which always throws.
		if (CollectionUtil.isEmpty(userIds)) {
			participantIsNullForCoordinateError();
		}
		Map<Long, String> participants = null;
		// Users are removed from this copy, so the loop over the original list is not disturbed.
		List<Long> newUserIds = new ArrayList<>(userIds);
		// 判断协办人是否已是任务参与人
		for (Long userId : userIds) {
			if (WfUtils.isEmpty(userId)) {
				participantIsNullForCoordinateError();
			}
			// The task's participants are fetched once, on the first user that reaches this point.
			if (participants == null) {
				participants = CoordinateRecordUtil.getParticipantsByTaskId(taskId);
			}
			// An existing user fails batch transfers and manual runs, but is dropped in automatic
			// runs. Example: targets [1, 2] with user 2 present leave [1].
			if (participants.containsKey(userId)) {
				// 协办拆分-已经存在协办中的人直接抛异常
				if (worksBatchTransfer) {
					throw new WFTaskException(WFErrorCode.participantExistForWorksTransferError());
				}
				if(isAuto) {
					newUserIds.remove(userId);
				}else {
					throw new WFTaskException(WFErrorCode.participantExistForCoordinateError());
				}

			}
		}
		// 说明都已经协办过了
		if(CollectionUtil.isEmpty(newUserIds)) {
			// If every target was dropped, for example [2] with user 2 present, the command fails.
			participantIsNullForCoordinateError();
		}
		userIds = newUserIds;
	}

	/**
	 * 被协办人不能为空
	 */
	private void participantIsNullForCoordinateError() {
		// Always throws, so callers can treat it as the end of the command.
		throw new WFTaskException(WFErrorCode.participantIsNullForCoordinateError());
	}

}
