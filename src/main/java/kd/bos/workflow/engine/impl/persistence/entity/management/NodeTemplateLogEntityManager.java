/*
 * A typed entity manager contract for node template logs; it adds no operations.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface NodeTemplateLogEntityManager  extends EntityManager<NodeTemplateLogEntity> {

}
