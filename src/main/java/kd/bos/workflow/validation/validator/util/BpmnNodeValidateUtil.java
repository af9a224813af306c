/*
 * Records the outcome of workflow testing plans, stored as "wf_testingplan" records, and clears
 * cached validation data for a process instance. There are two ways to reach a plan. Failure and
 * info messages load the plan as a DynamicObject, append text to an existing field and save it
 * with SaveServiceHelper. State changes (success, terminated, passed) go through the workflow
 * RepositoryService as a TestingPlanEntity. A plan is only marked passed when it is already in
 * state "successed", so markTestingPlanSuccess must run before markTestingPlanPassed.
 */
package kd.bos.workflow.validation.validator.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class BpmnNodeValidateUtil {
	/**
	 * Looks up the WorkflowService from ServiceFactory on every call; each helper below reaches
	 * the RepositoryService through it.
	 */
	public static WorkflowService getService(){
		return ServiceFactory.getService(WorkflowService.class);
	}
	public static void removeValidateDatas(Long procInstId) {
		// Loads only the businessKey column of the historic instance, which is dereferenced
		// directly, so the instance must exist.
		HistoricProcessInstanceEntity procInst = (HistoricProcessInstanceEntity) getService().getRepositoryService().findEntityById(procInstId, "wf_hiprocinst", "businessKey");
		// The cache key joins the multi-instance prefix and the business key with an underscore,
		// e.g. business key "BK1" gives "<prefix>_BK1".
		WfCacheHelper.removeTestingPlanData(String.format("%s_%s", WfConstanst.MULTI_INST_VALIDATED, procInst.getBusinessKey()));
	}

	public static void recordValidateFailed(Long testingPlanId, String message) {
		DynamicObject testingPlan = BusinessDataServiceHelper.loadSingle(testingPlanId, "wf_testingplan");
		// State and end time are set before the branch, so whichever save runs below persists them
		// too.
		testingPlan.set("state", "failed");
		testingPlan.set("endtime", WfUtils.now());
		boolean isAutoTest = testingPlan.getBoolean("autotest");
		// Automatic runs append plain text to errorinfo; manual runs append an HTML paragraph to
		// the result info shown to the user.
		if(isAutoTest){
			String msg = String.format(ResManager.loadKDString("测试失败。%s","BpmnNodeValidateUtil_1", "bos-wf-engine", new Object[0]),message);
			saveErrorInfo(testingPlan,msg);
        }else{
        	// The positional arguments wrap the localized text: %1$s opens a red paragraph, %2$s
        	// is the cause, %3$s closes the paragraph.
        	String msg = String.format(ResManager.loadKDString("%1$s测试失败。原因：%2$s%3$s","BpmnNodeValidateUtil_2", "bos-wf-engine", new Object[0]),"<p style=\"color:red;\">",message,"</p>");
        	saveValidateMessage(testingPlan,msg);
        }
	}
	
	/**
	 * 标记检查成功
	 * @param planId
	 */
	public static void markTestingPlanSuccess(Long planId){
		RepositoryService repositoryService =  getService().getRepositoryService();
		TestingPlanEntity testingPlan = (TestingPlanEntity) repositoryService.findEntityById(planId, "wf_testingplan");
		// The literal "successed" is the state that markTestingPlanPassed checks for.
		testingPlan.setState("successed");
		testingPlan.setEndTime(WfUtils.now());
        repositoryService.saveOrUpdateEntity(testingPlan);
	}
	/**
	 * 标记终止
	 * @param planId
	 */
	public static void markTestingPlanTerminated(Long planId){
		RepositoryService repositoryService = getService().getRepositoryService();
		TestingPlanEntity testingPlan = (TestingPlanEntity) repositoryService.findEntityById(planId, "wf_testingplan");
		testingPlan.setState(TestingPlanConstants.STATE_TERMINATED);
		testingPlan.setEndTime(WfUtils.now());
		repositoryService.saveOrUpdateEntity(testingPlan);
	}
	/**
	 * 标记流程\模型检测通过
	 */
	public static void markTestingPlanPassed(Long planId, ILocaleString description){
		RepositoryService repositoryService =  getService().getRepositoryService();
		TestingPlanEntity testingPlan = (TestingPlanEntity) repositoryService.findEntityById(planId, "wf_testingplan");
		// Plans in any other state are left unchanged and the description is dropped without
		// saving.
		if("successed".equals(testingPlan.getState())){
			testingPlan.setPassed(true);
			testingPlan.setDescription(description);
			repositoryService.saveOrUpdateEntity(testingPlan);
		}
	}

	public static void recordValidateInfo(Long testingPlanId, String message) {
		DynamicObject testingPlan = BusinessDataServiceHelper.loadSingle(testingPlanId, "wf_testingplan");
		// Appends the message as given and leaves state and end time untouched.
		saveValidateMessage(testingPlan,message);
	}
	
	public static Date getEndTimeByTestingPlanId(Long planId) {
		TestingPlanEntity testingPlan = (TestingPlanEntity) getService().getRepositoryService().findEntityById(planId, "wf_testingplan");
		// Returns null when no plan with this id is found.
		return null == testingPlan ? null : testingPlan.getEndTime();
	}

	private static void saveValidateMessage(DynamicObject testingPlan, String message) {
		String record = testingPlan.getString(TestingPlanConstants.RESULTINFO);
		// Appends rather than replaces, so repeated calls build up messages in the order they are
		// made.
		testingPlan.set(TestingPlanConstants.RESULTINFO, record + message);
		SaveServiceHelper.save(new DynamicObject[] { testingPlan });
	}
	
	private static void saveErrorInfo(DynamicObject testingPlan, String message) {
		String errorInfo = testingPlan.getString("errorinfo");
		testingPlan.set("errorinfo", errorInfo + message);
		SaveServiceHelper.save(new DynamicObject[] { testingPlan });
	}
	
}
