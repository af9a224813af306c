/*
 * Counts process-assistant records for one query type. It copies the query type, user and end type
 * from the request into a new EntityQueryParams and attaches the main entity query object for that
 * type. It fills the filters through the inherited buildQFilters and passes the result to
 * GetProcessAndTaskDatasCountCmd.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.processassistant;

import kd.bos.workflow.engine.impl.cmd.task.dataquery.GetProcessAndTaskDatasCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetProcessAssistantDataCountCmd extends GetProcessAssistantDataCmd<Integer> {


    /**
     * The params must hold a non-null query type, because buildQFilters switches on it.
     */
    public GetProcessAssistantDataCountCmd(ProcessDataEntityQueryParams processDataEntityQueryParams) {
        this.processDataEntityQueryParams = processDataEntityQueryParams;
    }
    @Override
    public Integer execute(CommandContext commandContext) {


        EntityQueryParams entityQueryParams = new EntityQueryParams();
        entityQueryParams.setQueryType(processDataEntityQueryParams.getQueryType());
        entityQueryParams.setUserId(processDataEntityQueryParams.getUserId());
        // The main entity params must be in place before buildQFilters runs, because every known
        // query type reads and replaces its filter list.
        entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj(processDataEntityQueryParams.getQueryType()));
        entityQueryParams.setEndType(processDataEntityQueryParams.getEndType());

        buildQFilters(entityQueryParams);

        // Delegates the counting to GetProcessAndTaskDatasCountCmd and narrows its numeric result
        // to an int.
        return new GetProcessAndTaskDatasCountCmd(entityQueryParams).execute(commandContext).intValue();

    }

    /**
     * Only forwards to the parent, so the filters match those of GetProcessAssistantDataCmd
     * exactly.
     */
    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams) {
        super.buildQFilters(entityQueryParams);
    }

}
