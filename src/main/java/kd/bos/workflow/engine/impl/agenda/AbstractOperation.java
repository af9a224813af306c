/*
 * Base class for runnable engine operations that act on one ExecutionEntity within a
 * CommandContext. The two-argument constructor supplies the context, the execution and the
 * context's agenda, and subclasses use the helpers here in run: resolving the current flow
 * element, firing execution listeners and climbing to the nearest scope execution. Firing
 * listeners may first raise node enter or out events for user-facing task nodes, and a business
 * exception that matches a boundary error is swallowed, with enterBoundaryError set, instead of
 * being thrown.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.HasExecutionListeners;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.runtime.Agenda;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizException;

/**
 * 一个表示操作是进程实例执行流的基类。
 * 
 *  
 */
public abstract class AbstractOperation implements Runnable {

    protected CommandContext commandContext;
    protected Agenda agenda;

    /**
     * The execution related to this operation. 此操作相关的执行。
     */
    protected ExecutionEntity execution;

    /**
     * Set to true whenever a KDBizException is caught, directly or as the cause of a
     * WFBizException, even when it matches no boundary and is rethrown; subclasses read it after
     * executeExecutionListeners.
     */
    protected boolean enterBoundaryError = false; // 是否进入错误边界

    /**
     * Leaves every field null, so the setters must run before the listener or parent-scope
     * helpers, which dereference commandContext.
     */
    public AbstractOperation() {

    }

    public AbstractOperation(CommandContext commandContext, ExecutionEntity execution) {
        this.commandContext = commandContext;
        this.execution = execution;
        // The agenda is taken once here; a later setCommandContext does not refresh it.
        this.agenda = commandContext.getAgenda();
    }

    /**
     * Prefers the element cached on the execution, otherwise looks up the current activity id in
     * the process model for the execution's definition and instance; returns null when neither is
     * available.
     */
    protected FlowElement getCurrentFlowElement(ExecutionEntity execution) {
        if (execution.getCurrentFlowElement() != null) {
            return execution.getCurrentFlowElement();
        } else if (WfUtils.isNotEmpty(execution.getCurrentActivityId())) {
            Long processDefinitionId = execution.getProcessDefinitionId();
            kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(processDefinitionId, execution.getProcessInstanceId());
            String activityId = execution.getCurrentActivityId(); // 获取当前节点id
            return process.getFlowElement(activityId, true);
        }
        return null;
    }

    protected void executeExecutionListeners(HasExecutionListeners elementWithExecutionListeners, String eventType) {
        try {
            // Node events are raised only with an execution present, a FlowNode element and the
            // BEC event dispatcher enabled; otherwise only the ordinary listeners below run.
            if (execution != null && elementWithExecutionListeners instanceof FlowNode && Context.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
                String type = ((FlowNode) elementWithExecutionListeners).getType();
                if (("YunzhijiaTask".equalsIgnoreCase(type)
                        || "UserTask".equalsIgnoreCase(type) // 用户任务
                        || "AuditTask".equalsIgnoreCase(type)) // 审核任务
                        && WfUtils.isNotEmpty(execution.getCurrentActInstId())) {
                    // The historic record of the current activity instance decides whether events
                    // fire: an executionType of byHand or empty qualifies, any other value skips
                    // them.
                    HistoricActivityInstanceEntity ac = Context.getCommandContext().getHistoricActivityInstanceEntityManager().findById(execution.getCurrentActInstId());
                    // 排除自动执行的任务
                    if (ac != null && ("byHand".equalsIgnoreCase(ac.getExecutionType()) || WfUtils.isEmpty(ac.getExecutionType()))) {// 进入节点时传递enterType，区分跳转、驳回和正常进入
                        Map<String, Object> jsonMap = new HashMap<>();
                        jsonMap.put("currentNodeId", execution.getActivityId());
                        if ("start".equals(eventType)) {
                            String enterType = null;
                            // Jump is checked before reject, so an entry that DynamicFlowUtil
                            // reports as both is sent as jump.
                            if (DynamicFlowUtil.isJumpInCurrentNode(execution, execution.getCurrentActivityId()))
                                enterType = "jump";
                            else if (DynamicFlowUtil.isRejectInCurrentNode(execution, execution.getCurrentActivityId()))
                                enterType = "reject";
                            else
                                enterType = "normal";
                            jsonMap.put("enterType", enterType);
                            new EventTriggerCmd("wf.AfterNodeEnterEvent", execution, jsonMap).execute(commandContext);
                        }
                        if ("end".equals(eventType)) {
                            new EventTriggerCmd("wf.AfterNodeOutEvent", execution, jsonMap).execute(commandContext);
                        }
                    }
                }
            }

            // Ordinary listeners run after the node events, so an exception from an event trigger
            // skips them and goes to the catch below.
            if (elementWithExecutionListeners != null && eventType != null) {
                executeExecutionListeners(elementWithExecutionListeners, execution, eventType);
            }
        } catch (Exception e) {

            // A wrapped KDBizException is unwrapped and passed to
            // ExceptionUtil.matchBoundryException; on a match the exception is swallowed,
            // otherwise the original wrapper is rethrown.
            if (e instanceof WFBizException && ((WFBizException) e).getCause() != null && ((WFBizException) e).getCause() instanceof KDBizException) {
                // 抓到KDEXCP的异常,说明进入错误边界了.
                enterBoundaryError = true;
                KDBizException kdBizExeception = (KDBizException) ((WFBizException) e).getCause();
                if (!ExceptionUtil.matchBoundryException(kdBizExeception, execution)) {
                    throw e;
                }
            } else if (e instanceof KDBizException) {
                // 抓到KDEXCP的异常,说明进入错误边界了.
                enterBoundaryError = true;
                if (!ExceptionUtil.matchBoundryException((KDBizException) e, execution)) { // 匹配是否是边界异常
                    throw e;
                }
            } else {
                // Any other exception propagates unchanged and leaves enterBoundaryError as it
                // was.
                throw e;
            }
        }
    }

    /**
     * Uses the given execution, which may differ from the field; the two-argument overload passes
     * the field.
     */
    protected void executeExecutionListeners(HasExecutionListeners elementWithExecutionListeners,
                                             ExecutionEntity executionEntity, String eventType) {
        commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeExecutionListeners(elementWithExecutionListeners, executionEntity, eventType);
    }

    /**
     * Starts at the parent of the given execution, not the execution itself, and climbs parent ids
     * until one with isScope true is found, e.g. parent A (not scope) whose parent B is a scope
     * yields B, while A with no parent yields null.
     */
    protected ExecutionEntity findFirstParentScopeExecution(ExecutionEntity executionEntity) {
        ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
        ExecutionEntity parentScopeExecution = null;
        ExecutionEntity currentlyExaminedExecution = executionEntityManager.findById(executionEntity.getParentId());
        while (currentlyExaminedExecution != null && parentScopeExecution == null) {
            if (currentlyExaminedExecution.isScope()) {
                parentScopeExecution = currentlyExaminedExecution;
            } else {
                currentlyExaminedExecution = executionEntityManager.findById(currentlyExaminedExecution.getParentId());
            }
        }
        return parentScopeExecution;
    }

    public CommandContext getCommandContext() {
        return commandContext;
    }

    public void setCommandContext(CommandContext commandContext) {
        this.commandContext = commandContext;
    }

    public Agenda getAgenda() {
        return agenda;
    }

    public void setAgenda(DefaultActivitiAgenda agenda) {
        this.agenda = agenda;
    }

    public ExecutionEntity getExecution() {
        return execution;
    }

    public void setExecution(ExecutionEntity execution) {
        this.execution = execution;
    }

}
