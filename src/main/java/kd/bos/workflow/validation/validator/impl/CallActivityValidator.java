/*
 * Validates call-activity nodes, which invoke another process. When a node is bound by process
 * definition, the enabled definition for its call-process number is looked up in
 * "wf_processdefinition". The chain of bound calls is then searched recursively for a cycle, and
 * the bound definition is validated through the repository service, whose errors are appended.
 * When a node is bound by address, only a non-empty address key is required. Separately,
 * collectValidationDatas gathers the node's entry and exit message settings for later rule checks.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowElementsContainer;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionalRuleHelper;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class CallActivityValidator extends BaseElementValidatorImpl {

	@Override
	public void validate(FlowElement flowElement,
			List<ValidationError> errors, Map<String, Object> keyMapIn) {
		// The incoming map is copied before "infoType" is set. The "systemError" marker therefore
		// applies only to errors built in this call and is not written back into the caller's map.
		// The element must be a CallActivity, or the cast below fails.
		super.buildObjectInfo(flowElement, keyMapIn);
		Map<String,Object> keyMap = new HashMap<String, Object>();
		keyMap.putAll(keyMapIn);
		keyMap.put("infoType", "systemError");
		//基础校验
		super.validateBaseInfo(flowElement, errors,keyMap);
		CallActivity callActivity=(CallActivity)flowElement;
		//校验子流程引用信息
		validateCallActivity(errors, keyMap, callActivity);
	}

	/**
	 * 
	 * validateCallActivity 校验子流程引用信息
	 * @param errors
	 * @param keyMap
	 * @param callActivity
	 */
	public void validateCallActivity(List<ValidationError> errors,
			Map<String, Object> keyMap, CallActivity callActivity) {
		String info;
		String groupInfo =ResManager.loadKDString("子流程引用方式", "CallActivityValidator_5", "bos-wf-engine", new Object[0]);
		// Both lookup failures below produce the same message and end the check early. One failure
		// is an empty bound id; the other is no enabled definition for the call-process number.
		// Calling ways other than the two handled here add nothing.
		if(CallActivity.CALLEDWAY_BINDBYPRODEFID.equals(callActivity.getCalledWay())) {
			info=ResManager.loadKDString("绑定的子流程不存在，或被禁用", "CallActivityValidator_3", "bos-wf-engine", new Object[0]);
			Long callProcessId=callActivity.getCallProcessId();//绑定子流程id
			if(WfUtils.isEmpty(callProcessId)){
				ValidationError validationError=ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(groupInfo);
				errors.add(validationError);
				return;
			}
			// The lookup goes by call-process number and not by the stored id, so a bound id that
			// is set but no longer enabled still fails here.
			Long newCallProcessId=getNewestVersionBmpnModelId(callActivity.getCallProcessNumber());//绑定子流程最新id
			if(WfUtils.isEmpty(newCallProcessId)){
				ValidationError validationError=ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(groupInfo);
				errors.add(validationError);
				return;
			}
			List<String> tempAllprocessIds =new ArrayList<String>();
			// Unlike the other errors in this method, the loop error gets no objType. Checking
			// continues after it, so the repository validation still runs.
			boolean closeLoop=getCloseLoop(callActivity,tempAllprocessIds);
			if(closeLoop) {
				info=ResManager.loadKDString("子流程存在闭环调用", "CallActivityValidator_1", "bos-wf-engine", new Object[0]);
				ValidationError validationError=ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				errors.add(validationError);
			}
			// Only the id found by number is sent to validateProcesses. Any errors it returns are
			// appended unchanged.
			List<Long> processIds = new ArrayList<>(1);
			processIds.add(newCallProcessId);
			WorkflowService wfservice = ServiceFactory.getService(WorkflowService.class);
			RepositoryService repositoryService = wfservice.getRepositoryService();
			List<ValidationError> result = repositoryService.validateProcesses(processIds);
			if (CollectionUtil.isNotEmpty(result)) {
				errors.addAll(result);
			}
		}else if(CallActivity.CALLEDWAY_PROCESSADDRESS.equals(callActivity.getCalledWay())) {
			//在校验子流程调用方式时，若为寻址，需校验 寻址值不能为空
			String addressKey=callActivity.getAddressKey();
			if(WfUtils.isEmpty(addressKey)) {
				info=ResManager.loadKDString("寻址标识不能为空", "CallActivityValidator_4", "bos-wf-engine", new Object[0]);
				ValidationError validationError=ValidatorUtil.getValidationError(keyMap);
				validationError.setInfo(info);
				validationError.setObjType(groupInfo);
				errors.add(validationError);
			}
		}
	}

    // 沿绑定的子流程递归检查调用是否形成闭环
    private boolean getCloseLoop(CallActivity callActivity, List<String> tempAllprocessIds) {
        // The list holds the ids of the processes on the current call path. An id is added on the
        // way in and removed on the way out. For example, if A calls B and B calls A, the list
        // becomes [A, B], and A's call activity then finds A already present and returns true.
        FlowElementsContainer parentProcess = callActivity.getParentContainer();
        String id = null;
        if (parentProcess instanceof Process) {
            id = ((Process) parentProcess).getId();
            if (tempAllprocessIds.contains(id))
                return true;
            tempAllprocessIds.add(id);
        }
        boolean closeLoop = false;
        if (CallActivity.CALLEDWAY_BINDBYPRODEFID.equals(callActivity.getCalledWay())) {
            Long newCallProcessId = getNewestVersionBmpnModelId(callActivity.getCallProcessNumber());//绑定子流程最新id
            if (WfUtils.isEmpty(newCallProcessId)) {
                tempAllprocessIds.remove(id);
                return closeLoop;
            }
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcDefId(newCallProcessId);
            List<FlowElement> flowElements = bpmnModel.getMainProcess().getFlowElementList();
            for (FlowElement flowElement : flowElements) {
                if ("CallActivity".equals(flowElement.getType())) {
                    CallActivity childCallActivity = (CallActivity) flowElement;
                    closeLoop = getCloseLoop(childCallActivity, tempAllprocessIds);
                    // The search returns true as soon as a child call activity reports a loop;
                    // otherwise every call activity in the same process is examined.
                    if (closeLoop)
                        return closeLoop;
                }
            }
        }
        // The id is removed on a normal return, so sibling branches that call the same process are
        // not treated as a loop.
        tempAllprocessIds.remove(id);
        return false;
    }

    /**
	 * @param callProcessNumber
	 * @return 启用的流程定义id，查询不到时为null
	 */
	private Long getNewestVersionBmpnModelId(String callProcessNumber){
// 新建查询过滤器
        QFilter q1 = new QFilter("key", "=", callProcessNumber);
        // Only enabled definitions with a matching key are loaded, and only their id field. The
        // query has no ordering.
        QFilter q2 = new QFilter("enable", "=", "enable");
        DynamicObject[] dynamicObjects = null;
		try {
			dynamicObjects = BusinessDataServiceHelper.load("wf_processdefinition", "id", new QFilter[] {q1, q2});
		} catch (Exception e) {
			return null;
		}
		// Any exception during the load and an empty result both give null. Otherwise the id of
		// the first returned row is used.
		if (dynamicObjects == null || dynamicObjects.length == 0)
			return null;
		return dynamicObjects[0].getLong("id");
	}

	@Override
	public void collectValidationDatas(Process process, FlowElement flowElement, 
			List<ValidationData> validationDatas, Map<String, Object> keyMap) {
		// The caller's keyMap is changed in place: objType is set once, and info is set before
		// each collection call. The entry-message data must be collected before info is replaced
		// with the exit-message text. The business-entity number is resolved once and used for
		// both.
		CallActivity callActivity = (CallActivity)flowElement;
        String bizEntityNumber = ConditionalRuleHelper.getEntryBillNumber(process, callActivity.getId(), false);
		List<MessageSendModel> inMsg = callActivity.getInMsg();
		keyMap.put("objType", ResManager.loadKDString("消息通知", "CallActivityValidator_10", "bos-wf-engine", new Object[0]));
		keyMap.put("info", ResManager.loadKDString("进入节点时消息 ", "CallActivityValidator_11", "bos-wf-engine", new Object[0]));
		ValidatorUtil.collectValidationDatasFromMessageSendModel(process, inMsg, validationDatas, keyMap, bizEntityNumber);
		
		List<MessageSendModel> outMsg = callActivity.getOutMsg();
		keyMap.put("info", ResManager.loadKDString("离开节点时消息 ", "CallActivityValidator_12", "bos-wf-engine", new Object[0]));
		ValidatorUtil.collectValidationDatasFromMessageSendModel(process, outMsg, validationDatas, keyMap, bizEntityNumber);
	}
}
