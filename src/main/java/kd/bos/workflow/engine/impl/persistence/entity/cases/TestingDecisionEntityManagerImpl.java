/*
 * Binds the decision manager to the wf_testingdecision entity and to TestingDecisionEntityImpl,
 * inheriting everything else from AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TestingDecisionEntityManagerImpl extends AbstractEntityManager<TestingDecisionEntity> implements TestingDecisionEntityManager {

	public TestingDecisionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}
	
	@Override
    public String getEntityName() {
        // Differs from the wf_cases name used for cases, so decisions form their own entity type.
        return "wf_testingdecision";
    }
    
    @Override
    public Class<? extends TestingDecisionEntity> getManagedEntityClass() {
        return TestingDecisionEntityImpl.class;
    }
    
    public String getSelectFields() {
        // Three placeholders for three keys give "planid,nodeid,decisions"; no id column is
        // listed.
        return String.format("%s,%s,%s"
                , TestingPlanConstants.PLANID
                , TestingPlanConstants.NODEID
                , TestingPlanConstants.DECISIONS
                );
    }
	
}
