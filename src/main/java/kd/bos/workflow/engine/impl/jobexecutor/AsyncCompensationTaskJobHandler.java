/*
 * Completes or removes a single task from a background job whose JSON configuration carries a task
 * id, a variables map and an optional convert-task flag. execute first restores the payload
 * through the overriding restoreContext, which also applies the request language before any
 * payload value is read. A non-"wf" task source, or an execution that the inherited executionExist
 * still finds, leads to completion by one of three batch commands. Otherwise the task is deleted
 * with a completed-task delete reason. Non-empty result text from a completion command is stored
 * as the job's exception message.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.impl.cmd.task.BatchComplateConvertTasks;
import kd.bos.workflow.engine.impl.cmd.task.BatchComplateCustomTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.BatchCompleteTask;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;

public class AsyncCompensationTaskJobHandler extends AbstractJobHandler {
	public static final String TYPE = "async-compensationTaskJob";
	public static final String TASKID = "taskId";
	/**
	 * Payload key for the variables map; the writer of the job configuration must use this exact
	 * string or execute reads null.
	 */
	public static final String VARIABLES = "varaibles";
	public static final String CONVERTTASK = "convertTask";
	protected static Log logger = LogFactory.getLog(AsyncCompensationTaskJobHandler.class);

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution,
			CommandContext commandContext) {
		Map<String, Object> payload = restoreContext(configuration);
		Long taskId = (Long) payload.get(TASKID);
		Map<String, Object> variables = (Map<String, Object>) payload.get(VARIABLES);
		// taskSource is null when no variables were sent, which leaves the decision to the
		// execution check below.
		String taskSource = variables == null ? null : (String) variables.get("taskSource");
		// Because && binds tighter than ||, an external (non-"wf") task source proceeds even when
		// the execution is gone, while a "wf" or absent source proceeds only when the execution
		// still exists.
		if (taskSource != null && !taskSource.equalsIgnoreCase("wf")
				|| executionExist(execution, job)) {
			if (taskId != null) {
				// The audit user id may arrive as any object; its toString is parsed to Long, so a
				// non-numeric value throws NumberFormatException.
				Object obj = WfUtils.pop(variables, VariableConstants.AUDITUSERID);
				Long userId = null;
				if (obj != null) {
					userId = Long.valueOf(obj.toString());
				}
				String ret = null;
				if (taskSource != null && !taskSource.equalsIgnoreCase("wf")) {
					ret = new BatchComplateCustomTasksCmd(new Long[] { taskId }, userId, true, variables)
							.execute(commandContext);
				} else {
					// A missing flag counts as false, so a payload without convertTask goes to
					// BatchCompleteTask.
					Boolean convertTask = (Boolean) payload.get(CONVERTTASK);
					if (convertTask != null && convertTask) {
						ret = new BatchComplateConvertTasks(taskId, true).execute(commandContext);
					} else {
						ret = new BatchCompleteTask(new Long[] { taskId }, userId, true, variables)
								.execute(commandContext);
					}
				}

				// A non-empty result string from the command is recorded on the job instead of
				// being thrown.
				if (WfUtils.isNotEmpty(ret)) {
					job.setExceptionMessage(ret);
				}
			} else {
				logger.debug(String.format("job[%s] don't have taskid.", new Object[] { job }));
			}
		} else {
			// The execution is gone and the source is "wf" or absent: the task is deleted rather
			// than completed, and nothing happens when taskId is empty.
			if (WfUtils.isNotEmpty(taskId)) {
				commandContext.getTaskHelper().deleteTask(taskId, DeleteReason.YUNZHIJIATASK_COMPLETED, false);
			}
		}
	}

	@Override
	protected Map<String, Object> restoreContext(String configuration) {
		// A null parse result yields an empty map so the lookups in execute return null instead of
		// throwing; the "_requestContext_" entry only sets the current language and is then
		// removed.
		Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
		if (payload == null) {
			payload = new HashMap<String, Object>();
		} else {
			Map<String, Object> context = (Map<String, Object>) payload.get("_requestContext_");
			if (context != null) {
				String lang = (String) context.get("lang");
				if (WfUtils.isNotEmpty(lang)) {
					RequestContext requestContext = RequestContext.get();
					requestContext.setLang(Lang.from(lang));
				}
				payload.remove("_requestContext_");
			}
		}
		return payload;
	}
}
