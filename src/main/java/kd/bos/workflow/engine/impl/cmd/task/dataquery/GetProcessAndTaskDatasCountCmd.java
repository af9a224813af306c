/*
 * Counts the rows that the matching list query would return, using the same query-type dispatch as
 * the data fetch, so each type reaches the same entity manager through its count method. The raw
 * Command type lets execute declare Long as its return type. An unknown type returns null rather
 * than zero.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetProcessAndTaskDatasCountCmd implements Command,  Serializable {
    /**
     * Holds the query type and filters, which are passed unchanged to the count methods.
     */
    private EntityQueryParams entityQueryParams;

    public GetProcessAndTaskDatasCountCmd(EntityQueryParams entityQueryParams) {
        this.entityQueryParams = entityQueryParams;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // Must be non-null, because a switch on a null String throws NullPointerException.
        String queryType = entityQueryParams.getQueryType();
        switch(queryType) {
            case "toHandle":
                return   commandContext.getTaskEntityManager().getToHandleTaskCount(entityQueryParams);
            case "transferToHandle":
                return commandContext.getTaskEntityManager().getTransferTaskCount(entityQueryParams);
            case "delegateToHandle":
                return  commandContext.getTaskEntityManager().getDelegateTaskCount(entityQueryParams);
            case "transferHandled":
                return  commandContext.getHistoricTaskInstanceEntityManager().getTransferTaskCount(entityQueryParams);
            case "delegateHandled":
                return commandContext.getHistoricTaskInstanceEntityManager().getDelegateTaskCount(entityQueryParams);
            case "handled":
                return commandContext.getHistoricTaskInstanceEntityManager().getHandledTaskCount(entityQueryParams);
            case "toApply":
                return commandContext.getExecutionEntityManager().getToApplyProcessCount(entityQueryParams);
            case "applyed":
                return commandContext.getHistoricProcessInstanceEntityManager().getApplyedProcessCount(entityQueryParams);
        }
        // Null here, not 0L, marks a type that none of the eight cases handle, so callers must
        // treat it apart from a zero count.
        return null;
    }
}
