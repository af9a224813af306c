package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 测试用例实体管理类
 */
public interface TestingCaseEntityManager extends EntityManager<TestingCaseEntity>{

}
