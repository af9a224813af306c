/*
 * Declares the calls the engine makes to mirror runtime changes into history, and
 * CommandContext.getHistoryManager returns the instance the engine configuration holds. Start and
 * create operations receive runtime entities. End, change and delete operations mostly receive
 * only an id and the new value, so callers need only the id at hand.
 */
package kd.bos.workflow.engine.impl.history;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 把运行时的变化写入历史表（流程实例、活动实例、任务、参与人、变量、动态资源、反馈）
 */
public interface HistoryManager {

	boolean isHistoryEnabled();

	/**
	 * Ends the instance by id, with deleteReason, endType and activityId passed as plain strings
	 * rather than read from an entity.
	 */
	void recordProcessInstanceEnd(Long processInstanceId, String deleteReason, String endType, String activityId);

	void recordProcessInstanceStart(ExecutionEntity processInstance, FlowElement startElement);

	void recordProcessInstanceNameChange(Long processInstanceId, ILocaleString newName);

	void recordSubProcessInstanceStart(ExecutionEntity parentExecution, ExecutionEntity subProcessInstance,
			FlowElement initialElement);

	void updateProcessBusinessKeyInHistory(ExecutionEntity processInstance);

	void recordActivityStart(ExecutionEntity executionEntity);

	void recordActivityEnd(ExecutionEntity executionEntity, String deleteReason);

	/**
	 * 记录当前活动实例的执行方式（如 skip）及原因
	 */
	void recordActivityExecutionType(ExecutionEntity executionEntity, String executionType, String skipReason);

	/**
	 * 记录同一流程实例其他分支上未结束活动实例的执行方式
	 */
	void recordOtherBranchActivityExecutionType(ExecutionEntity executionEntity, String executionType);

	/**
	 * Unlike the record methods, this one returns a historic activity instance entity for the
	 * given execution.
	 */
	HistoricActivityInstanceEntity createHistoricActivityInstanceEntity(ExecutionEntity execution);

	/**
	 * The end time is supplied by the caller instead of being taken from the execution.
	 */
	void updateNodeHiUserActInst(ExecutionEntity execution, FlowNode flowNode, Date endTime);

	void recordTaskCreated(TaskEntity task, ExecutionEntity execution);

	void recordTaskId(TaskEntity task);

	void recordTaskEnd(Long taskId, String deleteReason);

	void recordTaskAssignment(TaskEntity task);

	/**
	 * This and the change methods below are keyed by task id and carry only the changed field,
	 * such as the new assignee id and its localized name.
	 */
	void recordTaskAssigneeChange(Long taskId, Long assigneeId, ILocaleString assigneeName);

	void recordTaskOwnerChange(Long taskId, Long ownerId, String owner);

	void recordTaskExecutionIdChange(Long taskId, Long executionId);

	void recordTaskExecutionTypeChange(Long taskId, String executionType);

	void recordTaskParentTaskIdChange(Long taskId, Long parentTaskId);

	/**
	 * 任务转交：记录原处理人与新的参与人
	 */
	void recordTaskParticipant(Long taskId, Long srcUserId, List<Long> participantIds);

	void recordIdentityLinkCreated(IdentityLinkEntity identityLink);

	/**
	 * Removal is by history identity-link id, while creation takes the runtime identity link
	 * entity.
	 */
	void deleteHistoricIdentityLink(Long id);

	void recordVariableCreate(VariableInstanceEntity variable);

	void recordVariableUpdate(VariableInstanceEntity variable);

	void recordVariableRemoved(VariableInstanceEntity variable);

	void recordDynResourceCreated(DynamicResourceEntity dynamicResource);

	void recordDynResourceUpdated(DynamicResourceEntity dynamicResource);

	void recordFeedbackEntityCreated(FeedbackEntity feedback);

	/**
	 * Feedback is recorded from the entity on create but removed by id alone.
	 */
	void recordFeedbackEntityDelete(Long feedbackId);
}
