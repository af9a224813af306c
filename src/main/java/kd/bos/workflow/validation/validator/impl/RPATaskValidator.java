/*
 * Checks an RPA task's own settings directly on the flow element, after the shared base checks. An
 * RPA process code, a robot id and a bill are required, and in an audit flow the task's bill must
 * equal the flow's bill taken from keyMap. Each broken rule appends one system-error entry
 * labelled as node information. No data is collected for the collator.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.RPATask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * RPA校验器
 */
public class RPATaskValidator extends BaseElementValidatorImpl {

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement baseElement, List<ValidationData> validationDatas,
                                       Map<String, Object> keyMap) {
    }

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        // Called before keyMapIn is copied, so anything it adds reaches keyMap and
        // validateBaseInfo. infoType is set on the copy only.
        super.buildObjectInfo(flowElement, keyMapIn);
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        keyMap.put("infoType", "systemError");
        super.validateBaseInfo(flowElement, errors, keyMap);

        RPATask rpaTask = (RPATask) flowElement;
        if (WfUtils.isEmpty(rpaTask.getRpaProcCode())) {
            addValidationError(errors, keyMap, ResManager.loadKDString("RPA流程不能为空", "RPATaskValidator_2", "bos-wf-engine", new Object[0]));
        }
        if (WfUtils.isEmpty(rpaTask.getRpaRobotId())) {
            addValidationError(errors, keyMap, ResManager.loadKDString("RPA机器人不能为空", "RPATaskValidator_3", "bos-wf-engine", new Object[0]));
        }
        String entityNumber = rpaTask.getEntityNumber();
        String entraBill = (String) keyMap.get("entityNumber");
        // An empty bill skips the comparison, so it yields only the not-empty error.
        if (StringUtils.isEmpty(entityNumber)) {
            addValidationError(errors, keyMap, ResManager.loadKDString("单据不能为空", "RPATaskValidator_4", "bos-wf-engine", new Object[0]));
        } else {
            BpmnModel bpmnModel = (BpmnModel) keyMap.get("bpmnModel");
            // A missing bpmnModel counts as not an audit flow. For example, in an audit flow for
            // bill A, a task set to bill B adds the mismatch error, while the same task in any
            // other process type adds none.
            boolean isAuditFlow = bpmnModel != null && ProcessType.AuditFlow.name().equals(bpmnModel.getMainProcess().getProcessType());
            // 审批流才需要校验
            if (isAuditFlow && !entityNumber.equals(entraBill)) {
                addValidationError(errors, keyMap, ResManager.loadKDString("单据与流程单据不一致", "RPATaskValidator_5", "bos-wf-engine", new Object[0]));
            }
        }
    }

    /**
     * Every error from one call is built from the same keyMap. Each gets its objType set to the
     * localized node-information label.
     */
    private void addValidationError(List<ValidationError> errors, Map<String, Object> keyMap, String info) {
        String objType = ResManager.loadKDString("节点信息", "RPATaskValidator_1", "bos-wf-engine", new Object[0]);
        ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
        validationError.setInfo(info);
        validationError.setObjType(objType);
        errors.add(validationError);
    }
}
