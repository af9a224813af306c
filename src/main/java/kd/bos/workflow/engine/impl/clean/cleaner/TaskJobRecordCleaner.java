/*
 * Scans the main entity in time windows along the seek field and removes records whose taskid no
 * longer matches any row in wf_task. Each executeEverySegment call reads at most everytimeCount
 * rows from seekDate up to a window end capped at maxCleanDate. It passes them to disposePartData
 * in groups of 2000. It then writes the new seekDate and startingDate back into the config params
 * map so the next call resumes from there. The deletion itself is done by the inherited
 * disposeMainEntityData.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;

/**
 * @Describe 基于TASK的清理器：按巡检字段的时间分段查询主实体数据，清理其关联任务在工作流任务（wf_task）中已不存在的记录。
 *        每次执行从上次的巡检时间开始，按步长逐段推进，直到最大可清理时间为止。
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class TaskJobRecordCleaner extends DefaultRegularTimeCleaner {

    private static Log log = LogFactory.getLog(TaskJobRecordCleaner.class);

    @Override
    public Map<String, Object> execute(CleanTaskConfigParam configParam) {
        return super.execute(configParam);
    }

    @Override
    protected int executeEverySegment(CleanTaskConfigParam configParam, int everytimeCount, Date seekDate,
        Date maxCleanDate) {
        // A configured step length of 0 falls back to 3. The window end comes from getTargetTime
        // on seekDate and this step, and is then clipped so it never passes maxCleanDate.
        int stepLength = (configParam.getStepLength() == 0 ? 3 : configParam.getStepLength());
        Date endingDate = getTargetTime(seekDate, stepLength);
        if (endingDate.after(maxCleanDate)) {
            endingDate = maxCleanDate;
        }
        String orderBys = String.format("%s asc", configParam.getSeekFieldName());
        List<QFilter> filters = new ArrayList(10);
        // Both bounds are inclusive, so a row whose seek field equals the previous seekDate is
        // read again on the next call. Ascending order plus the row limit make the last row read
        // the furthest point reached.
        filters.add(new QFilter(configParam.getSeekFieldName(), "<=", endingDate));
        filters.add(new QFilter(configParam.getSeekFieldName(), ">=", seekDate));
        if (configParam.getConditionFilters() != null) {
            filters.add(configParam.getConditionFilters());
        }
        // The primary key name is read from entity metadata so pks can be keyed by it; the select
        // list is primary key, seek field, taskid.
        String pkFeild = EntityMetadataCache.getDataEntityType(configParam.getMainEntityNumber()).getPrimaryKey()
            .getName();
        String selectFieldStr =
            String.format("%s,%s", pkFeild, configParam.getSeekFieldName() + ",taskid");

        Map<Long, Long> pks = new HashMap(2000);
        Set<Long> taskIds = new HashSet(2000);
        int i = 0;
        Date startingDate = (Date)configParam.getParams().get("startingDate");
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet("TaskJobRecordCleaner.executeEverySegment",
                configParam.getMainEntityNumber(), selectFieldStr, filters.toArray(new QFilter[0]), orderBys,
                everytimeCount);) {
            Row row = null;
            while (dataSet != null && dataSet.hasNext()) {
                i++;
                row = dataSet.next();
                Long taskId = row.getLong("taskid");
                pks.put(row.getLong(pkFeild), taskId);
                taskIds.add(taskId);
                /** 获取实际的时间点，用于补充更新下次设置的边界时间 */
                seekDate = row.getDate(configParam.getSeekFieldName());
                startingDate = seekDate;

                // Every 2000 rows the buffered entries are checked and deleted, and pks is
                // cleared. For example, 4500 rows flush at rows 2000 and 4000, and the remaining
                // 500 are handled after the loop.
                if (i % 2000 == 0) {
                    disposePartData(pkFeild, pks, taskIds, configParam);
                    pks.clear();
                }
            }
            // When fewer rows than the limit were read (or none matched), the whole window has been
            // read, so seekDate jumps to endingDate and the next run moves forward instead of
            // repeating it.
            if (row == null || i < everytimeCount) {
                seekDate = endingDate;
            }
            // Runs only when rows remain that the in-loop flush did not handle; with 0 rows, or an
            // exact multiple of 2000, nothing is left.
            if (i % 2000 > 0) {
                disposePartData(pkFeild, pks, taskIds, configParam);
            }
        }

        /** 更新startingDate，seekDate */
        configParam.getParams().put("startingDate", startingDate);
        configParam.getParams().put("seekDate", seekDate);

        log.debug(String.format("按保留时间清理主实体[%s]分批次清理，本批次共清理[%s]条数据", configParam.getMainEntityNumber(), i));
        // The returned count is the number of rows read in this segment, including rows whose task
        // still exists and which were kept.
        return i;
    }

    // Queries wf_task for the collected task ids and passes to disposeMainEntityData the primary
    // keys of entries in pks whose task id was not found. An empty pks returns at once, without
    // querying.
    private void disposePartData(String pkFeild, Map<Long, Long> pks, Set<Long> taskIds,
        CleanTaskConfigParam configParam) {

        if (pks.size() <= 0) {
            return;
        }

        /* 检查任务id是否实际存在 */
        List<Long> newTaskIds = new ArrayList<>(taskIds.size());
        try (DataSet tasks = QueryServiceHelper.queryDataSet("TaskJobRecordCleaner.disposePartData", "wf_task", "id",
            new QFilter[] {new QFilter("id", "in", taskIds)}, "id asc");) {
            Row row = null;
            while (tasks != null && tasks.hasNext()) {
                row = tasks.next();
                newTaskIds.add(row.getLong("id"));
            }
        }

        /*
         * 过滤出脏数据，即在工作流任务中已经不存在相关的任务id
         */
        List<Object> pkIds = new ArrayList<>(pks.size());
        for (Map.Entry<Long, Long> entry : pks.entrySet()) {
            // When no task id was found at all, every entry in pks is treated as orphaned and
            // deleted.
            if (newTaskIds.size() == 0 || !newTaskIds.contains(entry.getValue())) {
                pkIds.add(entry.getKey());
            }
        }

        disposeMainEntityData(pkFeild, pkIds, configParam);
    }

}
