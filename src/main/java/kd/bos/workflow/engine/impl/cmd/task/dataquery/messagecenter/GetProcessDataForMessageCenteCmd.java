/*
 * Builds the query filters for message-center process data, choosing the branch from the query
 * type held in processDataEntityQueryParams, which must be set before buildQFilters runs. Every
 * branch calls the inherited dealQFilterByQueryType. The toApply, applyed, toHandle and handled
 * branches then rebuild the main entity filter list: their own filters come first, followed by
 * whatever the main entity params hold after that call. The two to-handle branches first rewrite
 * matching group-number filters in place. Ordering is left empty, and an unrecognised or null
 * query type adds nothing.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.messagecenter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.ProcessDataCollectorCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetProcessDataForMessageCenteCmd<T> extends ProcessDataCollectorCmd {

    Log logger = LogFactory.getLog(this.getClass());
    String schemeName = "old";
    /**
     * Shared state read by every filter branch; if it is null when buildQFilters runs, the first
     * getter call throws.
     */
    ProcessDataEntityQueryParams processDataEntityQueryParams;



    @Override
    public T execute(CommandContext commandContext) {
        return null;
    }

    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams) {
        // Each comparison puts the literal first, so a null query type matches no branch instead
        // of throwing.
        String queryType = processDataEntityQueryParams.getQueryType();
        if ("handled".equals(queryType)) {
            buildHandledTaskQfilter(entityQueryParams);
        } else if ("transferHandled".equals(queryType) || "delegateHandled".equals(queryType)) {
            // Only the inherited handling runs here; the main entity filter list is not rebuilt
            // for the transferred or delegated handled types.
            dealQFilterByQueryType(queryType, entityQueryParams, processDataEntityQueryParams.getqFilters());
        } else if ("toApply".equals(queryType) || "applyed".equals(queryType)) {
            dealQFilterByQueryType(queryType, entityQueryParams, processDataEntityQueryParams.getqFilters());
            // The result is the bill-type filter, then the entity-number filter, then the main
            // entity's existing filters, and it replaces that list. With both values empty it
            // holds only the existing filters.
            List<QFilter> qFilter = new ArrayList<>();
            if (WfUtils.isNotEmpty(processDataEntityQueryParams.getBillType())) {
                qFilter.add(new QFilter("billtype", "=", processDataEntityQueryParams.getBillType()));
            }
            if (WfUtils.isNotEmpty(processDataEntityQueryParams.getEntityNumber())) {
                qFilter.add(new QFilter("entitynumber", "=", processDataEntityQueryParams.getEntityNumber()));
            }
            if (CollectionUtils.isNotEmpty(entityQueryParams.getMainEntityQueryParams().getQFilter())) {
                qFilter.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
            }
            entityQueryParams.getMainEntityQueryParams().setQFilter(qFilter);
        } else if ("transferToHandle".equals(queryType) || "delegateToHandle".equals(queryType)) {
            // Runs before the inherited call, so the filters passed on already carry the rewritten
            // group-number value.
            dealGroupNumber();
            dealQFilterByQueryType(queryType, entityQueryParams, processDataEntityQueryParams.getqFilters());
        } else if ("toHandle".equals(queryType)) {
            buildToHandleTaskQfilter(entityQueryParams);
        }
    }

    private void dealGroupNumber() {
        if (processDataEntityQueryParams.getqFilters() != null) {
            for (QFilter qF : processDataEntityQueryParams.getqFilters()) {
                // Matches "groupnumber" or "groupnumber.id" in any case, and only when the value
                // is a Long equal to this constant; an Integer or String with the same digits is
                // left alone.
                if ((qF.getProperty().equalsIgnoreCase("groupnumber") || qF.getProperty().equalsIgnoreCase("groupnumber.id")) && qF.getValue() instanceof Long && ((Long) qF.getValue()).longValue() == 945713897455805440L) {
                    // Changes the caller's filter object in place rather than a copy, so the 0
                    // value is seen by anything else holding this list.
                    qF.__setValue(0L);
                }
            }
        }
    }

    @Override
    protected void buildOrderBy(EntityQueryParams entityQueryParams) {

    }

    /**
     * Same layout as the apply branch: bill type, entity number, then the main entity's filters.
     * The group-number rewrite and the inherited call happen before that list is read.
     */
    private void buildToHandleTaskQfilter(EntityQueryParams entityQueryParams) {
        List<QFilter> qFilter = new ArrayList<>();
        if (WfUtils.isNotEmpty(processDataEntityQueryParams.getBillType())) {
            qFilter.add(new QFilter("billtype", "=", processDataEntityQueryParams.getBillType()));
        }
        if (WfUtils.isNotEmpty(processDataEntityQueryParams.getEntityNumber())) {
            qFilter.add(new QFilter("entitynumber", "=", processDataEntityQueryParams.getEntityNumber()));
        }

        dealGroupNumber();
        dealQFilterByQueryType(processDataEntityQueryParams.getQueryType(), entityQueryParams, processDataEntityQueryParams.getqFilters());
        if (CollectionUtils.isNotEmpty(entityQueryParams.getMainEntityQueryParams().getQFilter())) {
            qFilter.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
        }
        entityQueryParams.getMainEntityQueryParams().setQFilter(qFilter);
    }

    private void buildHandledTaskQfilter(EntityQueryParams entityQueryParams) {
        List<QFilter> qFilter = new ArrayList<>();
        List<String> type = getType();
        List<Object> executionType = getExecutionType();
        // One compound filter, userid AND type in the inherited type list AND executiontype in the
        // inherited execution-type list, placed first in the rebuilt list.
        qFilter.add(new QFilter("userid", "=", entityQueryParams.getUserId()).and(new QFilter("type", "in", type)).and(new QFilter("executiontype", "in", executionType)));
        dealQFilterByQueryType(processDataEntityQueryParams.getQueryType(), entityQueryParams, processDataEntityQueryParams.getqFilters());
        if (WfUtils.isNotEmpty(processDataEntityQueryParams.getBillType())) {
            qFilter.add(new QFilter("billtype", "=", processDataEntityQueryParams.getBillType()));
        }
        if (WfUtils.isNotEmpty(processDataEntityQueryParams.getEntityNumber())) {
            qFilter.add(new QFilter("entitynumber", "=", processDataEntityQueryParams.getEntityNumber()));
        }
        if (CollectionUtils.isNotEmpty(entityQueryParams.getMainEntityQueryParams().getQFilter())) {
            qFilter.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
        }
        entityQueryParams.getMainEntityQueryParams().setQFilter(qFilter);
    }
}
