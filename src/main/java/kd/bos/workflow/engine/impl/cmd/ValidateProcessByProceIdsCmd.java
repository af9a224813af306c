/*
 * Validates every dynamic configuration scheme of each given process definition and returns all
 * errors in one list. For each process id it loads the schemes and builds each scheme's BPMN
 * model. Each model then runs the same chain as single-model validation: fork/join parse check,
 * condition-rule ValidationData collection, the "process" validator and one validator per element
 * type. The validationDatas list is shared across all processes and schemes, so the "data"
 * validator runs only once, after the loops, over data collated from all of them. No "propsCache"
 * attribute is set on the context here.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnModelCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetDynamicConfigSchemesByProcDefId;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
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

public class ValidateProcessByProceIdsCmd implements Command<List<ValidationError>> {
    private List<Long> processIds = new ArrayList<>();

    public ValidateProcessByProceIdsCmd(List<Long> processIds) {
        this.processIds = processIds;
    }

    @Override
    public List<ValidationError> execute(CommandContext commandContext) {
        //这里全局只收集这一个集合，确保所有错误消息都在一个集合中，避免最后多次循环
        List<ValidationError> validationErrors = new ArrayList<>();
        // Never reset between schemes: ValidationData from every scheme of every process
        // accumulates here and is collated once at the end.
        List<ValidationData> validationDatas = new ArrayList<>();

        // With an empty id list the loops do nothing and only the data validator runs, on an empty
        // collation.
        for (Long processId : processIds) {
            List<DynamicConfigSchemeEntity> dynamicConfigSchemeEntitys =
                new GetDynamicConfigSchemesByProcDefId(processId, false).execute(commandContext);
            // A process with no schemes contributes neither errors nor ValidationData.
            if (CollectionUtils.isNotEmpty(dynamicConfigSchemeEntitys)) {
                for (DynamicConfigSchemeEntity dynamicConfigSchemeEntity : dynamicConfigSchemeEntitys) {
                    DynamicObject dynamicObject = dynamicConfigSchemeEntity.getDynamicObject();
                    // The scheme's "id" field selects which configured BPMN model is built and
                    // validated.
                    Long schemeId = dynamicObject.getLong("id");
                    BpmnModel bpmnModel = new GetConfigSchemeBpmnModelCmd(schemeId).execute(commandContext);
                    kd.bos.workflow.bpmn.model.Process mainProcess = bpmnModel.getMainProcess();
                    //校验器对象属性
                    HashMap<String, Object> keyMap = new HashMap<String, Object>();
                    // A fresh keyMap per scheme; KEY_SECONDTITLE carries the scheme's localized
                    // name so errors show which scheme they came from, and unlike single-model
                    // validation no KEY_PROCESSTYPE is set.
                    keyMap.put(ValidatorConstants.KEY_TITLE, mainProcess.getName());
                    keyMap.put(ValidatorConstants.KEY_SECONDTITLE, dynamicObject.getLocaleString("name").getLocaleValue());
                    keyMap.put(ValidatorConstants.KEY_DEFAULTDESCRIPTION, mainProcess.getNumber());
                    keyMap.put("entityNumber", mainProcess.getEntraBill());
                    keyMap.put(ValidatorConstants.BPMNMODEL, bpmnModel);

                    try {
                        // Results are discarded; a failure in either call is recorded as one error
                        // for this scheme and the remaining checks for the scheme still run.
                        mainProcess.getForkJoinModels();
                        mainProcess.getNodeAffectJoinNodeComeFlow();
                    }catch (Exception e){
                        String info = ResManager.loadKDString("流程分支汇聚模型解析错误，请修改分支汇聚相关节点连线。", "ValidateProcessByProceIdsCmd_2", "bos-wf-engine");
                        // Copied so the error-specific keys stay out of the keyMap that later
                        // validators receive.
                        HashMap<String, Object> tMap = new HashMap<>();
                        tMap.putAll(keyMap);
                        tMap.put(ValidatorConstants.KEY_INFO, info);
                        tMap.put(ValidatorConstants.KEY_INFOTYPE, ValidatorConstants.INFO_TYPE_E);
                        validationErrors.add(ValidatorUtil.getValidationError(tMap));
                    }

                    // Added only after the parse check, so a parse-error entry lacks this entry
                    // and the bill metadata.
                    keyMap.put(ValidatorConstants.KEY_PROCMACRO, ExpressionPropUtils.getProcMacroProp(mainProcess, ConditionalRuleType.skip.toString(), null));

                    // The number from entraBill is mapped to a metadata id, and that id is read in
                    // the Entity category.
                    keyMap.put(ValidatorConstants.KEY_BILLENTITYMETA, (EntityMetadata) MetadataDao
                            .readMeta(MetadataDao.getIdByNumber(mainProcess.getEntraBill(), MetaCategory.Entity), MetaCategory.Entity));

                    //流程条件规则
                    ConditionalRuleEntity condRule =
                        commandContext.getConditionRuleEntityManager().findById(dynamicConfigSchemeEntity.getConditionId());

                    // The rule is looked up by the scheme's condition id; when none is found, no
                    // condition ValidationData is collected for this scheme.
                    if (null != condRule) {
                        List<ConditionalEntity> conditionRules = condRule.getEntryentity();
                        HashMap<String, Object> tMap = new HashMap<>();
                        tMap.putAll(keyMap);
                        tMap.put(ValidatorConstants.KEY_OBJNAME, ResManager.loadKDString("方案设置", "ValidateProcessByProceIdsCmd_3", "bos-wf-engine"));
                        tMap.put(ValidatorConstants.KEY_OBJTYPE, "");
                        tMap.put(ValidatorConstants.KEY_INFO, ResManager.loadKDString("方案适用条件 ", "ValidateProcessByProceIdsCmd_4", "bos-wf-engine"));
                        tMap.put(ValidatorConstants.RULETYPE, condRule.getType());
                        tMap.put(ValidatorConstants.KEY_INFOTYPE, ValidatorConstants.INFO_TYPE_E);
                        ValidatorUtil.collectValidationDatasFromConditionRules(mainProcess, conditionRules, validationDatas,
                                tMap, null);
                    }

                    ExecMainProcessValidator processValidator =
                            (ExecMainProcessValidator) ValidatorRegistCenter.getValidatorByType("process");
                    // The validator receives the shared validationDatas list, which already holds
                    // entries from earlier schemes and processes.
                    List<ValidationError> processValidatorErrors =
                            processValidator.validate(mainProcess, validationDatas, keyMap);
                    if (CollectionUtils.isNotEmpty(processValidatorErrors)) {
                        validationErrors.addAll(processValidatorErrors);
                    }
                    List<FlowElement> flowElementList = bpmnModel.getMainProcess().getFlowElementList();
                    for (FlowElement flowElement : flowElementList) {
                        ExecBaseElementValidator flowElementValidator =
                                (ExecBaseElementValidator) ValidatorRegistCenter.getValidatorByType(flowElement.getType());
                        // Element types without a registered validator are skipped.
                        if (flowElementValidator == null) {
                            continue;
                        }
                        List<ValidationError> flowElementValidatorErrors =
                                flowElementValidator.validate(mainProcess, flowElement, validationDatas, keyMap);
                        if (CollectionUtils.isNotEmpty(flowElementValidatorErrors)) {
                            validationErrors.addAll(flowElementValidatorErrors);
                        }
                    }
                }

            }
        }
        /**
         * 收集后，统计验证规则校验结果信息
         */
        ValidationDataCollator validationDataCollator = ValidatorUtil.collatValidationDatas(validationDatas);

        // Runs once after every process and scheme, over the collation of all accumulated
        // ValidationData.
        ExecDataValidator dataValidator =
                (ExecDataValidator) ValidatorRegistCenter.getValidatorByType("data");
        List<ValidationError> dataValidatorErrors = dataValidator.validate(validationDataCollator);
        if (CollectionUtils.isNotEmpty(dataValidatorErrors)) {
            validationErrors.addAll(dataValidatorErrors);
        }

        // Errors are grouped per scheme in iteration order, with the data validator's errors last.
        return validationErrors;
    }
}
