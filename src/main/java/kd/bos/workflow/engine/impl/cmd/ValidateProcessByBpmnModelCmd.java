/*
 * Validates one BPMN model, plus an optional condition rule, and returns every error in a single
 * list. execute puts a fresh ExpressionPropCache on the command context under "propsCache" for the
 * whole run. executeValidate builds one keyMap of main-process properties and records a failed
 * fork/join parse as an error. It then turns the condition rule's entries into ValidationData and
 * runs the "process" validator and one validator per flow element type. Last, the "data" validator
 * runs over the collated ValidationData. All steps append to the same error list, and the
 * validators share the validationDatas list that is collated at the end.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.rule.expression.property.ExpressionPropCache;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;
import kd.bos.workflow.validation.ExecBaseElementValidator;
import kd.bos.workflow.validation.ExecDataValidator;
import kd.bos.workflow.validation.ExecMainProcessValidator;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.ValidatorRegistCenter;
import kd.bos.workflow.validation.validator.util.ValidatorConstants;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class ValidateProcessByBpmnModelCmd implements Command<List<ValidationError>> {

    /**
     * Model to validate; its main process supplies the keyMap values and the flow elements that
     * are iterated.
     */
    private BpmnModel bpmnModel;

    /**
     * Optional; when null, no condition-rule ValidationData is collected and only the model itself
     * is checked.
     */
    private ConditionalRuleEntity condRule;

    public ValidateProcessByBpmnModelCmd(BpmnModel bpmnModel, ConditionalRuleEntity condRule) {
        this.bpmnModel = bpmnModel;
        this.condRule = condRule;
    }

    @Override
    public List<ValidationError> execute(CommandContext commandContext) {
        List<ValidationError> ret = new ArrayList<>();
        try {
            // The cache exists only for this command: it is added before validation and removed in
            // the finally block, so it is removed even when validation throws.
            commandContext.addAttribute("propsCache", new ExpressionPropCache());
            ret = executeValidate(commandContext);
        } finally {
            commandContext.removeAttribute("propsCache");
        }
        return ret;
    }

    /**
     * 调用下级校验器校验流程
     */
    private List<ValidationError> executeValidate(CommandContext commandContext) {
        //这里全局只收集这一个集合，确保所有错误消息都在一个集合中，避免最后多次循环
        List<ValidationError> validationErrors = new ArrayList<>();
        // Filled by condition-rule collection and handed to every validator, then collated once at
        // the end for the data validator.
        List<ValidationData> validationDatas = new ArrayList<>();

        kd.bos.workflow.bpmn.model.Process mainProcess = bpmnModel.getMainProcess();
        //校验器对象属性
        HashMap<String, Object> keyMap = new HashMap<String, Object>();
        // keyMap is passed unchanged to every validator; KEY_SECONDTITLE is empty because this
        // command has no scheme name, and entityNumber is the process's entraBill.
        keyMap.put(ValidatorConstants.KEY_TITLE, mainProcess.getName());
        keyMap.put(ValidatorConstants.KEY_PROCESSTYPE, mainProcess.getProcessType());
        keyMap.put(ValidatorConstants.KEY_SECONDTITLE, "");
        keyMap.put(ValidatorConstants.KEY_DEFAULTDESCRIPTION, mainProcess.getNumber());
        keyMap.put("entityNumber", mainProcess.getEntraBill());
        keyMap.put(ValidatorConstants.BPMNMODEL, bpmnModel);
        try {
            // Both results are discarded, so these calls serve only as a parse check of the
            // fork/join structure; any exception becomes one error entry and validation still
            // continues with the remaining steps.
            mainProcess.getForkJoinModels();
            mainProcess.getNodeAffectJoinNodeComeFlow();
        } catch (Exception e) {
            String info = ResManager.loadKDString("流程分支汇聚模型解析错误，请修改分支汇聚相关节点连线。", "ValidateProcessByBpmnModelCmd_1", "bos-wf-engine");
            // A copy of keyMap is used so KEY_INFO and KEY_INFOTYPE do not leak into the map
            // shared with later validators; since it is copied at this point, this error lacks the
            // KEY_PROCMACRO and KEY_BILLENTITYMETA entries added below.
            HashMap<String, Object> tMap = new HashMap<>();
            tMap.putAll(keyMap);
            tMap.put(ValidatorConstants.KEY_INFO, info);
            tMap.put(ValidatorConstants.KEY_INFOTYPE, ValidatorConstants.INFO_TYPE_E);
            validationErrors.add(ValidatorUtil.getValidationError(tMap));
        }
        keyMap.put(ValidatorConstants.KEY_PROCMACRO, ExpressionPropUtils.getProcMacroProp(mainProcess, ConditionalRuleType.skip.toString(), null));
        // Loads the entity metadata of the bill named by entraBill: the number is first mapped to
        // a metadata id, then that id is read in the Entity category.
        keyMap.put(ValidatorConstants.KEY_BILLENTITYMETA, (EntityMetadata) MetadataDao
                .readMeta(MetadataDao.getIdByNumber(mainProcess.getEntraBill(), MetaCategory.Entity), MetaCategory.Entity));
        //流程条件规则
        if (null != condRule) {
            // Condition entries are not judged here; they become ValidationData labelled as
            // scheme-setting conditions with error severity, and are checked later by the data
            // validator.
            List<ConditionalEntity> conditionRules = condRule.getEntryentity();
            HashMap<String, Object> tMap = new HashMap<>();
            tMap.putAll(keyMap);
            tMap.put(ValidatorConstants.KEY_OBJNAME, ResManager.loadKDString("方案设置", "ValidateProcessByBpmnModelCmd_2", "bos-wf-engine"));
            tMap.put(ValidatorConstants.KEY_OBJTYPE, "");
            tMap.put(ValidatorConstants.KEY_INFO, ResManager.loadKDString("方案适用条件 ", "ValidateProcessByBpmnModelCmd_3", "bos-wf-engine"));
            tMap.put(ValidatorConstants.RULETYPE, condRule.getType());
            tMap.put(ValidatorConstants.KEY_INFOTYPE, ValidatorConstants.INFO_TYPE_E);
            ValidatorUtil.collectValidationDatasFromConditionRules(mainProcess, conditionRules, validationDatas, tMap,
                    null);
        }
        // The registry is expected to return an ExecMainProcessValidator for "process"; the cast
        // throws otherwise.
        ExecMainProcessValidator processValidator =
                (ExecMainProcessValidator) ValidatorRegistCenter.getValidatorByType("process");
        List<ValidationError> processValidatorErrors = processValidator.validate(mainProcess, validationDatas, keyMap);
        if (!processValidatorErrors.isEmpty()) {
            validationErrors.addAll(processValidatorErrors);
        }
        List<FlowElement> flowElementList = bpmnModel.getMainProcess().getFlowElementList();
        // Element types with no registered validator are skipped, so only registered types can
        // contribute errors.
        for (FlowElement flowElement : flowElementList) {
            ExecBaseElementValidator flowElementValidator =
                    (ExecBaseElementValidator) ValidatorRegistCenter.getValidatorByType(flowElement.getType());
            if (flowElementValidator == null) {
                continue;
            }
            List<ValidationError> flowElementValidatorErrors =
                    flowElementValidator.validate(mainProcess, flowElement, validationDatas, keyMap);
            if (!flowElementValidatorErrors.isEmpty()) {
                validationErrors.addAll(flowElementValidatorErrors);
            }
        }
        /**
         * 收集后，统计验证规则校验结果信息
         */
        ValidationDataCollator validationDataCollator = ValidatorUtil.collatValidationDatas(validationDatas);

        // Collation runs only after the process and element validators, which received the same
        // validationDatas list, and the data validator reports on that collated result.
        ExecDataValidator dataValidator =
                (ExecDataValidator) ValidatorRegistCenter.getValidatorByType("data");
        List<ValidationError> dataValidatorErrors = dataValidator.validate(validationDataCollator);
        if (!dataValidatorErrors.isEmpty()) {
            validationErrors.addAll(dataValidatorErrors);
        }

        // Errors appear in order: parse error, process validator, element validators in flow
        // element order, then data validator.
        return validationErrors;
    }

}
