/*
 * Extends the agent task handling context with a BPMN model, an optional UserTask node and a
 * variable map. It also resolves the PC and mobile form keys lazily. When either getter finds its
 * key empty, setUpFormKey recomputes both keys. The node's bill setting comes first, then the
 * task, then a configuration override for the PC key, then bill subject metadata for any key whose
 * form is missing, and finally defaults derived from the entity number.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class TaskHandleContext extends AgentTaskHandleContext {

    
    private BpmnModel bpmnModel = null;//步骤

	private UserTask flowElement;//动态节点

	/**
	 * setVariables replaces this map reference, so getVaraibleValue reads from whichever map was
	 * set last.
	 */
	protected Map<String, Object> varaibles = new HashMap<>();
    
	public BpmnModel getBpmnModel() {
		return bpmnModel;
	}

	public void setBpmnModel(BpmnModel bpmnModel) {
		this.bpmnModel = bpmnModel;
	}

	public UserTask getFlowElement() {
		return flowElement;
	}

	public void setFlowElement(UserTask flowElement) {
		this.flowElement = flowElement;
	}

	@Override
	public String getFormKey() {
		// setUpFormKey reassigns both keys, so this call can also overwrite a mobile key set
		// earlier, and the mobile getter can overwrite a PC key.
		if(WfUtils.isEmpty(formKey)){
			setUpFormKey();
		}
		return formKey;
	}

	@Override
	public String getMobileFormKey() {
		if(WfUtils.isEmpty(mobileFormKey)){
			setUpFormKey();
		}
		return mobileFormKey;
	}
	
	private void setUpFormKey() {
		String entityNumber = null;
		// A node with a bill setting takes precedence over the task, unless the node's type is
		// "BillTask".
		if(flowElement!=null&&flowElement.getBillSetting()!=null&&!"BillTask".equals(flowElement.getType())){
			//不使用动态表单标识
			entityNumber = flowElement.getEntityNumber();
 			formKey = flowElement.getBillSetting().getFormKey();
			mobileFormKey = flowElement.getBillSetting().getMobilFormKey();
		}else if(task == null) {
			formKey=null;
			mobileFormKey=null;
		}else{
			entityNumber = task.getEntityNumber();
			formKey = task.getFormKey();
			mobileFormKey = task.getMobileFormKey();		
		}
		// Without an entity number, no configuration, metadata or default lookup happens, and the
		// keys keep the values set above.
		if (WfUtils.isEmpty(entityNumber)) {
			return ;
		}
		// The configuration value replaces only the PC key, and this happens before the existence
		// checks.
		String confCenterFormKey = WfConfigurationUtil.getApprovalFormKey(entityNumber);
		if(WfUtils.isNotEmpty(confCenterFormKey)){
			formKey = confCenterFormKey;
		}
		boolean isNotExistForFormKey = notExistForFormKey();
		boolean isNotExistForMobileFormKey = notExistForMobileFormKey(entityNumber) ;
		// The method stops here when both keys already point to existing forms.
		if (!isNotExistForFormKey && !isNotExistForMobileFormKey)
			return;
		// 来自单据元数据
		if (isNotExistForFormKey || isNotExistForMobileFormKey) {
			// Metadata fills only the key or keys found missing, and only when a bill subject
			// exists for the entity.
			WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
			BillSubjectModelEntity  billSubjectModelEntity = wfService.getTaskService().findBillSubjectByEntityNumber(entityNumber);
			if (null != billSubjectModelEntity) {
				if (isNotExistForFormKey) {
					formKey = billSubjectModelEntity.getFormKey();
				}
				if (isNotExistForMobileFormKey) {
					mobileFormKey = billSubjectModelEntity.getMobileFormKey();
				}
			}
		}
		// 来自引擎缺省
		isNotExistForFormKey = notExistForFormKey();
		if (isNotExistForFormKey) {
			formKey = entityNumber;
		}
		isNotExistForMobileFormKey = notExistForMobileFormKey(entityNumber) ;
		if (isNotExistForMobileFormKey) {
			mobileFormKey = entityNumber+"_mob";
		}
	}

	public void setVariables(Map<String, Object> variables) {
		this.varaibles = variables;
	}
	
	public Map<String, Object> getVaraibles() {
		return this.varaibles;
	}
	public Object getVaraibleValue(String key) {
		return this.varaibles.get(key);
	}

	private boolean notExistForFormKey() {
		// A PC key counts as missing when it is empty or no form exists with that id.
		return WfUtils.isEmpty(formKey) || !BillPagePluginUtil.isExistForFormId(formKey);
	}

	private boolean notExistForMobileFormKey(String entityNumber) {
		if (WfUtils.isEmpty(mobileFormKey)) {
			return true;
		}
		//全局适用移动端单据摘要模式：使用单据号作为标识[实体号$]
		if(mobileFormKey.endsWith("$")){
			// A trailing "$" marks a bill summary number; for example, "abc$" is looked up as
			// "abc" in wf_mbillsummary_cfg.
			String billSummaryNumber = mobileFormKey.substring(0,mobileFormKey.length()-1);
			QFilter qfilter=new QFilter("number","=",billSummaryNumber);
			return	!QueryServiceHelper.exists("wf_mbillsummary_cfg", new QFilter[]{qfilter});
		//适用默认卡片模式：单据实体号
		}else if(mobileFormKey.contains(TaskUtils.BILLSUMMARY)){ 
			// A key containing TaskUtils.BILLSUMMARY counts as present without any lookup.
			return false;
		//消息适用移动端动态表单映射方式：使用映射对应表示获取移动端标识[PC标识&mfm]
		}else{
			String mobileFormKeyQ = mobileFormKey;
			// For "pcform&mfm", the form id checked is "pcform". An enabled dynamic form mapping
			// must also exist for the entity, and a null answer counts as missing.
			if(mobileFormKey.endsWith("&mfm")){
				mobileFormKeyQ = mobileFormKey.split("&mfm")[0];
				WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
				Boolean exist =wfService.getManagementService().isExistEnableDynamicFormMapping(entityNumber, mobileFormKeyQ);
				if(null==exist||!exist){
					return true;
				}
			}
			return !BillPagePluginUtil.isExistForFormId(mobileFormKeyQ);
		}
		
	}

}
