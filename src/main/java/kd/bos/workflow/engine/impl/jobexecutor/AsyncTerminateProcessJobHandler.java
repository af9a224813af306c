/*
 * Terminates the job's process instance by running TerminateProcessWhenExceptionOccursCmd with the
 * restored payload.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.workflow.engine.impl.cmd.management.TerminateProcessWhenExceptionOccursCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class AsyncTerminateProcessJobHandler extends AbstractJobHandler {

    public static final String TYPE = "async-terminateProcess";

    public String getType() {
        return TYPE;
    }

    public void execute(JobEntity job, String configuration, ExecutionEntity execution,
                        CommandContext commandContext) {
        // The process instance id comes from the job itself, so termination does not depend on the
        // execution argument.
        Long procInstId = job.getProcessInstanceId();

        // The restored payload is handed unchanged to the command as its parameters.
        Map<String, Object> payload = restoreContext(configuration);
        new TerminateProcessWhenExceptionOccursCmd(procInstId, payload).execute(commandContext);
    }

}
