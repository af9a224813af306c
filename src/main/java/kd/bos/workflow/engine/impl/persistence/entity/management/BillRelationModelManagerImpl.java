/*
 * Reads bill relation models from the bpm_billrelationmodel entity through the inherited query
 * builder. Both lookups filter on the bill properties named by BillRelationModelEntityImpl and add
 * an enable filter of '1', so only enabled models are returned. findByQueryBuilder runs the query
 * and returns the list of entities.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class BillRelationModelManagerImpl extends AbstractEntityManager<BillRelationModelEntity> implements BillRelationModelManager {
    public BillRelationModelManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends BillRelationModelEntity> getManagedEntityClass() {
        return BillRelationModelEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Fields loaded into each record; these are the names that the getters and
        // getPersistentState of BillRelationModelEntityImpl read.
        return "number,name,description,srcbill,targetbill,relationtype,relationtypeid,preinsert,paramjson,enable";
    }

    @Override
    public String getEntityName() {
        return "bpm_billrelationmodel";
    }

    @Override
    public List<BillRelationModelEntity> getRelationModelByTargetBill(String targetBill) {
        EntityQueryBuilder<BillRelationModelEntity> eb =  createQueryBuilder()
                .addFilter(BillRelationModelEntityImpl.TARGETBILL, targetBill)
                .addFilter(BillRelationModelEntityImpl.ENABLE,'1');
        return findByQueryBuilder(eb);
    }

    @Override
    public List<BillRelationModelEntity> getRelationModelBySrcAndTargetBill(String srcBill, String targetBill) {
        // Source bill and target bill must both match, in addition to the enable filter.
        EntityQueryBuilder<BillRelationModelEntity> eb =  createQueryBuilder()
                .addFilter(BillRelationModelEntityImpl.SRCBILL, srcBill)
                .addFilter(BillRelationModelEntityImpl.TARGETBILL, targetBill)
                .addFilter(BillRelationModelEntityImpl.ENABLE,'1');
        return findByQueryBuilder(eb);
    }
}
