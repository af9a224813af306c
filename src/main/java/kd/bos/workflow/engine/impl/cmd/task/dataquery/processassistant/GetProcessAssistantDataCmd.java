/*
 * Turns a ProcessDataEntityQueryParams request into the filter list of the main entity query, with
 * one branch for each query type. Subclasses set processDataEntityQueryParams, build an
 * EntityQueryParams that includes MainEntityQueryParams, and then call buildQFilters. Each branch
 * calls the inherited dealQfilter first. It then merges filters made from sqlFilterMap values with
 * any filters the main entity params already hold. Finally it writes the merged list back with
 * setQFilter.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.processassistant;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.ProcessDataCollectorCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetProcessAssistantDataCmd<T> extends ProcessDataCollectorCmd {

    private static final long serialVersionUID = 7689957569521600593L;

    /**
     * Package-private and set by subclass constructors. It must not be null, and its query type
     * must not be null, before buildQFilters runs.
     */
    ProcessDataEntityQueryParams processDataEntityQueryParams;

    @Override
    public T execute(CommandContext commandContext) {
        return null;
    }

    @Override
    protected void buildQueryFields(EntityQueryParams entityQueryParams) {

    }

    @Override
    protected void buildOrderBy(EntityQueryParams entityQueryParams) {

    }

    /**
     * Builds a fresh list, adds the conditions for the current query type, and replaces the main
     * entity's filter list with it. The main entity params must be set on entityQueryParams
     * beforehand.
     */
    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams){


        List<QFilter> qFilterList = new ArrayList<>();
        switch(processDataEntityQueryParams.getQueryType()) {

            case "toHandle":
                // The condition applies only when the value parses as true; Boolean.parseBoolean
                // ignores case. It then excludes rows whose category is "UserTask".
                if (processDataEntityQueryParams.getSqlFilterMap() != null && WfUtils.isNotEmpty(processDataEntityQueryParams.getSqlFilterMap().get("withoutUserTask"))
                        &&Boolean.parseBoolean(processDataEntityQueryParams.getSqlFilterMap().get("withoutUserTask"))) {
                    qFilterList.add(new QFilter("category", "!=", "UserTask"));
                }
                if (processDataEntityQueryParams.getSqlFilterMap() != null && WfUtils.isNotEmpty(processDataEntityQueryParams.getSqlFilterMap().get("priorityFilter"))){
                    // For example, "2,6" becomes [2L, 6L] and then priority in (2, 6). Any part
                    // that is not a plain integer, such as " 6" with a leading space, makes
                    // Long.parseLong throw NumberFormatException.
                    String[] priorityFilter = processDataEntityQueryParams.getSqlFilterMap().get("priorityFilter").split(",");
                    List<Long> list = new ArrayList<>(priorityFilter.length);
                    for(int i = 0; i < priorityFilter.length; i ++){
                        list.add(Long.parseLong(priorityFilter[i]));
                    }
                    qFilterList.add(new QFilter("priority", "in", list));
                }

                // The main entity's filter list is read only after dealQfilter returns. Whatever
                // that list holds at that point is merged below.
                dealQfilter(entityQueryParams, processDataEntityQueryParams);
                if (processDataEntityQueryParams.getqFilters() != null && processDataEntityQueryParams.getqFilters().size() > 0) {
                    qFilterList.addAll(processDataEntityQueryParams.getqFilters());
                }

                if (entityQueryParams.getMainEntityQueryParams().getQFilter() != null) {
                    qFilterList.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
                }

                if (processDataEntityQueryParams.getSqlFilterMap() != null && WfUtils.isNotEmpty(processDataEntityQueryParams.getSqlFilterMap().get("starterOrSubjectFilter"))){
                    // Contains-match on currentsubject, so a value "abc" becomes the pattern
                    // "%abc%".
                    qFilterList.add(new QFilter("currentsubject", "like", "%" + processDataEntityQueryParams.getSqlFilterMap().get("starterOrSubjectFilter") + "%"));
                }
                // Replaces rather than appends. The filters read above are already copied into
                // qFilterList, so none are lost.
                entityQueryParams.getMainEntityQueryParams().setQFilter(qFilterList);


                break;

            case "handled":
                // Both lists come from the inherited helpers. This branch filters on userid, type
                // and executiontype instead of sqlFilterMap values.
                List<Object> type = getType();
                List<Object> executionType = getExecutionTypeByProcessAssistant();
                // Adds a one-space string to the allowed executiontype values, so rows that store
                // that value also match.
                executionType.add(" ");
                // Builds one combined condition: userid equals the user, AND type is in the type
                // list, AND executiontype is in the execution-type list.
                qFilterList.add(new QFilter("userid", "=", entityQueryParams.getUserId()).and(new
                        QFilter("type", "in", type)).and(new QFilter("executiontype", "in",executionType)));

                dealQfilter(entityQueryParams, processDataEntityQueryParams);
                if (processDataEntityQueryParams.getSqlFilterMap() != null && WfUtils.isNotEmpty(processDataEntityQueryParams.getSqlFilterMap().get("starterOrSubjectFilter"))){
                    qFilterList.add(new QFilter("currentsubject", "like", "%" + processDataEntityQueryParams.getSqlFilterMap().get("starterOrSubjectFilter") + "%"));
                }
                if (entityQueryParams.getMainEntityQueryParams().getQFilter() != null) {
                    qFilterList.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
                }
                entityQueryParams.getMainEntityQueryParams().setQFilter(qFilterList);

                break;

            case "toApply":

                dealQfilter(entityQueryParams, processDataEntityQueryParams);
                if (processDataEntityQueryParams.getSqlFilterMap() != null && WfUtils.isNotEmpty(processDataEntityQueryParams.getSqlFilterMap().get("starterOrSubjectFilter"))){
                    // Requests the user started match on subject, while the task branches above
                    // match on currentsubject.
                    qFilterList.add(new QFilter("subject", "like", "%" + processDataEntityQueryParams.getSqlFilterMap().get("starterOrSubjectFilter") + "%"));
                }
                if (entityQueryParams.getMainEntityQueryParams().getQFilter() != null) {
                    qFilterList.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
                }
                entityQueryParams.getMainEntityQueryParams().setQFilter(qFilterList);

                break;

            case "applyed":

                dealQfilter(entityQueryParams, processDataEntityQueryParams);
                if (processDataEntityQueryParams.getSqlFilterMap() != null && WfUtils.isNotEmpty(processDataEntityQueryParams.getSqlFilterMap().get("starterOrSubjectFilter"))){
                    qFilterList.add(new QFilter("subject", "like", "%" + processDataEntityQueryParams.getSqlFilterMap().get("starterOrSubjectFilter") + "%"));
                }

                if (processDataEntityQueryParams.getSqlFilterMap() != null && WfUtils.isNotEmpty(processDataEntityQueryParams.getSqlFilterMap().get("entityName"))) {
                    // Prefix match only: "bill" becomes "bill%" on entrabillname, with no leading
                    // wildcard.
                    qFilterList.add(new QFilter("entrabillname", "like", processDataEntityQueryParams.getSqlFilterMap().get("entityName") + "%"));
                }

                if (entityQueryParams.getMainEntityQueryParams().getQFilter() != null) {
                    qFilterList.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
                }
                entityQueryParams.getMainEntityQueryParams().setQFilter(qFilterList);

                break;

            // Unknown query types leave the main entity's filter list as it was.
            default:
                break;

        }
    }
}
