/*
 * Entity manager for test plans. It binds the "wf_testingplan" entity name to
 * TestingPlanEntityImpl and supplies the column list to select; all other behaviour is inherited
 * from AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * 测试计划管理类（实体 wf_testingplan）
 */
public class TestingPlanEntityManagerImpl extends AbstractEntityManager<TestingPlanEntity> implements TestingPlanEntityManager {

	public TestingPlanEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public String getEntityName() {
		return "wf_testingplan";
	}

	@Override
	public Class<? extends TestingPlanEntity> getManagedEntityClass() {
		return TestingPlanEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// One comma-separated string with no spaces. A field added to the plan entity must also be
		// appended here to be selected.
		return "id,number,name,description,enable,state,caseid,schemeid,schemename,entitynumber,entityname,businesskey,"
				+ "newbusinesskey,newschemeid,billno,billjson,starterid,startername,starttime,endtime,autotest,passed,path,"
				+ "expectedgraph,resultinfo,errorinfo,creatorid,modifierid,createdate,modifydate";
	}
}
