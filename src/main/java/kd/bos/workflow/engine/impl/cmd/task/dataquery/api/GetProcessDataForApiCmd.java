/*
 * Turns the flat filter map of an API query into ORM filters and stores them on the main entity
 * query parameters, for subclasses that then run the query. The parent collector's field and sort
 * steps are overridden to do nothing, and execute here only returns null, so a subclass must set
 * the parameters field and supply its own execute. For each query type, the keys subject, billno
 * and entityName map to different columns and operators. The handled type also adds fixed filters
 * for the user, task type and execution type, and the applyed type appends the filters already on
 * the main parameters.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.ProcessDataCollectorCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetProcessDataForApiCmd<T> extends ProcessDataCollectorCmd {
    /**
     * Package-visible so that subclasses in this package, such as the count command, can assign it
     * in their constructors; buildQFilters reads it without a null check, so it must be set first.
     */
    ProcessDataEntityQueryParams processDataEntityQueryParams;

    @Override
    public T execute(CommandContext commandContext) {
        // Returns null; subclasses provide the real query through their own execute.
        return null;
    }

    /**
     * 不需要构建查询字段
     */
    @Override
    protected void buildQueryFields(EntityQueryParams entityQueryParams) {

    }

    /**
     * 不需要构建排序
     */
    @Override
    protected void buildOrderBy(EntityQueryParams entityQueryParams) {

    }

    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams) {
        // The list built here replaces the filter list on the main entity parameters, so earlier
        // filters survive only in the applyed case, which copies them in first.
        List<QFilter> qFilter = new ArrayList<>();
        Map<String, String> taskFilter = processDataEntityQueryParams.getSqlFilterMap();
        switch (processDataEntityQueryParams.getQueryType()) {
            case "toHandle" :
                // Skipped when the map is null or empty; each key adds a filter only when its
                // value passes WfUtils.isNotEmpty.
                if (taskFilter != null && taskFilter.size() > 0) {
                    if (WfUtils.isNotEmpty(processDataEntityQueryParams.getSqlFilterMap().get("subject"))) {
                        // Subject matches anywhere in currentsubject; for example, subject leave
                        // becomes like %leave%.
                        qFilter.add(
                                new QFilter("currentsubject", "like", "%" + processDataEntityQueryParams.getSqlFilterMap().get("subject") + "%"));
                    }
                    if (WfUtils.isNotEmpty(processDataEntityQueryParams.getSqlFilterMap().get("billno"))) {
                        qFilter.add(
                                new QFilter("billno", "=", processDataEntityQueryParams.getSqlFilterMap().get("billno")));
                    }
                    if (WfUtils.isNotEmpty(processDataEntityQueryParams.getSqlFilterMap().get("entityName"))) {
                        // Entity name is a prefix match here, so exp becomes like exp%, unlike the
                        // toApply and applyed cases, which match anywhere.
                        qFilter.add(new QFilter("entityName" , "like", processDataEntityQueryParams.getSqlFilterMap().get("entityName") + "%"));
                    }
                }
                break;
            case "handled":
                // The type and execution-type lists come from inherited helpers, and the user
                // filter is ANDed with both into one QFilter, added before any map filters.
                List<String> type = getType();
                List<Object> executionType = getExecutionType();
                qFilter.add(new QFilter("userid", "=", entityQueryParams.getUserId())
                        .and(new QFilter("type", "in", type))
                        .and(new QFilter("executiontype", "in", executionType)));
                if (taskFilter != null && taskFilter.size() > 0) {
                    if (WfUtils.isNotEmpty(taskFilter.get("subject"))) {
                        qFilter.add(
                                new QFilter("currentsubject", "like", "%" + processDataEntityQueryParams.getSqlFilterMap().get("subject") + "%"));
                    }
                    if (WfUtils.isNotEmpty(taskFilter.get("billno"))) {
                        qFilter.add(
                                new QFilter("billno", "=", processDataEntityQueryParams.getSqlFilterMap().get("billno")));
                    }
                    if (WfUtils.isNotEmpty(taskFilter.get("entityName"))) {
                        qFilter.add(new QFilter("entityName" , "like", processDataEntityQueryParams.getSqlFilterMap().get("entityName") + "%"));
                    }
                }
                break;

            // Process queries have no billno filter, and the entity name is matched against
            // entrabillname instead of entityName.
            case "toApply":
                if (taskFilter != null && taskFilter.size() > 0) {
                    if (WfUtils.isNotEmpty(taskFilter.get("subject"))) {
                        qFilter.add(
                                new QFilter("subject", "like", "%" + processDataEntityQueryParams.getSqlFilterMap().get("subject") + "%"));
                    }
                    if (WfUtils.isNotEmpty(taskFilter.get("entityName"))) {
                        qFilter.add(new QFilter("entrabillname" , "like", "%" + processDataEntityQueryParams.getSqlFilterMap().get("entityName") + "%"));
                    }
                }
                break;
            case "applyed":
                // Adjusts the parameters through the inherited helper before the map filters are
                // built.
                dealQfilter(entityQueryParams, processDataEntityQueryParams);
                if (taskFilter != null && taskFilter.size() > 0) {
                    if (WfUtils.isNotEmpty(taskFilter.get("subject"))) {
                        qFilter.add(
                                new QFilter("subject", "like", "%" + processDataEntityQueryParams.getSqlFilterMap().get("subject") + "%"));
                    }
                    if (WfUtils.isNotEmpty(taskFilter.get("entityName"))) {
                        qFilter.add(new QFilter("entrabillname" , "like", "%" + processDataEntityQueryParams.getSqlFilterMap().get("entityName") + "%"));
                    }
                }

                // Filters already on the main parameters are appended, so the setQFilter call
                // below keeps them alongside the new ones.
                if(entityQueryParams.getMainEntityQueryParams().getQFilter() != null) {
                    qFilter.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
                }

            default:
                break;
        }
        // When there are no main parameters, the filters built above are dropped.
        if (entityQueryParams.getMainEntityQueryParams() != null) {
            entityQueryParams.getMainEntityQueryParams().setQFilter(qFilter);
        }
    }
}
