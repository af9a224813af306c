/*
 * Queries no-code flow process data by extending ProcessDataCollectorCmd. Most overrides just
 * delegate; only buildQFilters adds logic, reading the parameters field that subclasses set before
 * filtering.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.nocodeflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.ProcessDataCollectorCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 查询无代码流程上的数据，这里以已办为例
 */
public class GetProcessDataForNoCodeFlowCmd<T> extends ProcessDataCollectorCmd {

    /**
     * Built from the runtime class, so subclasses log under their own name.
     */
    Log logger = LogFactory.getLog(this.getClass());

    ProcessDataEntityQueryParams processDataEntityQueryParams;

    public GetProcessDataForNoCodeFlowCmd() {
    }

    @Override
    public Object execute(CommandContext commandContext) {
        return super.execute(commandContext);
    }

    @Override
    protected void buildQueryFields(EntityQueryParams entityQueryParams) {
        super.buildQueryFields(entityQueryParams);
    }

    @Override
    protected void buildOrderBy(EntityQueryParams entityQueryParams) {
        super.buildOrderBy(entityQueryParams);
    }

    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams) {
        // For any query type other than "handled" the list stays empty, and that empty list is
        // still set below.
        List<QFilter> qFilter = new ArrayList<>();
        // 已办：按当前用户、类型和执行类型过滤
        if ("handled".equals(processDataEntityQueryParams.getQueryType())) {
            List<String> type = getType();
            List<Object> executionType = getExecutionType();
            // Joined with and, so a row must match the user, one listed type and one listed
            // execution type; the user id comes from entityQueryParams.
            qFilter.add(new QFilter("userid", "=", entityQueryParams.getUserId()).and(new QFilter("type", "in", type)).and(new QFilter("executiontype", "in", executionType)));
        }
        // Replaces any existing filter list and requires the main entity query to be set already.
        entityQueryParams.getMainEntityQueryParams().setQFilter(qFilter);
    }

    @Override
    protected Object buildQueryResult(DynamicObjectCollection dynamicObjects) {
        return super.buildQueryResult(dynamicObjects);
    }
}
