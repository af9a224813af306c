/*
 * Typed EntityManager for testing-plan entities that adds no methods of its own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface TestingPlanEntityManager extends EntityManager<TestingPlanEntity> {
    
}
