/*
 * Cleans finished process history from wf_hiprocinst in time windows, compacting each batch
 * through the history service when the disposal type is "compact" and deleting it otherwise.
 * getRealStartingDate finds the earliest endTime at or before maxCleanDate. executeEverySegment
 * reads up to everytimeCount process ids inside a window of stepLength days and passes them on in
 * batches of 50 or 200. It then stores the next start under "startingDate" in the config params,
 * which getNextSeekDate reads back. A failing batch is logged and the loop goes on.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.clean.model.EntityCompactConfigFactory;
import kd.bos.workflow.engine.impl.clean.model.EntityCompactConfigParam;
import kd.bos.workflow.engine.impl.clean.transfer.EntityTransfer;
import kd.bos.workflow.engine.impl.clean.transfer.EntityTransferFactory;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 *         <p>
 *         紧凑流程清理器
 *         </p>
 */
public class CompactProcessCleaner extends DefaultRegularTimeCleaner {

    /**
     * Used only to reach the history service for compaction.
     */
    protected WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
    private static Log log = LogFactory.getLog(CompactProcessCleaner.class);
    /**
     * Values returned by getDefaultStepLimitQuantity and getDefaultLimitQuantity.
     */
    private static final int DEFAULT_STEPLIMITQUANTITY = 5000;
    private static final int DEFAULT_LIMITQUANTITY = 50000;

    @Override
    protected void updateStartingDate(CleanTaskConfigParam configParam) {
        // The Date is removed, so getNextSeekDate returns null until executeEverySegment stores it
        // again; a stored date is kept as its millisecond value under "startingTime".
        Date startingDate = (Date) configParam.getParams().remove("startingDate");
        if(startingDate != null) {
            configParam.getParams().put("startingTime", startingDate.getTime());
        }
    }

    /**
     * 为每个分片执行自己的清理动作
     *
     * @param configParam 配置参数
     * @param everytimeCount 分片循环清理的数据量大小
     * @param startingDate 查询起始时间
     * @param maxCleanDate 清理数据查询起始查询阈值
     * @return int
     */
    @Override
    protected int executeEverySegment(CleanTaskConfigParam configParam, int everytimeCount,
        Date startingDate, Date maxCleanDate) {
        // 查询stepLength天内的历史流程，需按结束时间升序排列，否则下次的起始时间会受影响
        int stepLength = configParam.getStepLength() == 0 ? 7 : configParam.getStepLength();
        // A stepLength of 0 becomes 7 days. The window ends that many days after the start, cut
        // back to maxCleanDate: with the start at day D and maxCleanDate at D+3, the window is D
        // to D+3.
        Date endingDate = getTargetTime(startingDate, stepLength);
        if(endingDate.after(maxCleanDate)) {
            endingDate = maxCleanDate;
        }
        // Ascending endTime is required because the last row read sets the next start.
        String orderBys = String.format("%s asc", "endTime");
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("endTime", "<=", endingDate));
        filters.add(new QFilter("endTime", ">=", startingDate));
        // Extra conditions from the config are applied alongside the time range.
        if(configParam.getConditionFilters()!= null) {
            filters.add(configParam.getConditionFilters());
        }
        //id endTime字段需要同上面值一一对应
        String selectFieldStr = String.format("%s,%s", "id", "endTime");

        //如果是压缩的话，分批次为50个，如果是删除的话，分批次为200
        int partCount = "compact".equals(configParam.getDisposalType()) ? 50 : 200;
        // Holds one batch, which is disposed whenever i reaches a multiple of partCount.
        List<Long> procInstIds = new ArrayList<>(partCount);

        int i = 0;
        // At most everytimeCount rows are read per call.
        DataSet dataSet = QueryServiceHelper.queryDataSet("CompactProcessCleaner.executeEverySegment", "wf_hiprocinst", selectFieldStr, filters.toArray(new QFilter[0]), orderBys, everytimeCount);
        try {
            Row row = null;
            while (dataSet != null && dataSet.hasNext()) {
                i++;
                row = dataSet.next();
                procInstIds.add(row.getLong("id"));
                startingDate = row.getDate("endTime");
                // For a delete run of 430 rows, batches of 200 and 200 go here and the final 30 go
                // in the leftover step below.
                if(i % partCount == 0) { //防止数量太大耗尽资源
                    disposePartData(procInstIds, configParam);
                    procInstIds.clear();
                }
            }
            // Fewer rows than the limit means the window is used up, so the next start jumps to
            // the window end. Otherwise it stays at the last row's endTime, and because the lower
            // bound is inclusive, rows with that endTime are read again on the next call.
            if(i < everytimeCount) {
                startingDate = endingDate;
            }
            if(!procInstIds.isEmpty()) { //处理剩余的流程数据
                disposePartData(procInstIds, configParam);
            }
        } finally {
            if(dataSet != null) {
                dataSet.close();
            }
        }

        // Stored for getNextSeekDate; the method returns the number of rows read.
        configParam.getParams().put("startingDate", startingDate);
        log.debug(String.format("按保留时间清理主实体[%s]分批次清理，本批次共清理[%s]条数据", configParam.getMainEntityNumber(), i));

        return i;
    }

    /**
     * "compact" compacts the batch; every other disposal type deletes it.
     */
    private void disposePartData(List<Long> procInstIds, CleanTaskConfigParam configParam) {
        // 对清理数据执行清理
        if("compact".equals(configParam.getDisposalType())) {
            compactProcData(procInstIds, configParam.getMainEntityNumber());
        } else {
            deleteProcData(procInstIds, configParam.getMainEntityNumber());
        }
    }


    /**
     * 删除流程相关数据
     */
    private void deleteProcData(List<Long> procInstIds, String entityNumber) {
        if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmptyForCollection(procInstIds)){
            return;
        }
        // Each delete batch runs in its own new transaction. A failure rolls back only that batch,
        // is logged and is not rethrown.
        TXHandle handle = TX.requiresNew();
        try {
            // The mapping from wf_historicalprocesses gives the property of the target entity that
            // holds the process instance id.
            EntityTransfer entityTransfer = EntityTransferFactory.createEntityTransfer(
                    "wf_historicalprocesses", entityNumber);
            DeleteServiceHelper.delete(entityNumber,
                    new QFilter[] { new QFilter(entityTransfer.getTargetProperty("processinstanceid"), "in", procInstIds) });
        } catch (Exception ex) {
            handle.markRollback();
            log.error(String.format("清理框架-主实体：[%s]，执行删除出错。 %s", entityNumber, WfUtils.getExceptionStacktrace(ex)));
        } finally {
            handle.close();
        }
        log.debug(String.format("CompactProcessCleaner.compactProcData [%s]分批删除完成", entityNumber));
    }


    private void compactProcData(List<Long> procInstIds, String entityNumber) {
        if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmptyForCollection(procInstIds)){
            return;
        }
        //压缩历史流程
        EntityCompactConfigParam compactParam = EntityCompactConfigFactory.getCompactConfig(entityNumber);
        log.debug(String.format("CompactProcessCleaner.compactProcData [%s]分批开始压缩", entityNumber));
        try {
            // Compaction errors are logged and not rethrown, so later batches still run.
            wfService.getHistoryService().compactFinishedProcessDatas(procInstIds, compactParam);
        } catch (Exception ex) {
            log.error(String.format("清理框架-主实体：[%s]，执行压缩-执行出错。 %s", entityNumber, WfUtils.getExceptionStacktrace(ex)));
        }
        log.debug(String.format("CompactProcessCleaner.compactProcData [%s]分批压缩完成", entityNumber));
    }

    /**
     * 获取开始时间，即第一条满足条件的数据的结束时间；如果返回为空，则表示下次循环重试
     *
     * @param configParam  配置参数
     * @param maxCleanDate 最大过期时间
     * @return Date
     */
    @Override
    protected Date getRealStartingDate(CleanTaskConfigParam configParam, Date maxCleanDate) {
        String orderBys = String.format("%s asc", "endTime");
        List<QFilter> filters = new ArrayList<>(10);
        //按过期时间清理
        filters.add(new QFilter("endTime", "<=", maxCleanDate));
        if(configParam.getConditionFilters()!= null) {
            filters.add(configParam.getConditionFilters());
        }

        // A limit of 1 with ascending order yields the earliest endTime; null is returned when no
        // row matches.
        DataSet dataSet = QueryServiceHelper.queryDataSet("CompactProcessCleaner.getRealStartingDate", "wf_hiprocinst", "endTime", filters.toArray(new QFilter[0]), orderBys, 1);
        try {
            if(dataSet != null && dataSet.hasNext()) {
                Row row = dataSet.next();
                return row.getDate("endTime");
            }
        } finally {
            if(dataSet != null) {
                dataSet.close();
            }
        }
        return null;
    }


    @Override
    protected int getDefaultStepLimitQuantity() {
        return DEFAULT_STEPLIMITQUANTITY;
    }

    @Override
    protected int getDefaultLimitQuantity() {
        return DEFAULT_LIMITQUANTITY;
    }

    @Override
    protected Date getNextSeekDate(CleanTaskConfigParam configParam) {
        // Returns the date stored by executeEverySegment, or null once updateStartingDate has
        // removed it.
        return (Date)configParam.getParams().get("startingDate");
    }

    @Override
    protected boolean validateParam(CleanTaskConfigParam configParam) {
        // Both checks always run, so each missing value is logged before false is returned.
        boolean result = true;
        if(WfUtils.isEmpty(configParam.getMainEntityNumber())) {
            log.debug(String.format("按保留时间清理主实体[%s]执行清理失败，mainEntityNumber 为空！", configParam.getMainEntityNumber()));
            result = false;
        }
        if(WfUtils.isEmpty(configParam.getDisposalType())) {
            log.debug(String.format("按保留时间清理主实体[%s]执行清理失败，disposalType 为空！", configParam.getMainEntityNumber()));
            result = false;
        }
        return result;
    }

}
