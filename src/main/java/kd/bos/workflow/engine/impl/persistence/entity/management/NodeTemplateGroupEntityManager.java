/*
 * Typed EntityManager contract for NodeTemplateGroupEntity records, adding no methods.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface NodeTemplateGroupEntityManager extends EntityManager<NodeTemplateGroupEntity> {

}
