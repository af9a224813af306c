/*
 * Defers an execution listener until the command context closes, then runs it inside a separate
 * command with a new transaction. An exception from the listener is logged. If event dispatching
 * is enabled, it is also reported as a JOB_EXECUTION_FAILURE async event tagged
 * "listenerErrorWhenCommit", carrying the execution's ids, business key, entity number and current
 * job id. Errors from starting the command are caught and logged, so closing the context never
 * throws from here.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.service.WfTraceType;

/**
 * 命令上下文关闭时，在新事务中执行监听器
 *
 */
public class ExecuteExecutionListenerTransactionListener extends DefaultCommandContextCloseListener {
    /**
     * Listener and execution are captured at construction and used only later, when the context
     * closes.
     */
    protected ExecutionListener listener;
    protected DelegateExecution execution;

    /**
     * The aim string is passed only to the superclass.
     */
    public ExecuteExecutionListenerTransactionListener(String aim, ExecutionListener commitListener,
        DelegateExecution execution) {
        super(aim);
        this.listener = commitListener;
        this.execution = execution;
    }

    @Override
    public void closed(final CommandContext commandContext) {
        try {
            // With no listener, closing does nothing.
            if (listener != null) {
                // transactionRequiresNew makes the listener's work commit or roll back on its own,
                // apart from the context that is closing.
                CommandConfig commandConfig = commandContext.getProcessEngineConfiguration().getCommandExecutor().getDefaultConfig().transactionRequiresNew();
                commandContext.getProcessEngineConfiguration().getCommandExecutor().execute(commandConfig,
                    new Command<Void>() {
                        @Override
                        public Void execute(CommandContext commandContext) {
                            try {
                                // 只有在closed event的时候才真正执行监听器内容
                                log.debug(
                                    String.format("execution listener[%s] when tx is closed.", listener.getClass().getName()));
                                listener.notify(execution);
                            } catch (Exception e) {
                                log.error(WfUtils.getExceptionStacktrace(e));
                                if (commandContext.getEventDispatcher().isEnabled()) {
                                    try {
                                        // Empty strings and 0 stand in when there is no execution
                                        // or no current element, so the failure event can still be
                                        // built.
                                        String activityId = "";
                                        if (execution != null && execution.getCurrentFlowElement() != null) {
                                            activityId = execution.getCurrentFlowElement().getId();
                                        }
                                        Long executionId = execution == null ? Long.valueOf(0L) : execution.getId();
                                        Long processInstanceId = execution == null ? Long.valueOf(0L) : execution.getProcessInstanceId();
                                        Long processDefId = execution == null ? Long.valueOf(0L) : execution.getProcessDefinitionId();
                                        String businessKey = execution == null ? "" : execution.getBusinessKey();
                                        // The job id comes from the current trace's job info, or 0
                                        // when there is none.
                                        Long jobId = WfTraceType.get().getJobInfo() == null ? Long.valueOf(0L) : WfTraceType.get().getJobInfo().getCurrentJobId();
                                        String entityNumber = execution == null ? "" : execution.getEntityNumber();

                                        commandContext.getEventDispatcher().dispatchEvent(
                                            ActivitiEventBuilder.createAsyncMessageEvent(ActivitiEventType.JOB_EXECUTION_FAILURE,
                                                "listenerErrorWhenCommit", null, activityId, executionId, processInstanceId, processDefId,
                                                businessKey, jobId, entityNumber, e));
                                    } catch (Exception ignore) {
                                        // A failure while reporting is only logged, so it cannot
                                        // replace the original listener error.
                                        log.warn("Exception occurred while dispatching job failure event, ignoring.", ignore);
                                    }
                                }
                            }
                            return null;
                        }
                    });
            }
        } catch (Exception e) {
        	// Catches failures in building or running the new-transaction command, so the close
        	// sequence carries on.
        	log.error(WfUtils.getExceptionStacktrace(e));
        }
    }

}
