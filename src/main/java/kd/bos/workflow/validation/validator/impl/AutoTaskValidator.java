/*
 * Validates an automatic task node in two phases. validate runs the base element checks and then
 * reports a system error when no bill entity is chosen. collectValidationDatas decides nothing
 * itself. It turns the node's configuration into ValidationData records that later data validators
 * check: the bill, a bill-mismatch warning for audit flows, bill operations and scripts from the
 * service-integration list, and the entry and exit messages. Both methods work on a copy of the
 * caller's key map, so values put here stay local to this node.
 */
package kd.bos.workflow.validation.validator.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.condition.ConditionalRuleHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataTypeConstant;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 自动节点校验器
 *
 */
public class AutoTaskValidator extends BaseElementValidatorImpl {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        super.buildObjectInfo(flowElement, keyMapIn);
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        keyMap.put("infoType", "systemError");
        super.validateBaseInfo(flowElement, errors, keyMap);

        AutoTask autoTask = (AutoTask) flowElement;

        // The error takes its type and other context from the copied key map; only the heading and
        // message are set here.
        String objType = ResManager.loadKDString("基本信息", "AutoTaskValidator_0", "bos-wf-engine");
        if (StringUtils.isEmpty(autoTask.getEntityId())) {
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            String info = ResManager.loadKDString("单据不能为空", "AutoTaskValidator_1", "bos-wf-engine");
            validationError.setInfo(info);
            validationError.setObjType(objType);
            errors.add(validationError);
        }
    }

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement, List<ValidationData> validationDatas,
                                       Map<String, Object> keyMapIn) {
        super.buildObjectInfo(flowElement, keyMapIn);
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);

        AutoTask autoTask = (AutoTask) flowElement;
        String entityId = autoTask.getEntityId();
        // The entity ID is resolved to its number once. That number is reused for the bill record,
        // the mismatch test and every operation record below.
        String entityNumber = MetadataDao.getEntityNumberById(entityId);

        String objType = ResManager.loadKDString("节点信息", "AutoTaskValidator_2", "bos-wf-engine");
        //基本信息，元数据校验
        if (StringUtils.isNotEmpty(entityNumber)) {
            // Added only when the ID resolves to a number, so a node with an unknown or empty
            // entity adds no bill record.
            ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
            String info = String.format(ResManager.loadKDString("单据(%s)", "AutoTaskValidator_3", "bos-wf-engine"), autoTask.getEntityName());
            validationInfo.setInfo(info);
            validationInfo.setObjType(objType);
            validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", entityNumber, validationInfo));
        }

        // Both values are read from the caller's key map. This entityNumber is the bill the
        // process is bound to, as the mismatch message below implies; it differs from the local
        // entityNumber, which belongs to the node.
        String entraBill = (String) keyMap.get("entityNumber");
        BpmnModel bpmnModel = (BpmnModel) keyMap.get("bpmnModel");
        // The mismatch check applies only to audit flows. For other process types, or when the map
        // holds no model, the node may use any bill.
        if (bpmnModel != null && ProcessType.AuditFlow.name().equals(bpmnModel.getMainProcess().getProcessType()))
        {
            // An empty process bill skips the check. The result is a warning carried by a
            // condition-rule record, not an error. For example, process bill A with node bill B
            // gives one warning, while A with A gives none.
            if(WfUtils.isNotEmpty(entraBill)&& ! entraBill.equals(entityNumber)){
                ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                String info = String.format(ResManager.loadKDString("单据(%s)与流程单据不一致","AutoTaskValidator_26","bos-wf-engine"),autoTask.getEntityName());
                validationInfo.setInfo(info);
                validationInfo.setObjType(objType);
                validationInfo.setInfoType("warning");
                validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
            }

        }



        // 服务集成
        List<String> extItfs = autoTask.getExtItf();
        if (extItfs != null && extItfs.size() > 0) {
            for (String extItf : extItfs) {
                // Each entry is a JSON string holding a type and a value object. Types other than
                // operation and script are ignored.
                JSONObject extItfObject = (JSONObject) JSONObject.parse(extItf);
                String type = extItfObject.getString("type");
                if ("operation".equals(type)) {
                    JSONObject value = extItfObject.getJSONObject("value");
                    String operation = value.getString("forward");
                    String reOperation = value.getString("withdraw");
                    // Forward and withdraw are checked independently, so one entry can add zero,
                    // one or two operation records. All of them are checked against the node's
                    // bill, with display names taken from forward_name and withdraw_name.
                    if (StringUtils.isNotBlank(operation)) {
                        ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                        String info = String.format(ResManager.loadKDString("服务信息 操作 %s", "AutoTaskValidator_27", "bos-wf-engine"), value.getString("forward_name"));
                        validationInfo.setInfo(info);
                        validationInfo.setObjType(objType);
                        validationDatas.add(ValidatorUtil.getValidationDataByBillOperation(ValidationDataTypeConstant.BILLOPERATION, entityNumber, operation, validationInfo));
                    }
                    if (StringUtils.isNotBlank(reOperation)) {
                        ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                        String info = String.format(ResManager.loadKDString("服务信息 操作 %s", "AutoTaskValidator_27", "bos-wf-engine"), value.getString("withdraw_name"));
                        validationInfo.setInfo(info);
                        validationInfo.setObjType(objType);
                        validationDatas.add(ValidatorUtil.getValidationDataByBillOperation(ValidationDataTypeConstant.BILLOPERATION, entityNumber, reOperation, validationInfo));
                    }
                } else if ("script".equals(type)) {
                    JSONObject value = extItfObject.getJSONObject("value");
                    // The script's number is used as the class name given to the script record.
                    String classname = value.getString("number");
                    if (StringUtils.isNotBlank(classname)) {
                        ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                        String info = String.format(ResManager.loadKDString("服务信息 脚本(%s)", "AutoTaskValidator_28", "bos-wf-engine"), classname);
                        validationInfo.setInfo(info);
                        validationInfo.setObjType(objType);
                        validationDatas.add(ValidatorUtil.getValidationDataByKSScript("ks", classname, validationInfo));
                    }
                }
            }
        }

        // 进入节点时消息
        List<MessageSendModel> inMsg = autoTask.getInMsg();
        // objType and info travel through the key map here instead of being set on a
        // ValidationInfo. info is overwritten before the exit-message call, while objType stays
        // shared by both calls.
        keyMap.put("objType", ResManager.loadKDString("消息通知", "AutoTaskValidator_7", "bos-wf-engine"));
        keyMap.put("info", ResManager.loadKDString("进入节点时消息 ", "AutoTaskValidator_8", "bos-wf-engine"));
        // The bill for message checks is looked up from the process by node ID, not taken from the
        // node's own entity. The same bill serves both entry and exit messages.
        String bizEntityNumber = ConditionalRuleHelper.getEntryBillNumber(process, autoTask.getId(), false);
        ValidatorUtil.collectValidationDatasFromMessageSendModel(process, inMsg, validationDatas, keyMap, bizEntityNumber);
        // 离开节点时消息
        List<MessageSendModel> outMsg = autoTask.getOutMsg();
        keyMap.put("info", ResManager.loadKDString("离开节点时消息 ", "AutoTaskValidator_9", "bos-wf-engine"));
        ValidatorUtil.collectValidationDatasFromMessageSendModel(process, outMsg, validationDatas, keyMap, bizEntityNumber);

    }

}
