/*
 * Command that turns the message center query parameters into entity query parameters for one user
 * and one query type, attaches the main entity parameters for that type, and builds filters
 * through the inherited buildQFilters. The count itself is delegated to
 * GetProcessAndTaskDatasCountCmd inside the same command context.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.messagecenter;

import kd.bos.workflow.engine.impl.cmd.task.dataquery.GetProcessAndTaskDatasCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Counts the message center rows of one query type for a user, with the same filters as
 * {@link GetMessageCenterDataListCmd}.
 */
public class GetMessageCenterDataCountCmd extends GetProcessDataForMessageCenteCmd<Long> {

    /**
     * Sets inherited fields; execute reads processDataEntityQueryParams directly, so it must not
     * be null.
     */
    public GetMessageCenterDataCountCmd(String schemeName, ProcessDataEntityQueryParams processDataEntityQueryParams) {
        this.schemeName = schemeName;
        this.processDataEntityQueryParams = processDataEntityQueryParams;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // Paging and ordering do not apply to a count.
        EntityQueryParams entityQueryParams = new EntityQueryParams();
        entityQueryParams.setQueryType(processDataEntityQueryParams.getQueryType());
        entityQueryParams.setUserId(processDataEntityQueryParams.getUserId());
        entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj(processDataEntityQueryParams.getQueryType()));
        // Client and source are fixed to pc and messageCenter, whatever the incoming parameters
        // hold.
        entityQueryParams.setEndType("pc");
        entityQueryParams.setSource("messageCenter");
        // buildQFilters receives the fully filled parameters, so it runs last before the count is
        // delegated.
        buildQFilters(entityQueryParams);
        return new GetProcessAndTaskDatasCountCmd(entityQueryParams).execute(commandContext);
    }
}
