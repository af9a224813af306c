/*
 * Triggers a waiting execution in the background by planning a trigger operation on the agenda. A
 * missing execution ends the job silently. A job whose element id no longer matches the current
 * activity gets a duplicate-message text and is not planned.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class AsyncTriggerJobHandler extends AbstractJobHandler {
    public static final String TYPE = "async-trigger";

    public String getType() {
        return TYPE;
    }

    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        // Unlike the element mismatch below, no exception message is set when the execution is
        // missing.
        if (!executionExist(execution, job)) {
            return;
        }
        String currentActivityId = getCurrentActivityId(execution);
        // An empty element id skips this comparison, which ignores case.
        if ((WfUtils.isNotEmpty(job.getElementId())) && (!job.getElementId().equalsIgnoreCase(currentActivityId))) {
            job.setExceptionMessage(String.format(ResManager.loadKDString(
                    "消息“%1$s”属于重复性的消息，节点已从“%2$s”流出。",
                    "AsyncTriggerJobHandler_4", "bos-wf-engine", new Object[0]),
                    job.getId(), job.getElementId()));
            return;
        }
        // Context is restored before planning so that the planned operation runs under it.
        restoreContext(configuration);
        Context.getAgenda().planTriggerExecutionOperation(execution);
    }
}
