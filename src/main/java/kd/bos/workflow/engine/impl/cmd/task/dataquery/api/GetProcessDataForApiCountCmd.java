/*
 * Counts process or task rows for an API caller. It copies the query type, user and end type from
 * the API parameters into a new EntityQueryParams and attaches the main entity parameters for that
 * type. It then builds the ORM filters from the API filter map and hands off to the shared count
 * command.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.api;

import kd.bos.workflow.engine.impl.cmd.task.dataquery.GetProcessAndTaskDatasCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetProcessDataForApiCountCmd extends GetProcessDataForApiCmd<Long>{
    public GetProcessDataForApiCountCmd(ProcessDataEntityQueryParams processDataEntityQueryParams) {
        this.processDataEntityQueryParams = processDataEntityQueryParams;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        EntityQueryParams entityQueryParams = new EntityQueryParams();
        entityQueryParams.setQueryType(processDataEntityQueryParams.getQueryType());
        entityQueryParams.setUserId(processDataEntityQueryParams.getUserId());
        entityQueryParams.setEndType(processDataEntityQueryParams.getEndType());
        entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj(processDataEntityQueryParams.getQueryType()));
        // Must come after setMainEntityQueryParams, because buildQFilters stores its result on
        // those main parameters and drops it when they are absent.
        buildQFilters(entityQueryParams);
        return new GetProcessAndTaskDatasCountCmd(entityQueryParams).execute(commandContext);
    }

    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams) {
        super.buildQFilters(entityQueryParams);
    }

}
