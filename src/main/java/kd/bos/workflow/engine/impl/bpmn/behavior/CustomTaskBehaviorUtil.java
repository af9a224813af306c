/*
 * Creates a standalone workflow task from caller-supplied task data and reports the outcome as a
 * result map rather than throwing. createTask checks that there is at least one participant.
 * buildTaskEntity then fills a new TaskEntity, supplying defaults for source, processing pages,
 * handle state and end type, and adding bill type and entity name through setEntityProperties.
 * createTask inserts the task, links the participants, fires the created event and assign
 * listeners, and asks the message service for a to-do. An exception at any step becomes a failure
 * result carrying the stack trace.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.CustomTaskUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;

/**
 * 自定义任务行为
 */
public class CustomTaskBehaviorUtil {

	private static Log logger = LogFactory.getLog(CustomTaskBehaviorUtil.class);

	/**
	 * 根据流程配置创建任务
	 *
	 * @param commandContext [流程环境不能为空]
	 * @param taskEntityInfo [根据流程配置创建的任务]
	 * @return 处理结果
	 */
	public static Map<String, Object> createTask(CommandContext commandContext, TaskEntityInfo taskEntityInfo) {
		// A null info or an empty participant list returns a FALSE result straight away, and
		// nothing is created.
		if (taskEntityInfo == null || taskEntityInfo.getParticipantInfos().size() == 0) {
			// 如果任务信息为空或者处理人为空，则返回
			logger.debug(String.format("create task is fail and taskEntityInfo: %s", taskEntityInfo));
			return CustomTaskUtils.getResult(Boolean.FALSE, "create task is fail and taskEntityInfo");
		}
		Map<String, Object> taskResult = new HashMap<>();
		try {
		    TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
		    // 1、创建任务.
		    TaskEntity taskEntity = buildTaskEntity(commandContext, taskEntityInfo);
		    // The insert comes first, and the identity links, event and to-do below all work from
		    // this entity and its id.
		    taskEntityManager.insert(taskEntity, null);
			// 2、设置人员.
		    List<ParticipantInfo> participantInfos = taskEntityInfo.getParticipantInfos();
			List<Long> userIds = new ArrayList<>(participantInfos.size());
			for (ParticipantInfo participantInfo : participantInfos) {
				userIds.add(Long.valueOf(participantInfo.getUserId()));
			}
			// Every participant is linked under the same link type, participant, one user id per
			// entry in list order.
			taskEntity.addUserIdentityLinks(userIds, "participant");
			// 3、抛出事件.
			if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
				Context.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(ActivitiEventBuilder
						.createEntityEvent(ActivitiEventType.TASK_CREATED, taskEntity));
			}
			TaskBehaviorUtil.dispatchTaskAssignListener(taskEntity, null);
			// 4、创建待办.
			planToDoJob(commandContext, taskEntity.getId());
			// 5、返回结果.
			JSONObject data = new JSONObject();
			data.put("taskId", taskEntity.getId());
			// On success the result's data is a JSON string holding the new id, for example
			// {"taskId":123}.
			taskResult =  CustomTaskUtils.getResult(Boolean.TRUE, "create task is success", data.toJSONString());
		} catch (Exception e) {
			// Failures are not rethrown: the caller gets FALSE with the full stack trace as its
			// description. Steps that already completed, such as the insert, are not undone here.
			String desc = WfUtils.getExceptionStacktrace(e);
			logger.warn("task create us fail and desc " + desc);
			taskResult = CustomTaskUtils.getResult(Boolean.FALSE, desc);
		}
		return taskResult;
	}

	/**
	 * 创建任务实体
	 * @param commandContext [command上下文]
	 * @param taskEntityInfo [业务传递过来的任务对象]
	 * @return TaskEntity
	 */
	private static TaskEntity buildTaskEntity(CommandContext commandContext, TaskEntityInfo taskEntityInfo) {
		TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
		// A fresh entity from the manager, whose id is then overwritten with the caller-supplied
		// id.
		TaskEntity task = taskEntityManager.create();
		task.setId(taskEntityInfo.getId());
		task.setName(taskEntityInfo.getName());
		task.setSubject(taskEntityInfo.getSubject());
		task.setDescription(taskEntityInfo.getDescription().getLocaleValue());
		task.setDueDate(taskEntityInfo.getDueDate());
		task.setFormKey(taskEntityInfo.getFormKey());
		task.setMobileFormKey(taskEntityInfo.getMobileFormKey());
		task.setBillNo(taskEntityInfo.getBillNo());
		task.setBusinessKey(taskEntityInfo.getBusinessKey());
		// billEntity/entityNumber
		task.setEntityNumber(taskEntityInfo.getEntityNumber());
		setEntityProperties(task, taskEntityInfo.getEntityNumber(), taskEntityInfo.getBusinessKey());
		// Without an explicit source, the app id from the entity number's metadata in
		// EntityMetadataCache becomes the source.
		if (WfUtils.isNotEmpty(taskEntityInfo.getSource())) {
			task.setSource(taskEntityInfo.getSource());
		}else {
			String entityNumber = taskEntityInfo.getEntityNumber();
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			String bizAppId = mainEntityType.getAppId();
			task.setSource(bizAppId);
		}
		// Default PC and mobile processing pages apply when the caller gives none.
		if (WfUtils.isNotEmpty(taskEntityInfo.getProcessingPage())) {
			task.setProcessingPage(taskEntityInfo.getProcessingPage());
		}else {
			task.setProcessingPage("msg_approvalpagetpl_pc");
		}
		if (WfUtils.isNotEmpty(taskEntityInfo.getProcessingMobilePage())) {
			task.setProcessingMobilePage(taskEntityInfo.getProcessingMobilePage());
		}else {
			task.setProcessingMobilePage("msg_approvalpage_mob");
		}
		task.setHandleState(taskEntityInfo.getHandleState());
		// An empty handle state, or willHandled in any casing, is stored as exactly willHandled;
		// for example WILLHANDLED becomes willHandled. Other values are kept as given.
		if (WfUtils.isEmpty(task.getHandleState()) || "willHandled".equalsIgnoreCase(task.getHandleState())) {
			task.setHandleState("willHandled");
		}
		task.setStarterId(taskEntityInfo.getStarterId());
		// The starter's user name is looked up from the starter id, and that name is also copied
		// into the formatted start name.
		task.setStartName(WfUtils.findUserName(taskEntityInfo.getStarterId()));
		task.setStartNameFormat(task.getStartName());
		task.setDisplay(taskEntityInfo.isDisplay());
		// End type defaults to all when none is supplied.
		if (WfUtils.isNotEmpty(taskEntityInfo.getEndType())) {
			task.setEndType(taskEntityInfo.getEndType());
		} else {
			task.setEndType("all");
		}
		task.setCategory(taskEntityInfo.getCategory());
		task.setValidateOperation(taskEntityInfo.getValidateOperation());
		return task;
	}


	/**
	 * 设置单据名称和单据类型信息
	 */
	private static void setEntityProperties(TaskEntity task, String entityNumber, String billId) {
		// Looks up properties for this entity number and bill id. Bill type and entity name are
		// each set only when present and non-empty, so an empty map leaves both unset.
		Map<String, Object> entityProperties = WfUtils.getEntityProperties(entityNumber, billId);
		if (!entityProperties.isEmpty()) {
			String billType = (String) entityProperties.get("billType");
			if (WfUtils.isNotEmpty(billType)) {
				task.setBillType(billType);
			}
			LocaleString entityName = (LocaleString) entityProperties.get("entityName");
			if (WfUtils.isNotEmpty(entityName)) {
				task.setEntityName(entityName);
			}
		}
	}

	private static void planToDoJob(CommandContext commandContext, Long taskId) {
		// The to-do is requested from the command context's message service for the new task id.
		commandContext.getMessageService().createToDo(taskId);
	}
}
