/*
 * Ties resource relation entities to the entity named "wf_resourcerelation", to the ten columns it
 * selects, and to ResourceRelationEntityImpl as their class, then answers lookups on newresourceid
 * through the inherited query builder.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ResourceRelationEntityManagerImpl extends AbstractEntityManager<ResourceRelationEntity>
        implements
            ResourceRelationEntityManager {

    public ResourceRelationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    /**
     * These ten names match the keys ResourceRelationEntityImpl.getPersistentState writes and the
     * properties its accessors read, so a property added on one side has to be added on the other.
     */
    @Override
    public String getSelectFields() {
       return "id,procnumber,originalversion,originalmodelid,originalprocdefid,originalresourceid,newversion,newmodelid,newprocdefid,newresourceid";
    }

    @Override
    public String getEntityName() {
        return "wf_resourcerelation";
    }

    /**
     * Creates a fresh query builder, adds a single filter comparing newresourceid with the
     * argument, and returns whatever findByQueryBuilder yields for it, which may hold several
     * rows.
     */
    @Override
    public List<ResourceRelationEntity> getResRelationsByNewResourceId(Long newResourceId) {
        EntityQueryBuilder<ResourceRelationEntity> queryBuilder = this.createQueryBuilder();
        queryBuilder.addFilter("newresourceid", newResourceId);
        return this.findByQueryBuilder(queryBuilder);
    }

    @Override
    public Class<? extends ResourceRelationEntity> getManagedEntityClass() {
        return ResourceRelationEntityImpl.class;
    }

}
