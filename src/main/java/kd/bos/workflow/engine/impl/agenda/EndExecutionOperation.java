/*
 * Ends one execution and decides what continues. A process-instance execution first hands its data
 * back to a calling execution if there is one, deletes the whole instance only when no other
 * execution in it is active, runs the process end listeners, and then lets the calling behaviour
 * complete. An ordinary execution deletes itself, plus its children when it is a scope; only when
 * its parent has no active children left, or only event-scope ones, does the parent move on, by
 * ending it for a compensation subprocess, by taking its outgoing flows, or by ending the process
 * instance.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.Collection;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.SubProcessActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 结束一个执行实例。流程实例（根执行实例）在没有活动子执行实例时结束整个流程；
 * 普通执行实例被删除后，若父执行实例已无活动子执行实例，则由父执行实例（或子流程所在的执行实例）继续流转。
 */
public class EndExecutionOperation extends AbstractOperation {

	private static final Log logger = LogFactory.getLog(EndExecutionOperation.class);

	public EndExecutionOperation(CommandContext commandContext, ExecutionEntity execution) {
		super(commandContext, execution);
	}

	@Override
	public void run() {
		if (execution.isProcessInstanceType()) {
			handleProcessInstanceExecution(execution);
		} else {
			handleRegularExecution();
		}
	}

	protected void handleProcessInstanceExecution(ExecutionEntity processInstanceExecution) {
		ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
		Long processInstanceId = processInstanceExecution.getId();
		logger.debug(String.format("No parent execution found. Verifying if process instance %s can be stopped.", processInstanceId));

		// 调用活动（子流程）：结束前把子流程数据带回父执行实例
		ExecutionEntity superExecution = processInstanceExecution.getSuperExecution();
		SubProcessActivityBehavior subProcessActivityBehavior = null;
		if (superExecution != null) {
			// The calling execution is cast to a flow node; only a SubProcessActivityBehavior on
			// it makes this instance count as a called process.
			FlowNode superExecutionElement = (FlowNode) superExecution.getCurrentFlowElement();
			Object behavior = superExecutionElement.getBehavior();
			if (behavior instanceof SubProcessActivityBehavior) {
				subProcessActivityBehavior = (SubProcessActivityBehavior) behavior;
				try {
					// completing runs before any deletion, so the sub instance's data is still
					// present when it is carried back to the calling execution.
					subProcessActivityBehavior.completing(superExecution, processInstanceExecution);
				} catch (RuntimeException e) {
					// Runtime exceptions pass through unchanged; only checked exceptions are
					// wrapped in a WFException naming the calling execution.
					throw e;
				} catch (Exception e) {
					throw new WFException(e, WFErrorCode.engineError(), "Could not complete parent execution " + superExecution.getId());
				}
			}
		}

		// The instance's own row is excluded from the count, so 0 means no other active execution
		// remains anywhere in the instance.
		int activeExecutions = getNumberOfActiveChildExecutionsForProcessInstance(executionEntityManager, processInstanceId);
		if (activeExecutions == 0) {
			logger.debug(String.format("No active executions found. Ending process instance %s ", processInstanceId));
			FlowElement currentFlowElement = execution.getCurrentFlowElement();
			// The delete gets the current element's id, or null when there is no element, and no
			// delete reason.
			executionEntityManager.deleteProcessInstanceExecutionEntity(processInstanceId,
					currentFlowElement != null ? currentFlowElement.getId() : null, null, false, false, true);
		} else {
			logger.debug(String.format("Active executions found. Process instance %s will not be ended.", processInstanceId));
		}

		// The end listeners run whether or not the instance was actually deleted above.
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(processInstanceExecution.getProcessDefinitionId(), processInstanceId);
		if (process.getExecutionListeners() != null && !process.getExecutionListeners().isEmpty()) {
			executeExecutionListeners(process, processInstanceExecution, "end");
		}

		// 调用活动：父执行实例继续
		if (superExecution != null && subProcessActivityBehavior != null) {
			// The link to the sub instance is cleared before completed runs, so the calling
			// execution no longer points at the finished instance when it moves on.
			superExecution.setSubProcessInstance(null);
			try {
				subProcessActivityBehavior.completed(superExecution);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new WFException(e, WFErrorCode.engineError(), "Could not complete parent execution " + superExecution.getId());
			}
		}
	}

	protected void handleRegularExecution() {
		ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
		// The parent is loaded first because the rest of the method works with it after this
		// execution has been deleted.
		ExecutionEntity parentExecution = executionEntityManager.findById(execution.getParentId());

		if (execution.isScope()) {
			// A scope execution removes its children before it is deleted itself.
			executionEntityManager.deleteChildExecutions(execution, null, false);
		}
		logger.debug(String.format("Ending execution %s", execution.getId()));
		executionEntityManager.deleteExecutionAndRelatedData(execution, null, false);

		logger.debug(String.format("Parent execution found. Continuing process using execution %s", parentExecution.getId()));
		// The subprocess is read from the deleted execution's element, which is still held in
		// memory; a null element means no subprocess.
		SubProcess subProcess = execution.getCurrentFlowElement() == null ? null : execution.getCurrentFlowElement().getSubProcess();

		// 父执行实例下已无活动的子执行实例时才继续
		if (getNumberOfActiveChildExecutionsForExecution(executionEntityManager, parentExecution.getId()) == 0
				|| isAllEventScopeExecutions(executionEntityManager, parentExecution)) {
			// Stays null for a compensation subprocess, whose parent is planned to end instead of
			// being continued.
			ExecutionEntity executionToContinue = null;
			if (subProcess != null) {
				if (subProcess.isForCompensation()) {
					Context.getAgenda().planEndExecutionOperation(parentExecution);
				} else {
					executionToContinue = handleSubProcessEnd(executionEntityManager, parentExecution, subProcess);
				}
			} else {
				executionToContinue = handleRegularExecutionEnd(executionEntityManager, parentExecution);
			}

			if (executionToContinue != null) {
				if (executionToContinue.isProcessInstanceType()) {
					// A process-instance parent is ended directly inside this operation; any other
					// parent is planned to leave its element with outgoing flow conditions
					// evaluated.
					handleProcessInstanceExecution(executionToContinue);
				} else {
					Context.getAgenda().planTakeOutgoingSequenceFlowsOperation(executionToContinue, true);
				}
			}
		}
	}

	/**
	 * 嵌入子流程结束：子流程范围执行实例回到子流程节点上，由它离开子流程节点。
	 */
	protected ExecutionEntity handleSubProcessEnd(ExecutionEntityManager executionEntityManager, ExecutionEntity parentExecution, SubProcess subProcess) {
		if (!parentExecution.isProcessInstanceType()) {
			// A subprocess-scope parent is put back on the subprocess node and loses its scope
			// flag, so taking outgoing flows leaves the subprocess; a process-instance parent is
			// returned unchanged.
			parentExecution.setCurrentFlowElement(subProcess);
			parentExecution.setScope(false);
			executionEntityManager.update(parentExecution);
		}
		return parentExecution;
	}

	protected ExecutionEntity handleRegularExecutionEnd(ExecutionEntityManager executionEntityManager, ExecutionEntity parentExecution) {
		// An ordinary parent takes over the ended child's element so it leaves from where the
		// child stopped; a process instance, or a parent standing on a subprocess, keeps its own
		// element.
		if (!parentExecution.isProcessInstanceType() && !(parentExecution.getCurrentFlowElement() instanceof SubProcess)) {
			parentExecution.setCurrentFlowElement(execution.getCurrentFlowElement());
		}
		return parentExecution;
	}

	protected int getNumberOfActiveChildExecutionsForProcessInstance(ExecutionEntityManager executionEntityManager, Long processInstanceId) {
		Collection<ExecutionEntity> executions = executionEntityManager.findChildExecutionsByProcessInstanceId(processInstanceId);
		int activeExecutions = 0;
		for (ExecutionEntity execution : executions) {
			// The id comparison keeps the instance itself out of the count if the query returns it
			// among its children.
			if (execution.isActive() && !processInstanceId.equals(execution.getId())) {
				activeExecutions++;
			}
		}
		return activeExecutions;
	}

	protected int getNumberOfActiveChildExecutionsForExecution(ExecutionEntityManager executionEntityManager, Long executionId) {
		Collection<ExecutionEntity> executions = executionEntityManager.findChildExecutionsByParentExecutionId(executionId);
		int activeExecutions = 0;
		for (ExecutionEntity execution : executions) {
			if (execution.isActive() && !executionId.equals(execution.getId())) {
				activeExecutions++;
			}
		}
		return activeExecutions;
	}

	/**
	 * Because of the || above, this runs only when active children remain; it stops at the first
	 * child that is not an event scope and deletes the event-scope children it passes on the way.
	 * Example: [eventScope, active] deletes one child and returns false, [eventScope, eventScope]
	 * deletes both and returns true, and no children returns true.
	 */
	protected boolean isAllEventScopeExecutions(ExecutionEntityManager executionEntityManager, ExecutionEntity parentExecution) {
		boolean allEventScopeExecutions = true;
		Collection<ExecutionEntity> executions = executionEntityManager.findChildExecutionsByParentExecutionId(parentExecution.getId());
		for (ExecutionEntity childExecution : executions) {
			if (childExecution.isEventScope()) {
				executionEntityManager.deleteExecutionAndRelatedData(childExecution, null, false);
			} else {
				allEventScopeExecutions = false;
				break;
			}
		}
		return allEventScopeExecutions;
	}

}
