/*
 * Implements source-record persistence on top of AbstractEntityManager. The entity class, form
 * name, table name and select columns below are what the base class is given for loading. Each
 * lookup builds an EntityQueryBuilder with property filters and passes it to findByQueryBuilder.
 * Deletion by process instance reuses the list lookup and removes the entities one at a time.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricTrdDataSourceRecordEntityManagerImpl
        extends AbstractEntityManager<HistoricTrdDataSourceRecordEntity>
        implements HistoricTrdDataSourceRecordEntityManager {

    public HistoricTrdDataSourceRecordEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    public Class<? extends HistoricTrdDataSourceRecordEntity> getManagedEntityClass() {
        return HistoricTrdDataSourceRecordEntityImpl.class;
    }

    public String getSelectFields() {
        return "id,createdate,entitynumber,businesskey,processinstanceid,sourcetype,sourcedetailsjson";
    }

    public String getEntityName() {
        return "wf_trddatasourcerecord";
    }

    public String getTableName() {
        return "t_wf_trddatasourcerecord";
    }

    /**
     * Populates a fresh entity from the base create() with every argument and returns it.
     */
    public HistoricTrdDataSourceRecordEntity create(String entityNumber, String businessKey, Long procInstId,
                                                    String sourceType, String sourceDetailsJson) {
        HistoricTrdDataSourceRecordEntity recordEntity = this.create();
        recordEntity.setEntityNumber(entityNumber);
        recordEntity.setBusinesskey(businessKey);
        recordEntity.setProcessInstanceId(procInstId);
        recordEntity.setSourceType(sourceType);
        recordEntity.setSourceDetailsJson(sourceDetailsJson);
        return recordEntity;
    }

    @Override
    public HistoricTrdDataSourceRecordEntity findLatestRecordByEntityNumberAndBusinessKey(String entityNumber, String businessKey) {
        // Sorting by createDate descending makes the first row the newest. When records share an
        // entity number and business key, the latest one is returned. A null or empty result gives
        // null.
        EntityQueryBuilder<HistoricTrdDataSourceRecordEntity> eb = createQueryBuilder()
                .addFilter("businessKey", businessKey).addFilter("entitynumber", entityNumber)
                .orderBy("createDate desc ");
        List<HistoricTrdDataSourceRecordEntity> list = findByQueryBuilder(eb);
        return (list != null && !list.isEmpty()) ? list.get(0) : null;
    }

    @Override
    public List<HistoricTrdDataSourceRecordEntity> findByProcessInstanceId(Long processInstanceId) {
        EntityQueryBuilder<HistoricTrdDataSourceRecordEntity> eb = createQueryBuilder()
                .addFilter("processInstanceId", processInstanceId);
        return findByQueryBuilder(eb);
    }

    /**
     * Deletes each record returned by findByProcessInstanceId; when there are no matching rows the
     * loop does nothing.
     */
    public void deleteHistoricTrdDataSourceRecordByProcessInstanceId(Long historicProcessInstanceId) {
        List<HistoricTrdDataSourceRecordEntity> list = this.findByProcessInstanceId(historicProcessInstanceId);
        for (HistoricTrdDataSourceRecordEntity entity : list) {
            this.delete(entity);
        }
    }

}
