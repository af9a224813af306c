/*
 * Declares a lookup of resource relation entities by new resource id, added to the generic
 * EntityManager operations.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ResourceRelationEntityManager extends EntityManager<ResourceRelationEntity> {
    List<ResourceRelationEntity> getResRelationsByNewResourceId(Long newResourceId);
}
