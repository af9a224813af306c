package kd.bos.workflow.engine.delegate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.el.IBusinessModel;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Execution as seen by behaviours, listeners and delegates: where the process is (current flow
 * element, activity instance, task), which process and bill it belongs to, and its variables.
 * Plug-ins get it as an AgentExecution.
 */
public interface DelegateExecution extends VariableScope, AgentExecution, IBusinessModel {

	Long getId();

	Long getProcessInstanceId();

	/**
	 * Id of the instance at the top of the chain of calling processes.
	 */
	Long getRootProcessInstanceId();

	/**
	 * The event name when this execution is handed to an execution listener, else null.
	 */
	String getEventName();

	void setEventName(String eventName);

	String getProcessInstanceBusinessKey();

	Long getProcessDefinitionId();

	Long getParentId();

	/**
	 * Id of the execution that called this process; it is the id of getSuperExecution.
	 */
	Long getSuperExecutionId();

	String getCurrentActivityId();

	String getActivityId();

	void setActivityId(String activityId);

	ILocaleString getActivityName();

	ILocaleString getName();

	/**
	 * The model element the execution is at; behaviours and listeners read the node's settings
	 * from it.
	 */
	FlowElement getCurrentFlowElement();

	void setCurrentFlowElement(FlowElement flowElement);

	ActivitiListener getCurrentActivitiListener();

	void setCurrentActivitiListener(ActivitiListener currentActivitiListener);

	DelegateExecution getParent();

	DelegateExecution getProcessInstance();

	DelegateExecution getSuperExecution();

	List<? extends DelegateExecution> getExecutions();

	void setActive(boolean isActive);

	boolean isActive();

	boolean isEnded();

	boolean isSuspended();

	String getSuspensionState();

	/**
	 * A bill execution is the concurrent child execution that carries one bill through a node.
	 */
	boolean isBillExecution();

	void setBillExecution(boolean isBillExecution);

	boolean isProcessInstanceType();

	void inactivate();

	boolean isScope();

	void setScope(boolean isScope);

	boolean isEventScope();

	/**
	 * True for the execution that holds all instances of a multi-instance node, not for one
	 * instance.
	 */
	boolean isMultiInstanceRoot();

	void setMultiInstanceRoot(boolean isMultiInstanceRoot);

	boolean isDeleted();

	void setDeleted(boolean deleted);

	/**
	 * Key of the bill this execution carries; getProcessInstanceBusinessKey reads it from the
	 * process instance instead.
	 */
	String getBusinessKey();

	String getEntityNumber();

	String getBillNo();

	ILocaleString getSubject();

	ILocaleString getEntraBillName();

	String getBillType();

	String getBizTraceNo();

	String getProcessType();

	Long getSchemeId();

	Long getMainOrgId();

	String getOrgViewId();

	Long getStartUserId();

	Long getCreatorId();

	/**
	 * Localised display form of the start user's name.
	 */
	ILocaleString getStarUserNameFormat();

	ILocaleString getPresentAssignee();

	/**
	 * The task entity; getCurrentTaskId gives only its id.
	 */
	TaskEntity getCurrentTask();

	void setCurrentTask(TaskEntity currentTask);

	Long getCurrentTaskId();

	void setCurrentTaskId(Long currentTaskId);

	Long getCurrentActInstId();

	void setCurrentActInstId(Long currentActInstId);

	/**
	 * Bill object kept on the execution for the length of the command, not stored.
	 */
	DynamicObject getTransientBill();

	/**
	 * Name of the workflow plug-in now running for this execution; its parameters come from
	 * getCurrentWFPluginParams.
	 */
	String getCurrentWFPlugin();

	void setCurrentWFPlugin(String implementation);

	Map<String, Object> getCurrentWFPluginParams();

	void setCurrentWFPluginParams(Map<String, Object> wfPluginParams);
}
