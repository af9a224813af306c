/*
 * Deferred task-listener call made once a command context has closed: closed() runs the listener's
 * afterHandleTask inside a command with a new transaction, passing the task, event name and
 * parameters captured at construction. Around the call, the event name is set on both the task and
 * its execution, then reset afterwards. A failing listener is logged and, when the event
 * dispatcher is enabled, reported as a job-execution-failure event. Failures of the command itself
 * are only logged, so nothing propagates out of closed().
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.WfTraceType;

public class ExecuteTaskListenerTransactionListener extends DefaultCommandContextCloseListener {
	protected TaskListener listener;
	protected TaskEntity taskEntity;
	protected String eventName;
	protected Map<String, Object> params;
	public ExecuteTaskListenerTransactionListener(String name, TaskListener listener, TaskEntity taskEntity, String eventName, Map<String, Object> params) {
		super(name);
		this.listener = listener;
		this.taskEntity = taskEntity;
		this.eventName = eventName;
		this.params = params;
	}

	@Override
	public void closed(CommandContext commandContext) {
		// With no listener, closed() does nothing and no command is started.
		if(listener != null) {
			try {
				// transactionRequiresNew makes the listener run in its own transaction, apart from
				// the one used by the context that has just closed.
				CommandConfig commandConfig = commandContext.getProcessEngineConfiguration().getCommandExecutor().getDefaultConfig().transactionRequiresNew();
				commandContext.getProcessEngineConfiguration().getCommandExecutor().execute(commandConfig, new Command<Void>() {
					@Override
					public Void execute(CommandContext commandContext) {
						String lName = "";
						ExecutionEntity execution = taskEntity.getExecution();
						// The execution's current event name is saved so the finally block can
						// restore it after the temporary override below.
						String event = execution.getEventName();
						try {
							lName = listener.getClass().getName();
							log.debug(String.format("execution after task listener[%s] when tx[%s] is closed.", lName, eventName));
							taskEntity.setEventName(eventName);
							execution.setEventName(eventName);
							listener.afterHandleTask(taskEntity, eventName, params);
							log.debug(String.format(ResManager.loadKDString("成功执行监听[%s]","ExecuteExecutionListenerTransactionListener_1","bos-wf-engine",new Object[0]), lName));
						} catch (Exception e) {
							String eInfo = WfUtils.getExceptionStacktrace(e);
							log.debug(String.format(ResManager.loadKDString("监听[%1$s]执行失败[%2$s]","ExecuteExecutionListenerTransactionListener_2","bos-wf-engine",new Object[0]), lName, eInfo));
							// Failure reporting happens only while the dispatcher is enabled;
							// otherwise the debug log is the only trace.
							if(commandContext.getEventDispatcher().isEnabled()) {
								try {
									String activityId = "";
									if(taskEntity != null && taskEntity.getTaskDefinitionKey() != null) {
										activityId = taskEntity.getTaskDefinitionKey();
									}
									// Identifiers fall back to 0 and strings to empty when there
									// is no task, so the event can still be built; the job id is 0
									// when the trace has no job info.
									Long executionId = taskEntity == null ? Long.valueOf(0L) : taskEntity.getExecutionId();
									Long processInstanceId = taskEntity == null ? Long.valueOf(0L) : taskEntity.getProcessInstanceId();
									Long processDefId = taskEntity == null ? Long.valueOf(0L) : taskEntity.getProcessDefinitionId();
									String businessKey = taskEntity == null ? "" : taskEntity.getBusinessKey();
									Long jobId = WfTraceType.get().getJobInfo() == null ? Long.valueOf(0L) : WfTraceType.get().getJobInfo().getCurrentJobId();
								
									String entityNumber = taskEntity == null ? "" : taskEntity.getEntityNumber();
	
	                                commandContext.getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(ActivitiEventType.JOB_EXECUTION_FAILURE,
                                        "listenerErrorWhenCommit", null, activityId, executionId, processInstanceId, processDefId, businessKey,
                                        jobId, entityNumber, e));
								} catch (Exception ignore) {
                                    // An error while dispatching is logged and swallowed, so it
                                    // does not replace the listener's own failure.
                                    log.warn(String.format("Exception occurred while dispatching job failure event, ignoring[%s].",
                                        WfUtils.getExceptionStacktrace(ignore)));
								}
							}
						} finally {
							// The task's event name is cleared rather than restored, while the
							// execution gets back the value saved before the call.
							if(taskEntity != null) {
								taskEntity.setEventName(null);
							}
							execution.setEventName(event);
						}
						return null;
					}
				});
			} catch (Exception e) {
				log.error(WfUtils.getExceptionStacktrace(e));
			}
		}
	}
}
