/*
 * Entity manager contract typed on TestingPathEntity, adding no methods.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface TestingPathEntityManager extends EntityManager<TestingPathEntity>{

	 
}
