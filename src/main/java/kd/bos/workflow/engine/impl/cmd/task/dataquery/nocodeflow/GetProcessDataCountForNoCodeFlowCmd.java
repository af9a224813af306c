/*
 * Counts no-code flow process records: execute copies query type, user id and end type into a new
 * EntityQueryParams, attaches the main entity query picked by query type, adds filters via the
 * parent, then hands counting to GetProcessAndTaskDatasCountCmd.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.nocodeflow;

import kd.bos.workflow.engine.impl.cmd.task.dataquery.GetProcessAndTaskDatasCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 查询无代码流程上的数据条数，这里以已办为例
 */
public class GetProcessDataCountForNoCodeFlowCmd extends GetProcessDataForNoCodeFlowCmd<Long> {
    /**
     * Fills the inherited field that execute and the parent's buildQFilters both read, so it must
     * not be null.
     */
    public GetProcessDataCountForNoCodeFlowCmd(ProcessDataEntityQueryParams processDataEntityQueryParams) {
        this.processDataEntityQueryParams = processDataEntityQueryParams;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        EntityQueryParams entityQueryParams = new EntityQueryParams();
        entityQueryParams.setQueryType(processDataEntityQueryParams.getQueryType());
        entityQueryParams.setUserId(processDataEntityQueryParams.getUserId());
        entityQueryParams.setEndType(processDataEntityQueryParams.getEndType());

        // Must precede buildQFilters, which writes its filter list into this main entity query
        // object.
        entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj(processDataEntityQueryParams.getQueryType()));

        buildQFilters(entityQueryParams);
        return new GetProcessAndTaskDatasCountCmd(entityQueryParams).execute(commandContext);
    }

    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams) {
        super.buildQFilters(entityQueryParams);
    }

}
