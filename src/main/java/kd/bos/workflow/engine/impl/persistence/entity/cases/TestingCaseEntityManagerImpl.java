/*
 * Binds the testing case manager to the wf_cases entity and to TestingCaseEntityImpl as its
 * managed class, leaving all other behaviour to AbstractEntityManager built on the given engine
 * configuration. getSelectFields supplies the case properties as one comma-separated string.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TestingCaseEntityManagerImpl extends AbstractEntityManager<TestingCaseEntity> implements TestingCaseEntityManager {

	public TestingCaseEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}
	
	@Override
    public String getEntityName() {
        return "wf_cases";
    }
    
    @Override
    public Class<? extends TestingCaseEntity> getManagedEntityClass() {
        return TestingCaseEntityImpl.class;
    }
    
    public String getSelectFields() {
        // Fifteen placeholders take fifteen keys, giving
        // "name,number,scene,...,modifydate,createdate" with no id column. Adding a key needs one
        // more %s, since String.format throws MissingFormatArgumentException when arguments run
        // short and silently ignores extra ones.
        return String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s"
        		, TestingPlanConstants.NAME
                , TestingPlanConstants.NUMBER
                , TestingPlanConstants.SCENE
                , TestingPlanConstants.KEYWORDS
                , TestingPlanConstants.MAINPOINT
                , TestingPlanConstants.TESTPOINT
                , TestingPlanConstants.ENABLE
                , TestingPlanConstants.SCHEMEMAPJSON
                , TestingPlanConstants.CREATER
                , TestingPlanConstants.MODIFIER
                , TestingPlanConstants.PROCDEFID
                , TestingPlanConstants.NEWPROCDEFID
                , TestingPlanConstants.PROCESSRESOURCE
                , TestingPlanConstants.MODIFYDATE
                , TestingPlanConstants.CREATEDATE
                );
    }
	
}
