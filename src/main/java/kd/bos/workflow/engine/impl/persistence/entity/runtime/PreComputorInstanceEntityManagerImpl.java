/*
 * Manages pre-computation instance records of the wf_precomputorinstance entity, looked up by
 * process instance and, in one overload, also by scheme. The two invalidation methods do not
 * remove rows: they load each row still flagged valid and save it back with validity false.
 * deleteInstanceByProcInstId removes every row of a process instance whatever its validity.
 * getMaxVersion reads the table through SQL to give the next version number, and
 * existValidInstanceByProcInstId reports whether any valid row remains.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class PreComputorInstanceEntityManagerImpl extends AbstractEntityManager<PreComputorInstanceEntity>
    implements PreComputorInstanceEntityManager {

    public PreComputorInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends PreComputorInstanceEntity> getManagedEntityClass() {
        return PreComputorInstanceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_precomputorinstance";
    }

    @Override
    public String getSelectFields() {
        // The list covers the header columns plus the precomputorresult sub-entry fields, so each
        // loaded entity carries its per-node result rows (node, assignee, status, error details)
        // along with the header.
        return "id, processinstanceid, schemeid, strategy, validity, version, createdate, modifydate, businesskey, billno, activityid, processdefinitionid, executionid, activityname, entrynodeid, entrynodename, entryauditnumber, entryauditname, entrytaskid,"
            + " precomputorresult.isnormal, precomputorresult.nodeid, precomputorresult.nodename, precomputorresult.assignee, precomputorresult.assigneename, precomputorresult.nodetype,"
            + " precomputorresult.status, precomputorresult.auditnumber, precomputorresult.bizidentifykey, precomputorresult.nextnodeid,"
            + "precomputorresult.errtype, precomputorresult.errmsg, precomputorresult.exceptionmsg";
    }

    @Override
    public void invalidInstanceByProcInstId(Long procInstId) {
        QFilter procinstFilter = new QFilter("processinstanceid", "=", procInstId);
        QFilter validityFilter = new QFilter("validity", "=", true);
        // Only rows still valid are loaded, so rows already invalidated are not written again;
        // with no match the loop does nothing.
        List<PreComputorInstanceEntity> instances = this.findByQueryFilters(procinstFilter, validityFilter);
        for (PreComputorInstanceEntity entity : instances) {
            entity.setValidity(false);
            this.update(entity);
        }
    }

    @Override
    public void invalidInstanceByProcInstId(Long procInstId, Long schemeId) {
        QFilter procinstFilter = new QFilter("processinstanceid", "=", procInstId);
        QFilter schemeFilter = new QFilter("schemeid", "=", schemeId);
        // Same as the one-argument overload, but the scheme filter limits invalidation to one
        // scheme, so rows of other schemes on the same process instance stay valid.
        QFilter validityFilter = new QFilter("validity", "=", true);
        List<PreComputorInstanceEntity> instances =
            this.findByQueryFilters(procinstFilter, schemeFilter, validityFilter);
        for (PreComputorInstanceEntity entity : instances) {
            entity.setValidity(false);
            this.update(entity);
        }
    }

    @Override
    public int getMaxVersion(Long procInstId) {
        int version = 0;
        String sql = "SELECT fversion FROM t_wf_precomputorinstance WHERE FPROCINSTID = ? ORDER BY fversion DESC";
        Object[] params = new Object[] {procInstId};
        // Ordering by fversion descending puts the highest version first, so only that row is
        // read; try-with-resources closes ds.
        try (DataSet ds = DB.queryDataSet("wf.getMaxVersion", DBRoute.workflow, sql, params);) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                version = Math.max(version, row.getInteger("fversion"));
            }
        }
        // Returns one past the highest stored version: highest 3 gives 4, no rows gives 1, and
        // Math.max against 0 keeps a negative stored version from giving less than 1.
        return ++version;
    }

    /**
     * 根据流程实例删除预计算实例
     * 
     * @param procInstId 流程实例id
     */
    @Override
    public void deleteInstanceByProcInstId(Long procInstId) {
        // Unlike the invalidation methods, this removes matching rows regardless of their
        // validity.
        super.deleteByFilters(new QFilter("processinstanceid", "=", procInstId));
    }

    @Override
    public boolean existValidInstanceByProcInstId(Long procInstId) {
        return QueryServiceHelper.exists("wf_precomputorinstance",
            new QFilter[] {new QFilter("processinstanceid", "=", procInstId), new QFilter("validity", "=", true)});
    }

}
