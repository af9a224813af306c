/*
 * Entity manager contract typed on TestingDecisionEntity, adding no methods.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface TestingDecisionEntityManager extends EntityManager<TestingDecisionEntity>{

	
}
