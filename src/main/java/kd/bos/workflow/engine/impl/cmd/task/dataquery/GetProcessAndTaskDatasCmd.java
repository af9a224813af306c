/*
 * Dispatches one list query for workflow tasks or process instances to the entity manager that
 * owns the matching data, chosen by the query type string in the parameters. The three
 * pending-task types go through the task entity manager, the three handled-task types through the
 * historic task manager, and the two application types through the execution and historic process
 * managers. Any other type yields null.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetProcessAndTaskDatasCmd implements Command<DynamicObjectCollection> , Serializable {
    /**
     * Carries the query type and the filters the entity managers read; it is set once in the
     * constructor and not changed here.
     */
    private EntityQueryParams entityQueryParams;

    public GetProcessAndTaskDatasCmd(EntityQueryParams entityQueryParams) {
        this.entityQueryParams = entityQueryParams;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // The type must be non-null, because a switch on a null String throws
        // NullPointerException.
        String queryType = entityQueryParams.getQueryType();
        switch(queryType) {
            case "toHandle":
                return   commandContext.getTaskEntityManager().getToHandleTasks(entityQueryParams);
            case "transferToHandle":
                return  commandContext.getTaskEntityManager().getTransferTasks(entityQueryParams);
            case "delegateToHandle":
                return  commandContext.getTaskEntityManager().getDelegateTasks(entityQueryParams);
            case "handled":
                return  commandContext.getHistoricTaskInstanceEntityManager().getHandledTasks(entityQueryParams);
            case "transferHandled":
                return  commandContext.getHistoricTaskInstanceEntityManager().getTransferTasks(entityQueryParams);
            case "delegateHandled":
                return commandContext.getHistoricTaskInstanceEntityManager().getDelegateTasks(entityQueryParams);
            case "toApply":
                return commandContext.getExecutionEntityManager().getToApplyProcess(entityQueryParams);
            case "applyed":
                return commandContext.getHistoricProcessInstanceEntityManager().getApplyedProcess(entityQueryParams);
        }
        // Reached only for an unrecognised type, so callers get null rather than an empty
        // collection.
        return null;
    }
}
