/*
 * Reads and deletes process-info records that tie workflow process definitions to schemes, along
 * with their activity detail rows. Some methods go through the inherited query, count and delete
 * helpers, while others run raw SQL on the workflow route and build detail entities by hand from
 * each row. findToBeInitializedProcDefIds lists definitions that still need a process-info record,
 * and isInitialized checks a single definition by counting its records. findProcessInfoEntities
 * splits long id lists into batches of 200 before querying.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;

/**
 * 流程信息数据库操作管理接口实现类
 *
 */
public class ProcessInfoEntityManagerImpl extends AbstractEntityManager<ProcessInfoEntity> implements ProcessInfoEntityManager {

    /**
     * 流程信息表查询字段集合
     */
    private String fields = String.format("%s,%s,%s,%s"
            , "procdefid", "schemeid", "resourceid","schemetype");
    /**
     * 流程信息分录查询字段集合
     */
    private String entryFields = "details.activityid,details.activityname,details.activitynumber,details.activitytype," +
            "details.activitytypename,details.activityentityid,details.activitytemplateid";

    public ProcessInfoEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcessInfoEntity> getManagedEntityClass() {
        return ProcessInfoEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Default select list: the header columns followed by the detail columns in entryFields,
        // so the activity details come back together with the header fields.
        return "procdefid,schemeid,schemetype,orgid,resourceid,processtype,entityid," + this.entryFields;
    }

    @Override
    public List<Long> findToBeInitializedProcDefIds(boolean includeOngoing) {
        List<Long> procDefIds = new ArrayList<>(32);
        // 查询未初始化的流程定义ID(已禁用的流程不包括)
        String sql = "SELECT DISTINCT FID FROM T_WF_PROCDEF WHERE FENABLE = 'enable' "
                + "AND FTYPE = 'AuditFlow' AND FID NOT IN (SELECT FPROCDEFID FROM T_WF_PROCESSINFO);";

        // Enabled audit-flow definitions with no process-info row at all; DISTINCT keeps each id
        // once.
        try (DataSet ds = DB.queryDataSet("wf.engine.batchsetting.findToBeInitialized",
                DBRoute.workflow, sql);) {
            Row row;
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                row = iter.next();
                procDefIds.add(row.getLong("FID"));
            }
        }

        // Adds disabled audit-flow definitions that have at least one execution row, with no
        // process-info check. The two queries match different FENABLE values, so they never return
        // the same id twice.
        if (includeOngoing) {
            // 查询未初始化的流程定义ID(处于禁用状态但有正在进行实例的流程)
            sql = "SELECT DISTINCT P.FID PFID FROM T_WF_PROCDEF P INNER JOIN T_WF_EXECUTION E ON E.FPROCDEFID = P.FID "
                    + "WHERE P.FENABLE = 'disable' AND P.FTYPE = 'AuditFlow';";
            try (DataSet ds = DB.queryDataSet("wf.engine.batchsetting.findToBeInitializedIncludeOngoing",
                    DBRoute.workflow, sql);) {
                Row row;
                for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                    row = iter.next();
                    procDefIds.add(row.getLong("PFID"));
                }
            }
        }

        // Long.valueOf makes this call remove(Object) rather than remove(int index). At most one
        // copy of the free-flow template id can be present, so removing the first match clears it
        // from the result.
        procDefIds.remove(Long.valueOf(VariableConstants.FREEFLOWTPL));

        return procDefIds;
    }

    @Override
    public List<ProcessInfoEntity> findProcessInfoEntities(List<Long> ids) {

        // Example: 450 ids give count 2 and remainder 50, so the batches are [0,200), [200,400)
        // and [400,450). An empty list runs no query and returns an empty list. Results keep batch
        // order.
        int size = ids.size();
        int batchSize = 200;
        List<ProcessInfoEntity> entities = new ArrayList<>(size);

        // 计算循环次数，循环处理
        int count = size / batchSize;
        int remainder = size % batchSize;
        int index = 0;
        List<Long> temp = null;
        for (int i = 0; i < count; i++) {
            // subList is a view on ids, so the caller's list must not change while the batches
            // run.
            temp = ids.subList(index, index + batchSize);
            entities.addAll(findProcessInfos(temp));
            index += batchSize;
        }
        if (remainder > 0) {
            temp = ids.subList(index, index + remainder);
            entities.addAll(findProcessInfos(temp));
        }

        return entities;
    }

    /**
     * 查询流程信息数据
     */
    private List<ProcessInfoEntity> findProcessInfos(List<Long> infoIds) {

        // Loads only procdefid, schemeid, resourceid and schemetype from this.fields. It leaves
        // out orgid and the detail entries that getSelectFields would bring.
        EntityQueryBuilder<ProcessInfoEntity> queryBuilder = createQueryBuilder();
        queryBuilder.addFilter("id", "in", infoIds);
        queryBuilder.setSelectFields(this.fields);

        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public ProcessInfoEntity findProcessInfoWithDetailsBySchemeId(Long schemeId) {

        QFilter[] filters = { new QFilter("schemeid", "=", schemeId)};

        // Loads id, orgid and the detail columns. Only the first match is returned, and null comes
        // back when nothing matches the scheme.
        List<ProcessInfoEntity> processInfos = findByQueryFilters(filters, String.format("id,orgid,%s", this.entryFields), null);

        if (processInfos != null && !processInfos.isEmpty()) {
            return processInfos.get(0);
        }

        return null;
    }

    @Override
    public List<ProcessInfoDetailEntity> findFilteredProcessInfoDetailEntities(List<Long> detailIds) {

        List<ProcessInfoDetailEntity> entities = new ArrayList<>(detailIds.size());

        // Filters on FENTRYID, so detailIds are ids of detail rows, not of process-info records.
        // Each result carries only its parent FID and its activity id.
        String inCondition = BatchSettingUtil.getInCondition(detailIds);
        String sql = String.format("SELECT FID,FACTIVITYID FROM T_WF_PROCESSINFODETAIL WHERE FENTRYID IN %s ;", inCondition);

        try (DataSet ds = DB.queryDataSet("wf.engine.batchsetting.findFilteredActivityIds",
                DBRoute.workflow, sql);) {
            Row row;
            ProcessInfoDetailEntity entity = null;
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                row = iter.next();
                entity = new ProcessInfoDetailEntityImpl();
                entity.setProcessInfoId(row.getLong("FID"));
                entity.setActivityId(row.getString("FACTIVITYID"));
                entities.add(entity);
            }
        }

        return entities;
    }

    @Override
    public Map<Long, List<ProcessInfoDetailEntity>> findCustomSchemeActivities(List<Long> customSchemeInfoIds) {

        // Groups detail rows by their parent FID. An id with no detail rows gets no key in the
        // map, so callers must allow get to return null.
        Map<Long, List<ProcessInfoDetailEntity>> activitiesMap = new HashMap<>(customSchemeInfoIds.size());

        String inCondition = BatchSettingUtil.getInCondition(customSchemeInfoIds);
        List<ProcessInfoDetailEntity> activities = null;
        String sql = String.format("SELECT FID,FACTIVITYID,FACTIVITYTYPE FROM T_WF_PROCESSINFODETAIL WHERE FID IN %s ;", inCondition);

        try (DataSet ds = DB.queryDataSet("wf.engine.batchsetting.findCustomSchemeActivityIds",
                DBRoute.workflow, sql);) {
            Row row;
            Long fid;
            ProcessInfoDetailEntity entity;
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                row = iter.next();
                fid = row.getLong("FID");
                activities = activitiesMap.get(fid);
                // A list is created the first time a FID appears, and later rows for that FID are
                // appended to it.
                if (activities == null) {
                    activities = new ArrayList<>(32);
                    activitiesMap.put(fid, activities);
                }
                entity = new ProcessInfoDetailEntityImpl();
                entity.setProcessInfoId(fid);
                entity.setActivityId(row.getString("FACTIVITYID"));
                entity.setActivityType(row.getString("FACTIVITYTYPE"));

                activities.add(entity);
            }
        }

        return activitiesMap;
    }

    @Override
    public void deleteProcessInfoByProcDefId(Long procDefId) {
        // A null id deletes nothing. Without this check the filter would be built with a null
        // value.
        if (procDefId == null) {
            return;
        }

        QFilter[] filters = { new QFilter("procdefid", "=", procDefId) };
        deleteByFilters(filters);
    }

    @Override
    public void deleteProcessInfoBySchemeId(Long schemeId) {
        if (schemeId == null) {
            return;
        }

        QFilter[] filters = {new QFilter("schemeid", "=", schemeId) };
        deleteByFilters(filters);
    }

    @Override
    public boolean isInitialized(Long procDefId) {
        // A null id reports true, so it is never counted as needing initialization.
        if (procDefId == null) {
            return true;
        }

        QFilter[] filters = { new QFilter("procdefid", "=", procDefId) };

        // Initialized means at least one process-info row carries this procdefid.
        long count = this.countByFilter("id", filters, false);

        return count > 0;
    }
}
