/*
 * Typed EntityManager contract for NodeTemplateEntity records, declaring no extra methods.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface NodeTemplateEntityManager extends EntityManager<NodeTemplateEntity> {

}
