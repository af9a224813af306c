/*
 * Collects the workflow listeners that apply to a node or process and runs the ones that match an
 * event. Execution listeners come from the element's own model, from node-template extension
 * plugins, from the process-level definitions and from a dynamic config cache keyed by entity
 * number and node type. Task listeners come from the user task and the same cache. Each matching
 * listener is built by the ListenerFactory, bound to the execution or task through its event name
 * and current listener, run, and then unbound. Listeners that depend on a transaction, and the
 * after-task listeners, are not run at once; they are added as close listeners to the current
 * CommandContext. The withdraw variants run listeners through notifyByWithdraw or a WITHDRAW
 * invocation and then delete the idempotency log for that event.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverterUtil;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.HasExecutionListeners;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.BaseTaskListener;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.idempotent.IdempotentHelper;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateUtil;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.ListenerFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.invocation.TaskListenerInvocation;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.service.WfTraceType;

public class ListenerNotificationHelper {
    /**
     * Logger created from the runtime class, so a subclass logs under its own name.
     */
    private Log log=LogFactory.getLog(getClass());

    public ListenerNotificationHelper() {
    }

    /**
     * Runs the execution listeners registered for eventType on an element. Listeners are gathered
     * in a fixed order: the element's own list, then template extension plugins of the execution's
     * current flow element. An Activity then adds its process-level listeners and the cached
     * config for its node type; a Process adds the cached config stored under "Diagram". Each
     * listener that passes the filters either runs now or is deferred to the command close,
     * depending on its onTransaction setting.
     */
    public void executeExecutionListeners(HasExecutionListeners elementWithExecutionListeners, DelegateExecution execution, String eventType) {
        List<ActivitiListener> listeners = new ArrayList();
        // Every source is merged through addUniqueListeners except the Process-level config, which
        // is appended with addAll as it is.
        ModelConfigUtil.addUniqueListeners(listeners, elementWithExecutionListeners.getExecutionListeners());
        // The plugin step adds only entries whose mapped event equals eventType, so the list can
        // hold listeners even when the element defines none of its own.
        this.addExpendPluginListener(execution, eventType, listeners);
        if (elementWithExecutionListeners instanceof Activity) {
            Activity task = (Activity)elementWithExecutionListeners;
            List<ActivitiListener> eListeners = BpmnJsonConverterUtil.getExecutionListenerFromProcess(task);
            ModelConfigUtil.addUniqueListeners(listeners, eListeners);
            Map<String, Map<String, UserTask>> configCache = Context.getCommandContext().getProcessEngineConfiguration().getDynModelConfigCache();
            // The config cache is searched by the execution's entity number and the activity's
            // type. The task-listener methods make the same call with true as the third argument.
            List<ActivitiListener> tmp = ModelConfigUtil.getListenersConfig(execution.getEntityNumber(), task.getType(), false, configCache);
            // The lookup may return null or an empty list, so both cases are guarded before
            // merging.
            if (tmp != null && !tmp.isEmpty()) {
                ModelConfigUtil.addUniqueListeners(listeners, tmp);
            }
        } else if (elementWithExecutionListeners instanceof kd.bos.workflow.bpmn.model.Process) {
            Map<String, Map<String, UserTask>> configCache = Context.getCommandContext().getProcessEngineConfiguration().getDynModelConfigCache();
            // Process-wide dynamic listeners are stored under the fixed node type "Diagram"
            // instead of a task type.
            List<ActivitiListener> tmp = ModelConfigUtil.getListenersConfig(execution.getEntityNumber(), "Diagram", false, configCache);
            if (tmp != null && !tmp.isEmpty()) {
                listeners.addAll(tmp);
            }
        }

        if (listeners != null && !listeners.isEmpty()) {
            ListenerFactory listenerFactory = Context.getProcessEngineConfiguration().getListenerFactory();
            Iterator listenerIterator = listeners.iterator();

            // The outer while(true) runs only once: the inner loop drains the iterator and the
            // method then returns.
            while(true) {
                while(listenerIterator.hasNext()) {
                    ActivitiListener activitiListener = (ActivitiListener)listenerIterator.next();
                    log.debug(String.format("executeExecutionListeners:[evtType:%s-listener:%s]", eventType, activitiListener.getImplementation()));
                    // Listeners for other events are skipped without further work, although the
                    // log line above has already been written for each of them.
                    if (eventType.equals(activitiListener.getEvent())) {
                        String operation = activitiListener.getOperation();
                        // The node id is used only for logging. It stays empty when the element is
                        // not a FlowNode, such as a Process.
                        String node = elementWithExecutionListeners instanceof FlowNode ? ((FlowNode)elementWithExecutionListeners).getId() : "";
                        // Jump, reject and bill-withdraw-jump are worked out from the execution's
                        // current activity id, not from the element passed in.
                        boolean isJump = DynamicFlowUtil.isJumpInCurrentNode(execution, execution.getCurrentActivityId());
                        boolean isReject = DynamicFlowUtil.isRejectInCurrentNode(execution, execution.getCurrentActivityId());
                        boolean isBillWithdrawJump = DynamicFlowUtil.isBillWithdrawJumpInCurrentNode(execution, execution.getCurrentActivityId());
                        // A listener counts as user-defined when its implementation is an
                        // external-interface value or when its userDefinied flag is TRUE. Only
                        // these listeners go through the skip and operation checks, so a built-in
                        // class listener runs for every matching event.
                        boolean isUserDefined = ExternalInterfaceUtil.isValidValue(activitiListener.getImplementation()) || activitiListener.getUserDefinied() != null && Boolean.TRUE.equals(activitiListener.getUserDefinied());
                        // Example of the operation check: a listener with operation "normal" is
                        // dropped when the node was entered by a bill withdraw jump. A listener
                        // with "reject" runs only when isReject is true. A listener with an empty
                        // operation, or with any other value, passes this check.
                        if (isUserDefined) {
                            // The skip test uses isSkipCurNodeForListener. The task-listener path
                            // uses isSkipCurNode instead.
                            if (DynamicFlowUtil.isSkipCurNodeForListener(execution)) {
                                log.debug(String.format("--cannot execute listener when skip, node is [%s],dynType is [%s]", execution.getCurrentActivityId(), DynamicFlowUtil.getDynamicType((ExecutionEntity)execution)));
                                continue;
                            }

                            // the listener's operation must match how the current node was reached
                            if ("jump".equals(operation) && !isJump || "reject".equals(operation) && !isReject
                                    || "normal".equals(operation) && (isReject || isJump || isBillWithdrawJump)) {
                                log.debug(String.format("--cannot execute listener when jump or reject, node is [%s],operation is [%s], jump is [%s],reject is [%s],listener is [%s]", execution.getCurrentActivityId(), operation, isJump, isReject, activitiListener.getImplementation()));
                                continue;
                            }
                        }

                        log.debug(String.format("executeExecutionListeners:[node:%s-evtType:%s-jump:%s-reject:%s-listener:%s-option:%s]", node, eventType, isJump, isReject, activitiListener.getImplementation(), operation));
                        ExecutionListener executionListener = null;
                        ExecutionListener executionListenerWhenCommit = null;
                        // External-interface listeners are deferred when onTransaction is set and
                        // run now otherwise. Class listeners run now only when they have an
                        // implementation and no onTransaction; otherwise they are deferred. Any
                        // other implementation type gets neither, so nothing happens for it.
                        if (ExternalInterfaceUtil.isValidValue(activitiListener.getImplementation())) {
                            if (WfUtils.isNotEmpty(activitiListener.getOnTransaction())) {
                                executionListenerWhenCommit = listenerFactory.createExtItfExecutionListener(activitiListener.getImplementationType(), activitiListener);
                            } else {
                                executionListener = listenerFactory.createExtItfExecutionListener(activitiListener.getImplementationType(), activitiListener);
                            }
                        } else if ("class".equalsIgnoreCase(activitiListener.getImplementationType())) {
                            String implementation = activitiListener.getImplementation();
                            if (implementation != null && WfUtils.isEmpty(activitiListener.getOnTransaction())) {
                                executionListener = listenerFactory.createClassDelegateExecutionListener(activitiListener);
                            } else {
                                executionListenerWhenCommit = listenerFactory.createClassDelegateExecutionListener(activitiListener);
                            }
                        }

                        if (executionListener != null) {
                            // The event name carries the operation after "@". For example, event
                            // "start" with operation "reject" gives "start@reject", and with no
                            // operation the name is just "start".
                            execution.setEventName(WfUtils.isEmpty(operation) ? eventType : eventType + "@" + operation);
                            execution.setCurrentActivitiListener(activitiListener);
                            execution.setCurrentWFPlugin(activitiListener.getImplementation());
                            // canExecute is a final veto that applies only to listeners run now.
                            // It is not checked for deferred listeners.
                            if (this.canExecute(activitiListener, execution)) {
                                executionListener.notify(execution);
                                log.debug(String.format("execution listener[%s] when tx is not closed.", executionListener.getClass().getName()));
                            } else {
                                log.debug(String.format("listener: %s %s %s cann't be executed!", activitiListener.getEvent(), activitiListener.getImplementationType(), activitiListener.getImplementation()));
                            }

                            // The event name, listener and plugin fields are reset after each
                            // listener, so the next one starts unbound. The reset happens only on
                            // the normal path; if notify throws, the exception propagates with the
                            // fields still set.
                            execution.setEventName((String)null);
                            execution.setCurrentActivitiListener((ActivitiListener)null);
                            execution.setCurrentWFPlugin((String)null);
                        } else if (executionListenerWhenCommit != null) {
                            // Deferred listeners are not bound to the execution here. Only the
                            // execution object is handed on to the close listener.
                            this.planTransactionDependentExecutionListener(listenerFactory, execution, executionListenerWhenCommit, activitiListener);
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Turns the "executionListeners" extension plugins of the current flow element's node template
     * into ActivitiListener entries for eventType. It does this only when the element is a
     * scalable node. A plugin event of "jump", "reject" or "normal" is treated as a "start"
     * listener, and the raw event is kept as the operation. For example, a plugin with event
     * "reject" becomes event "start" with operation "reject", so the operation check in the caller
     * decides whether it runs. A plugin with event "end" keeps "end" as both its event and its
     * operation, which passes that check.
     */
    private void addExpendPluginListener(DelegateExecution execution, String eventType, List<ActivitiListener> listeners) {
        // The current flow element is read from the execution, not from the element the caller
        // received.
        FlowElement currentFlowElement = execution.getCurrentFlowElement();
        if (NodeTemplateUtil.isScalableNodes(currentFlowElement)) {
            List<JSONObject> extPluginList = NodeTemplateUtil.getExtPluginsByType(currentFlowElement, currentFlowElement.getType(), "executionListeners");
            Iterator pluginIterator = extPluginList.iterator();

            while(pluginIterator.hasNext()) {
                JSONObject executionListener = (JSONObject)pluginIterator.next();
                String event = executionListener.getString("event");
                event = !"jump".equals(event) && !"reject".equals(event) && !"normal".equals(event) ? event : "start";
                if (eventType.equals(event)) {
                    ActivitiListener activitiListener = new ActivitiListener();
                    activitiListener.setEvent(event);
                    activitiListener.setImplementation(executionListener.getString("pluginTypeAndValue"));
                    activitiListener.setImplementationType(executionListener.getString("implementationtype"));
                    activitiListener.setId(BpmnDiffUtil.getListElementId("executionListeners"));
                    // The operation is set from the raw plugin event, before the mapping to
                    // "start".
                    activitiListener.setOperation(executionListener.getString("event"));
                    listeners.add(activitiListener);
                }
            }

        }
    }

    /**
     * Final gate before a listener runs at once. In a BizFlow process, a listener bound to a
     * different bill is refused; the bill is the listener's billNumber, or else the first target
     * entity of a Task node that supports entities. Listeners for "terminate" or
     * "withdraw_audited_proc" whose implementation type is "operation" are refused when the
     * business record cannot be found. They are also refused when their "forward" value equals the
     * exception-event variable, ignoring case. In every other case the method returns true.
     */
    private boolean canExecute(ActivitiListener listener, DelegateExecution execution) {
        String processType = ((ExecutionEntity)execution).getProcessType();
        String entityNumber;
        if (ProcessType.BizFlow.name().equals(processType)) {
            entityNumber = listener.getBillNumber();
            if (WfUtils.isEmpty(entityNumber) && execution.getCurrentFlowElement() instanceof Task && execution.getCurrentFlowElement() instanceof IEntitySupport) {
                Set<String> set = BpmnModelUtil.getTargetEntityNumber(execution.getCurrentFlowElement());
                // Only the first element the set's iterator returns is used. An empty or null set
                // leaves the entity number null.
                entityNumber = set != null && !set.isEmpty() ? set.iterator().next() : null;
            }

            // A null or empty entity number places no bill restriction on the listener.
            if (entityNumber != null && WfUtils.isNotEmpty(entityNumber) && !entityNumber.equals(execution.getEntityNumber())) {
                log.debug(String.format("%s %s entity is different,can not execute!", execution.getEntityNumber(), entityNumber));
                return false;
            }
        }

        // The method returns true here unless the event is "terminate" or "withdraw_audited_proc"
        // and the implementation type is "operation". For example, "terminate" with type "class"
        // returns true at once, while "terminate" with type "operation" goes on to the checks
        // below.
        if (!"terminate".equals(listener.getEvent()) && !"withdraw_audited_proc".equals(listener.getEvent()) || !"operation".equals(listener.getImplementationType())) {
            return true;
        } else if (!WfUtils.exist(execution.getEntityNumber(), execution.getBusinessKey())) {
            log.debug(String.format("%s %s cann't found!", execution.getEntityNumber(), execution.getBusinessKey()));
            return false;
        } else {
            // Any failure while parsing the implementation is only logged and falls through to
            // true, so a malformed value does not block the listener.
            try {
                String type = ExternalInterfaceUtil.getExtItfValue(listener.getImplementation());
                Map<String, Object> im = ExternalInterfaceUtil.castJSONToMap(type);
                String op = (String)im.get("forward");
                String excepitonEvent = (String)execution.getVariable(VariableConstants.EXCEPTIONEVENT);
                // Example: a forward value of "audit" and an exception event of "AUDIT" match, so
                // the method returns false; as the log line says, the bill operation has already
                // executed it.
                if (op != null && excepitonEvent != null && excepitonEvent.equalsIgnoreCase(op)) {
                    log.debug(String.format("%s has been executed before due to bill operation [%s]!", op, excepitonEvent));
                    return false;
                }
            } catch (Exception e) {
                log.debug(String.format("[%s] errord when cast map,error is [%s]", listener.getImplementation(), e.getMessage()));
            }

            return true;
        }
    }

    /**
     * Defers the listener by adding a close listener named "commitListener" to the current
     * CommandContext. Only the execution listener and the execution are passed to it.
     */
    protected void planTransactionDependentExecutionListener(ListenerFactory listenerFactory, DelegateExecution execution, ExecutionListener executionListener, ActivitiListener activitiListener) {
        Context.getCommandContext().addCloseListener(new ExecuteExecutionListenerTransactionListener("commitListener", executionListener, execution));
    }

    /**
     * Entry point for a task event, and a null task does nothing. A process task that is not a biz
     * task and has a process definition runs the listeners of its node, found by task definition
     * key, as a NOTWITHDRAW invocation, and nodes that are not a UserTask get none. A biz task
     * runs only the fixed custom listener set. A non-biz task with no process definition runs
     * nothing.
     */
    public void executeTaskListeners(TaskEntity taskEntity, String eventType) {
        if (taskEntity != null) {
        	String taskSource = taskEntity.getSource();
        	log.info(String.format("executeTaskListeners taskId:%s taskSource:%s eventType:%s", taskEntity.getId(), taskSource, eventType));
        	if (!taskEntity.isBizTask() && taskEntity.getProcessDefinitionId() != null) {
                kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(taskEntity.getProcessDefinitionId(), taskEntity.getProcessInstanceId());
                FlowElement flowElement = process.getFlowElement(taskEntity.getTaskDefinitionKey(), true);
                if (flowElement instanceof UserTask) {
                    UserTask userTask = (UserTask)flowElement;
                    this.executeTaskListeners(userTask, taskEntity, eventType, TaskListenerInvocationType.NOTWITHDRAW);
                }
            } else if (taskEntity.isBizTask()) {
            	log.debug(String.format("task[%s] is null when invoke event [%s]", taskEntity.getId(), eventType));
                this.executeCustomTaskListeners((UserTask)null, taskEntity, eventType, TaskListenerInvocationType.NOTWITHDRAW);
			}

        }
    }

    /**
     * Runs a UserTask's task listeners as a WITHDRAW invocation and then deletes the idempotency
     * log entry for the business key, the task's historic activity instance and eventType. The log
     * is cleared only when the node is a UserTask and the listeners finished without throwing.
     */
    public void executeWithdrawTaskListeners(TaskEntity taskEntity, String eventType) {
        if (taskEntity.getProcessDefinitionId() != null) {
            kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(taskEntity.getProcessDefinitionId(), taskEntity.getProcessInstanceId());
            FlowElement flowElement = process.getFlowElement(taskEntity.getTaskDefinitionKey(), true);
            if (flowElement instanceof UserTask) {
                UserTask userTask = (UserTask)flowElement;
                this.executeTaskListeners(userTask, taskEntity, eventType, TaskListenerInvocationType.WITHDRAW);
                CommandContext commandContext = Context.getCommandContext();
                // The activity instance id is looked up in history by the task id.
                Long actInstId = commandContext.getHistoricActivityInstanceEntityManager().findActivityIdByTask(taskEntity.getId());
                IdempotentHelper.deleteListenerExecuteLog(commandContext, taskEntity.getBusinessKey(), actInstId, eventType);
            }
        }

    }

    /**
     * Runs a fixed list built here rather than read from the model: a single class listener for
     * the "delete" event. Because its event is neither the caller's eventType nor "all" in any
     * other case, only a "delete" eventType invokes anything.
     */
    public void executeCustomTaskListeners(UserTask userTasks, TaskEntity taskEntity, String eventType,TaskListenerInvocationType withdraw) {
        List<ActivitiListener> listeners = new ArrayList<>();

        ActivitiListener al=new ActivitiListener();
        al.setEvent("delete");
        al.setImplementation("kd.bos.workflow.engine.task.center.TaskCompleteListener");
        al.setImplementationType("class");
        al.setUserDefinied(Boolean.FALSE);
        listeners.add(al);
        String number = "";
        if (null != taskEntity) {
            // The task's local audit number becomes the suffix of the event name set below, as in
            // "delete@" followed by that value.
            number = (String) taskEntity.getVariableLocal(VariableConstants.AUDITNUMBER);//审核结果
        }
        for (ActivitiListener activitiListener : listeners) {
            log.debug("--executeTaskListeners: " + eventType + "  " + number + "  " + activitiListener.getOperation() + "  " + activitiListener.getImplementation() + " " + taskEntity.getId());
            String event = activitiListener.getEvent();
            log.debug("--executeTaskListeners: " + event + "  " + number + "  " + activitiListener.getOperation() + "  " + activitiListener.getImplementation() + " " + taskEntity.getId());
            if (event.equals(eventType) || event.equals("all")) {
                BaseTaskListener taskListener = this.createTaskListener(activitiListener);
                taskEntity.setEventName(eventType + "@" + number);
                taskEntity.setCurrentActivitiListener(activitiListener);
                try {
                    // The listener is not called directly. It goes through the delegate
                    // interceptor wrapped in a TaskListenerInvocation that carries the withdraw
                    // flag.
                    Context.getProcessEngineConfiguration().getDelegateInterceptor().handleInvocation(new TaskListenerInvocation((TaskListener)taskListener, taskEntity,withdraw));
                }catch(Exception e) {
                    // Exceptions are softened only inside a job, that is, when the trace has job
                    // info. A KDBizException, either bare or as the cause of a WFBizException, is
                    // swallowed if matchBoundryException accepts it for the task's execution; a
                    // bare one also sets the execution type to "enterBoundary". Other
                    // WFBizExceptions are rethrown unchanged and anything else is wrapped. Outside
                    // a job, every exception is wrapped in WFEngineException.
                    if(WfTraceType.getOrCreate()!=null && WfTraceType.getOrCreate().getJobInfo()!=null){
                        if(e instanceof WFBizException && ((WFBizException) e).getCause() != null && ((WFBizException) e).getCause() instanceof KDBizException) {
                            KDBizException kdBizExeception = (KDBizException) ((WFBizException) e).getCause();
                            if(!ExceptionUtil.matchBoundryException(kdBizExeception, taskEntity.getExecution()))
                                throw e;
                        }else if(e instanceof KDBizException){
                            KDBizException kdBizExeception = (KDBizException) e;
                            if(!ExceptionUtil.matchBoundryException(kdBizExeception, taskEntity.getExecution()))
                                throw e;
                            taskEntity.setExecutionType("enterBoundary");
                        }else if(e instanceof WFBizException){
                            throw e;
                        }else{
                            // Inside a job, the wrapped message carries the full stack trace
                            // rather than only the exception message.
                            throw new WFEngineException("Exception while invoking TaskListener: " + WfUtils.getExceptionStacktrace(e),e);
                        }
                    }else{
                        throw new WFEngineException("Exception while invoking TaskListener: " + e.getMessage(),e);
                    }
                }finally {
                    // The finally block clears the task's binding even when the listener throws,
                    // unlike the execution-listener path.
                    taskEntity.setEventName(null);
                    taskEntity.setCurrentActivitiListener(null);
                }
            }
        }
    }
    /**
     * Gathers the user task's process-level listeners and its own listeners, merged through the
     * unique merge, then appends the dynamic config for the entity number and node type without
     * that merge. Each listener must then pass three checks. Its operation, if set, must be
     * "approverModify" or equal the audit number. A user-defined listener is dropped when the node
     * is being skipped. Its event must equal eventType or be "all". Listeners that pass run one at
     * a time through the delegate interceptor.
     */
    public void executeTaskListeners(UserTask userTask, TaskEntity taskEntity, String eventType,TaskListenerInvocationType withdraw) {
        List<ActivitiListener> listeners = new ArrayList();
        Map<String, Map<String, UserTask>> configCache = Context.getCommandContext().getProcessEngineConfiguration().getDynModelConfigCache();
        List<ActivitiListener> tListeners = BpmnJsonConverterUtil.getTaskListenerFromProcess(userTask);
        ModelConfigUtil.addUniqueListeners(listeners, tListeners);
        ModelConfigUtil.addUniqueListeners(listeners, userTask.getTaskListeners());
        String entityNumber = "";
        String number = "";
        if (null != taskEntity) {
            entityNumber = taskEntity.getEntityNumber();
            number = (String) taskEntity.getVariableLocal(VariableConstants.AUDITNUMBER);
        }

        listeners.addAll(ModelConfigUtil.getListenersConfig(entityNumber, userTask.getType(), true, configCache));
        log.debug(String.format("listeners:%s", WfUtils.listToString(listeners, ",")));
        for (ActivitiListener activitiListener : listeners) {
            log.debug("--executeTaskListeners: " + eventType + "  " + number + "  " + activitiListener.getOperation() + "  " + activitiListener.getImplementation() + " " + taskEntity.getId());
            // Example: if the audit number is "A", listeners whose operation is empty,
            // "approverModify" or "A" pass, while a listener with operation "B" is skipped.
            if (WfUtils.isNotEmpty(activitiListener.getOperation()) && !"approverModify".equals(activitiListener.getOperation()) && !activitiListener.getOperation().equals(number))
                continue;
            boolean isUserDefined = ExternalInterfaceUtil.isValidValue(activitiListener.getImplementation()) || activitiListener.getUserDefinied() != null && Boolean.TRUE.equals(activitiListener.getUserDefinied());
            // The skip test reads the task's execution through isSkipCurNode, not the
            // listener-specific variant the execution path uses.
            if (isUserDefined && DynamicFlowUtil.isSkipCurNode(taskEntity.getExecution())) {
                log.debug("--cannot execute listener when skip, node is " + taskEntity.getTaskDefinitionKey());
                continue;
            }
            String event = activitiListener.getEvent();
            log.debug("--executeTaskListeners: " + event + "  " + number + "  " + activitiListener.getOperation() + "  " + activitiListener.getImplementation() + " " + taskEntity.getId());
            if (event.equals(eventType) || event.equals("all")) {
                BaseTaskListener taskListener = this.createTaskListener(activitiListener);
                // Listeners reached through "all" still receive the real event, for example
                // "create@A".
                taskEntity.setEventName(eventType + "@" + number);
                taskEntity.setCurrentActivitiListener(activitiListener);
                try {
                    Context.getProcessEngineConfiguration().getDelegateInterceptor().handleInvocation(new TaskListenerInvocation((TaskListener)taskListener, taskEntity,withdraw));
                }catch(Exception e) {
                    // Inside a job, a matching KDBizException, bare or as the cause of a
                    // WFBizException, is swallowed and the task is marked "enterBoundary", so the
                    // command goes on. Other exceptions are rethrown or wrapped in
                    // WFEngineException with only their message.
                    if(WfTraceType.getOrCreate()!=null && WfTraceType.getOrCreate().getJobInfo()!=null){
                        if(e instanceof WFBizException && ((WFBizException) e).getCause() != null && ((WFBizException) e).getCause() instanceof KDBizException) {
                            KDBizException kdBizExeception = (KDBizException) ((WFBizException) e).getCause();
                            if(!ExceptionUtil.matchBoundryException(kdBizExeception, taskEntity.getExecution()))
                                throw e;
                            taskEntity.setExecutionType("enterBoundary");
                        }else if(e instanceof KDBizException){
                            KDBizException kdBizExeception = (KDBizException) e;
                            if(!ExceptionUtil.matchBoundryException(kdBizExeception, taskEntity.getExecution()))
                                throw e;
                            taskEntity.setExecutionType("enterBoundary");
                        }else if(e instanceof WFBizException){
                            throw e;
                        }else{
                            throw new WFEngineException("Exception while invoking TaskListener: " + e.getMessage(),e);
                        }
                    }else{
                        throw new WFEngineException("Exception while invoking TaskListener: " + e.getMessage(),e);
                    }
                }finally {
                    taskEntity.setEventName(null);
                    taskEntity.setCurrentActivitiListener(null);
                }
            }
        }

    }

    /**
     * Builds a task listener. An external-interface implementation gets an ext-itf listener and a
     * "class" implementation type gets a class delegate. Any other listener yields null.
     */
    protected BaseTaskListener createTaskListener(ActivitiListener activitiListener) {
        BaseTaskListener taskListener = null;
        ListenerFactory listenerFactory = Context.getProcessEngineConfiguration().getListenerFactory();
        if (ExternalInterfaceUtil.isValidValue(activitiListener.getImplementation())) {
            taskListener = listenerFactory.createExtItfTaskListener(activitiListener.getImplementationType(), activitiListener);
        } else if ("class".equalsIgnoreCase(activitiListener.getImplementationType())) {
            taskListener = listenerFactory.createClassDelegateTaskListener(activitiListener);
        }

        return taskListener;
    }

    /**
     * Runs execution listeners for eventType during a withdraw through notifyByWithdraw. For a
     * UserTask, the dynamic config listeners come first and the element's own listeners are then
     * added through the unique merge; other elements use only their own listeners. When the list
     * is not empty, the idempotency log for the business key, actInstId and eventType is deleted
     * after the last listener. When it is empty, nothing is deleted.
     */
    public void executeWithdrawExecutionListeners(HasExecutionListeners elementWithExecutionListeners, DelegateExecution execution, String eventType, String operationName, Long actInstId) {
        List<ActivitiListener> listeners = new ArrayList();
        String activityId = "";
        if (elementWithExecutionListeners instanceof UserTask) {
            UserTask task = (UserTask)elementWithExecutionListeners;
            activityId = task.getId();
            Map<String, Map<String, UserTask>> configCache = Context.getCommandContext().getProcessEngineConfiguration().getDynModelConfigCache();
            listeners.addAll(ModelConfigUtil.getListenersConfig(execution.getEntityNumber(), task.getType(), false, configCache));
        }

        ModelConfigUtil.addUniqueListeners(listeners, elementWithExecutionListeners.getExecutionListeners());
        if (CollectionUtil.isNotEmpty(listeners)) {
            ListenerFactory listenerFactory = Context.getProcessEngineConfiguration().getListenerFactory();
            TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
            Iterator listenerIterator = listeners.iterator();

            // The nested loops form a single pass. The do-while moves to the next listener whose
            // event equals eventType, each continue returns to it, and the method deletes the log
            // and returns once the iterator is exhausted.
            while(true) {
                while(true) {
                    ActivitiListener activitiListener;
                    do {
                        if (!listenerIterator.hasNext()) {
                            IdempotentHelper.deleteListenerExecuteLog(Context.getCommandContext(), execution.getBusinessKey(), actInstId, eventType);
                            return;
                        }

                        activitiListener = (ActivitiListener)listenerIterator.next();
                    } while(!eventType.equals(activitiListener.getEvent()));

                    ExecutionListener executionListener = null;
                    if (ExternalInterfaceUtil.isValidValue(activitiListener.getImplementation())) {
                        // An external listener is skipped when the "value" map in its JSON has a
                        // "withdraw" entry equal to operationName. For example, operationName "X"
                        // skips a listener whose value.withdraw is "X".
                        if (WfUtils.isNotEmpty(operationName)) {
                            Map m = SerializationUtils.fromJsonString(activitiListener.getImplementation(), Map.class);
                            if (m.get("value") instanceof Map) {
                                Map mp = (Map)m.get("value");
                                if (mp.containsKey("withdraw") && mp.get("withdraw").equals(operationName)) {
                                    log.debug(String.format("--cannot execute listener[%s] because operationName[%s] equals withdraw listener", activitiListener.getImplementation(), operationName));
                                    continue;
                                }
                            }
                        }

                        String operation = activitiListener.getOperation();
                        // Operation filters apply only to "start" events. A "jump" listener is
                        // always skipped, a "reject" listener runs only when the task was
                        // rejected, and a "normal" listener runs only when it was not.
                        if ("start".equals(eventType)) {
                            if ("jump".equals(operation)) {
                                log.debug(String.format("--cannot execute listener[%s] because  operation is jump", activitiListener.getImplementation()));
                                continue;
                            }

                            // activityId stays empty unless the element is a UserTask, and the
                            // reject lookup also uses the process instance and actInstId.
                            boolean isRejectTask = taskHelper.isRejectTask(execution.getProcessInstanceId(), actInstId, activityId);
                            if ("reject".equals(operation) && !isRejectTask) {
                                log.debug(String.format("--cannot execute listener[%s] because operation is not reject", activitiListener.getImplementation()));
                                continue;
                            }

                            if ("normal".equals(operation) && isRejectTask) {
                                log.debug(String.format("--cannot execute listener[%s] because operation is normal but the task was rejected", activitiListener.getImplementation()));
                                continue;
                            }
                        }

                        executionListener = listenerFactory.createExtItfExecutionListener(activitiListener.getImplementationType(), activitiListener);
                    } else if ("class".equalsIgnoreCase(activitiListener.getImplementationType())) {
                        executionListener = listenerFactory.createClassDelegateExecutionListener(activitiListener);
                    }

                    if (executionListener != null) {
                        // Only the plain event name is set here, with no "@operation" suffix, and
                        // the current plugin is not set.
                        execution.setEventName(eventType);
                        execution.setCurrentActivitiListener(activitiListener);
                        executionListener.notifyByWithdraw(execution);
                        execution.setEventName((String)null);
                        execution.setCurrentActivitiListener((ActivitiListener)null);
                    }
                }
            }
        }
    }

    /**
     * Asks each external canWithdraw listener from the dynamic config whether the task may be
     * withdrawn. Any listener that returns false makes the result false, even if a later one
     * returns true. With no listeners the result is true.
     */
    public boolean executeCanWithdrawListeners(UserTask userTask, TaskEntity taskEntity) {
        // Results are combined with AND starting from true, so an empty list allows the withdraw.
        boolean result = true;
        String eventType = "canWithdraw";
        List<ActivitiListener> listeners = new ArrayList();
        CommandContext commandContext = Context.getCommandContext();
        Map<String, Map<String, UserTask>> configCache = commandContext.getProcessEngineConfiguration().getDynModelConfigCache();
        // Only the dynamic config listeners are asked; the user task's model listeners are not
        // consulted.
        listeners.addAll(ModelConfigUtil.getListenersConfig(taskEntity.getEntityNumber(), userTask.getType(), true, configCache));
        Iterator listenerIterator = listeners.iterator();

        while(listenerIterator.hasNext()) {
            ActivitiListener activitiListener = (ActivitiListener)listenerIterator.next();
            if (eventType.equals(activitiListener.getEvent())) {
                log.debug("--activitiListener: " + activitiListener + "  " + activitiListener.getOperation() + "  " + activitiListener.getImplementation() + " " + taskEntity.getId());
                TaskListener taskListener = null;
                // Only external-interface listeners are built here. Any other kind leaves
                // taskListener null and is only logged.
                if (ExternalInterfaceUtil.isValidValue(activitiListener.getImplementation())) {
                    ListenerFactory listenerFactory = Context.getProcessEngineConfiguration().getListenerFactory();
                    Map m = SerializationUtils.fromJsonString(activitiListener.getImplementation(), Map.class);
                    taskListener = listenerFactory.createExtItfTaskListener(activitiListener.getImplementationType(), activitiListener);
                }

                if (taskListener != null) {
                    taskEntity.setEventName(eventType);
                    taskEntity.setCurrentActivitiListener(activitiListener);

                    try {
                        // canWithdraw is evaluated before result in the AND, so every matching
                        // listener is still asked after an earlier one said no. For example,
                        // answers true, false, true give false.
                        result = taskListener.canWithdraw(taskEntity) && result;
                    } catch (Exception e) {
                        log.debug(e.getMessage());
                        // The exception is rethrown after logging, and the task's event name and
                        // listener are then left set.
                        throw e;
                    }

                    taskEntity.setEventName((String)null);
                    taskEntity.setCurrentActivitiListener((ActivitiListener)null);
                }else{
                	log.debug("taskListener 为空");
                }
            }
        }
        return result;
    }

    /**
     * Convenience overload that passes an empty parameter map.
     */
    public void executeAfterTaskListeners(TaskEntity task, String eventName) {
        this.executeAfterTaskListeners(task, eventName, Collections.emptyMap());
    }

    /**
     * Finds the task's node the same way executeTaskListeners does and, for a UserTask, schedules
     * its matching listeners to run at command close. A null params becomes an empty map, and a
     * task with no process definition gets nothing.
     */
    public void executeAfterTaskListeners(TaskEntity taskEntity, String eventName, Map<String, Object> params) {
        if (taskEntity.getProcessDefinitionId() != null) {
            if (params == null) {
                params = Collections.emptyMap();
            }

            kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(taskEntity.getProcessDefinitionId(), taskEntity.getProcessInstanceId());
            FlowElement flowElement = process.getFlowElement(taskEntity.getTaskDefinitionKey(), true);
            if (flowElement instanceof UserTask) {
                UserTask userTask = (UserTask)flowElement;
                this.executeAfterTaskListeners(userTask, taskEntity, eventName, params);
            }

        }
    }

    /**
     * Merges listeners as the task path does: process-level and own listeners through the unique
     * merge, then the dynamic config appended. It applies only the event check, with no operation,
     * audit-number or skip filter. Each match is wrapped in its own close listener instead of
     * being run now.
     */
    private void executeAfterTaskListeners(UserTask userTask, TaskEntity taskEntity, String eventName, Map<String, Object> params) {
        if (params == null) {
            params = Collections.emptyMap();
        }

        // A null task is only logged and no listener is scheduled.
        if (taskEntity == null) {
            this.log.debug("executeAfterTaskListeners error,taskentity is null");
        } else {
            List<ActivitiListener> listeners = new ArrayList();
            CommandContext commandContext = Context.getCommandContext();
            Map<String, Map<String, UserTask>> configCache = commandContext.getProcessEngineConfiguration().getDynModelConfigCache();
            List<ActivitiListener> tListeners = BpmnJsonConverterUtil.getTaskListenerFromProcess(userTask);
            ModelConfigUtil.addUniqueListeners(listeners, tListeners);
            ModelConfigUtil.addUniqueListeners(listeners, userTask.getTaskListeners());
            String entityNumber = taskEntity.getEntityNumber();
            this.log.debug(String.format("[%1$s][%2$s][%3$s]监听", "tasklistener", userTask.getName(), eventName));
            listeners.addAll(ModelConfigUtil.getListenersConfig(entityNumber, userTask.getType(), true, configCache));
            Iterator listenerIterator = listeners.iterator();

            while(true) {
                while(listenerIterator.hasNext()) {
                    ActivitiListener activitiListener = (ActivitiListener)listenerIterator.next();
                    String event = activitiListener.getEvent();
                    this.log.debug("--executeAfterTaskListeners: " + event + ", " + eventName + " " + activitiListener.getOperation() + "  " + activitiListener.getImplementation() + " " + taskEntity.getId());
                    if (event.equals(eventName) || event.equals("all")) {
                        this.log.debug("--executeAfterTaskListeners--: " + eventName);
                        TaskListener taskListener = (TaskListener)this.createTaskListener(activitiListener);
                        // Close listeners are added in list order, each with its own listener but
                        // with the same eventName and params.
                        this.planTransactionDependentTaskListener(taskListener, taskEntity, eventName, params);
                    }
                }

                return;
            }
        }
    }

    /**
     * Registers a close listener named "afterTaskListeners" that carries the task, event name and
     * params along with the listener.
     */
    private void planTransactionDependentTaskListener(TaskListener listener, TaskEntity taskEntity, String eventName, Map<String, Object> params) {
        Context.getCommandContext().addCloseListener(new ExecuteTaskListenerTransactionListener("afterTaskListeners", listener, taskEntity, eventName, params));
    }
}
