/*
 * Cleans data of a configured main entity for a set of processes, keyed by business key or by
 * process instance ID as the clean index selects. The index name is mapped to a field of the main
 * entity, and the matching values are sent in batches of 1000. Each batch becomes an IN filter,
 * plus any configured condition filter, that finds primary keys. For each batch, the related
 * entities listed in the config are disposed first and the main entity last, both through
 * BaseCleaner methods with the configured disposal type.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.clean.model.RelaCleanConfigParam;
import kd.bos.workflow.engine.impl.clean.transfer.EntityTransferFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class DefaultProcessCleaner extends BaseCleaner implements ProcessCleaner {
    
    private static Log log = LogFactory.getLog(DefaultProcessCleaner.class);
    
    
    @Override
    public void execute(CommandContext commandContext, CleanTaskConfigParam configParam, List<String> businessKeys, List<Long> procInstIds) {
        if (WfUtils.isEmpty(configParam.getMainEntityNumber())) {
            log.debug(String.format("按流程清理主实体[%s]执行清理失败，mainEntityNumber 为空！", configParam.getMainEntityNumber()));
            return;
        }
        cleanProcData(configParam, businessKeys, procInstIds);
    }


    /**
     * Both the field lookup and the parameter choice depend on cleanIndex. An index other than the
     * two known names yields no parameters, so the method logs and ends before any query.
     */
    private void cleanProcData(CleanTaskConfigParam configParam, List<String> businessKeys, List<Long> procInstIds) {
        String cleanIndex = configParam.getCleanIndex();
        String cleanIndexFeild = getCleanIndexFeild(configParam.getMainEntityNumber(), cleanIndex);
        List<Object> cleanParam = getCleanParam(cleanIndex, businessKeys, procInstIds);
        log.debug(String.format("按流程清理主实体[%s]开始执行清理！清理时机[%s]，清理索引[%s]", configParam.getMainEntityNumber(), 
            configParam.getCleanMoment(), cleanIndex));
        List<Object> partParams = new ArrayList<>(1000);
        if (WfUtils.isEmptyForCollection(cleanParam)) {
            log.debug(String.format("按流程清理主实体[%s]执行清理失败！清理时机[%s]，清理索引[%s]，清理索引对应参数为空！", 
                configParam.getMainEntityNumber(), configParam.getCleanMoment(), cleanIndex));
            return;
        }
        if (cleanParam == null) {
            return;
        }
        // Batching keeps each IN filter at no more than 1000 values. For example, 1500 IDs give
        // one call at i = 999 and a second call with 500 values after the loop.
        for (int i = 0; i < cleanParam.size(); i++) {
            partParams.add(cleanParam.get(i));
            if ((i + 1) % 1000 == 0) {
                cleanPartDatas(configParam, cleanIndexFeild, partParams);
                partParams.clear();
            }
        }
        if (WfUtils.isNotEmptyForCollection(partParams)) {
            cleanPartDatas(configParam, cleanIndexFeild, partParams);
        }
        log.debug(String.format("按流程清理主实体[%s]执行清理完成！", configParam.getMainEntityNumber()));
    }


    private void cleanPartDatas(CleanTaskConfigParam configParam, String cleanIndexFeild, List<Object> partParams) {
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter(cleanIndexFeild, "in", partParams));
        if (configParam.getConditionFilters() != null) {
            filters.add(configParam.getConditionFilters());
        }
        List<Object> pks = findPkValues(configParam.getMainEntityNumber(), filters);
        // A batch that matches no rows stops here, so neither related-entity nor main-entity
        // disposal runs for it.
        if (WfUtils.isEmptyForCollection(pks)) {
            return;
        }
        // 处置关联实体
        if (configParam.getRelaCleanConfigParams() != null) {
            // Related entities receive the main-entity primary keys and are processed before the
            // main entity itself.
            for(RelaCleanConfigParam relaParam : configParam.getRelaCleanConfigParams()) {
                disposeRelaEntityData(pks, relaParam,configParam.getDisposalType());
            }
        }
        String pkFeild = EntityMetadataCache.getDataEntityType(configParam.getMainEntityNumber()).getPrimaryKey().getName();
        // 处置主实体
        disposeMainEntityData(pkFeild, pks, configParam);
    }
    
    private List<Object> findPkValues(String entityNumber, List<QFilter> filters) {
        String pkFeild = EntityMetadataCache.getDataEntityType(entityNumber).getPrimaryKey().getName();
        List<Object> pks = new ArrayList<>(10);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractTimeCleaner", entityNumber, pkFeild, filters.toArray(new QFilter[0]), null);) {
            while (dataSet != null && dataSet.hasNext()) {
                Row row = dataSet.next();
                pks.add(row.get(pkFeild));
            }
        }
        return pks;
    }

    /**
     * Matching is case-sensitive: only "businessKey" and "processInstanceId" produce a list, and
     * only when the matching input list is non-empty. In every other case the result is null.
     */
    private List<Object> getCleanParam(String cleanIndex, List<String> businessKeys, List<Long> procInstIds) {
        List<Object> params = null;
        switch (cleanIndex) {
            case "businessKey":
                if(WfUtils.isNotEmptyForCollection(businessKeys)) {
                    params = new ArrayList<>(businessKeys.size());
                    params.addAll(businessKeys);
                }
                break;
            case "processInstanceId":
                if(WfUtils.isNotEmptyForCollection(procInstIds)) {
                    params = new ArrayList<>(procInstIds.size());
                    params.addAll(procInstIds);
                }
                break;
            default:
                break;
        }
        return params;
    }
    
    protected String getCleanIndexFeild(String entityNumber, String cleanIndex) {
        // The index is lower-cased and trimmed before the lookup, so "businessKey" is looked up as
        // "businesskey" in the transfer from wf_historicalprocesses to the main entity.
        return EntityTransferFactory.createEntityTransfer("wf_historicalprocesses", entityNumber).getTargetProperty(cleanIndex.toLowerCase().trim());
    }


}
