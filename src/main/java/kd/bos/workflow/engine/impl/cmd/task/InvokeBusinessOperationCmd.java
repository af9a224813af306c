/*
 * Runs a named business operation against the document behind a task. The task is loaded by id
 * through the task entity manager. Its entity number, its business key as the single primary key,
 * the caller's variables, the task and its execution then go to BusinessLogicServiceHelper. A
 * missing task is logged at debug level and yields null instead of an OperationResult.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.relservice.BusinessLogicServiceHelper;

public class InvokeBusinessOperationCmd implements Command<OperationResult> {

    private Log logger = LogFactory.getLog(getClass());

    private Long taskId;

    private String operation;

    private Map<String, String> variable;

    public InvokeBusinessOperationCmd(Long taskId, String operation, Map<String, String> variable) {
        this.taskId = taskId;
        this.operation = operation;
        this.variable = variable;
    }

    public OperationResult execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task != null) {
            return BusinessLogicServiceHelper.invokeOperationService(operation, task.getEntityNumber(),
                new Object[] {task.getBusinessKey()}, variable, task, task.getExecution());
        } else {
            logger.debug(String.format("task[%s] is not exist!", taskId));
        }
        return null;
    }

}
