/*
 * Binds the path manager to the wf_testingpath entity and to TestingPathEntityImpl, inheriting the
 * rest from AbstractEntityManager built on the given engine configuration.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TestingPathEntityManagerImpl extends AbstractEntityManager<TestingPathEntity> implements TestingPathEntityManager {

	public TestingPathEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}
	
	@Override
    public String getEntityName() {
        return "wf_testingpath";
    }
    
    @Override
    public Class<? extends TestingPathEntity> getManagedEntityClass() {
        return TestingPathEntityImpl.class;
    }
    
    public String getSelectFields() {
        // Sixteen placeholders take the literal id plus fifteen keys, giving
        // "id,planid,nodename,...,level,actinstid"; unlike the case and decision lists this one
        // starts with the id column. Placeholders and arguments must stay equal in number, since
        // String.format throws MissingFormatArgumentException on too few arguments and drops
        // extras.
        return String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s"
        		, "id"
                , TestingPlanConstants.PLANID
                , TestingPlanConstants.NODENAME
                , TestingPlanConstants.NODEID
                , TestingPlanConstants.ACTIVITYTYPE
                , TestingPlanConstants.EXECUTIONTYPE
                , TestingPlanConstants.DECISION
                , TestingPlanConstants.ASSIGNEEID
                , TestingPlanConstants.VARIABLES
                , TestingPlanConstants.MODIFYEXP
                , TestingPlanConstants.SOURCEID
                , TestingPlanConstants.TARGETID
                , TestingPlanConstants.STEP
                , TestingPlanConstants.CYCLE
                , TestingPlanConstants.LEVEL
                , TestingPlanConstants.ACTINSTID
                );
    }
	
}
