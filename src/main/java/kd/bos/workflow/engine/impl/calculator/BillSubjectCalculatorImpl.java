/*
 * Computes the localized subject text of a bill inside a workflow. The public method first tries
 * the subject models attached to the BPMN model. When a "taskscene" transient variable is set, it
 * looks for a model whose timing equals that scene, then for the entity's configured subject
 * restricted to that scene. Otherwise it picks a model by "reject" or "normal" timing, preferring
 * the first model whose rule is true over the first rule-less one. The chosen custom subject is
 * resolved per supported language from the process instance's multi-language data, with any
 * {{...}} marker replaced by the entity's general bill subject. If the result is empty, the
 * subject defined in the bill's process properties is used instead.
 */
package kd.bos.workflow.engine.impl.calculator;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

public class BillSubjectCalculatorImpl implements BillSubjectCalculator {

    private Log logger = LogFactory.getLog(getClass());

    /**
     * Supplies the entity managers and task helper behind every lookup.
     */
    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    public BillSubjectCalculatorImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    @Override
    public ILocaleString getSubjectByBillSubjectModel(List<BillSubjectModel> billSubjectModels, String businessKey,
        String entityNumber, VariableScope scope) {
        logger.debug(String.format("计算单据 %s[%s] 的单据主题", entityNumber, businessKey));
        BillSubjectModelEntityManager dataManager = processEngineConfiguration.getBillSubjectModelEntityManager();
        // Only a non-blank "taskscene" value is kept; otherwise taskScene stays null and the
        // scene-specific branch below is skipped.
        String taskScene = StringUtils.isNotBlank(scope.getTransientVariable("taskscene")) ? (String)scope.getTransientVariable("taskscene") : null;
        ILocaleString subject = null;
        // A null or empty list skips the model path, leaving subject null so the fallback below
        // runs.
        if (billSubjectModels != null && !billSubjectModels.isEmpty()) {
            logger.debug(String.format("BpmnModel模型上单据主题不为空！--%s", businessKey));
            subject = getSubjectFromBillSubjectModel(billSubjectModels, dataManager, businessKey, entityNumber, scope, taskScene);
        }
        // Also reached when models exist but resolving them produced an empty subject.
        if(WfUtils.isEmpty(subject)){
            logger.debug(String.format("BpmnModel模型上单据主题为空，从单据流程属性解析！--%s", businessKey));
            subject = getSubjectFromBillSubjectEntity(businessKey, entityNumber, dataManager, scope);
        }
        return subject;
    }

    /**
     * Each supported language gets its own value, built by resolving that language's template text
     * from the entity's subject definition. Returns null when no definition exists, so callers can
     * try another source.
     */
    private ILocaleString getSubjectFromBillSubjectEntity(String businessKey, String entityNumber, BillSubjectModelEntityManager dataManager, VariableScope scope) {
        ILocaleString subjectDef = BillSubjectCalculatorUtil.getSubjectDef(dataManager, entityNumber, scope, true);
        if(WfUtils.isNotEmpty(subjectDef)){
            ILocaleString subject = new LocaleString();
            Lang[] langs = WfUtils.getSupportLangs();
            for (Lang lang : langs) {
                String lName = lang.name();
                String value = WfUtils.getEmptyStringValue(subjectDef, lName);
                String subjectValue = BillSubjectCalculatorUtil.getSubjectValue(businessKey, entityNumber, value, scope, lName);
                subject.put(lName, subjectValue);
            }
            return subject;
        }
        return null;
    }

    private ILocaleString getSubjectFromBillSubjectModel(List<BillSubjectModel> billSubjectModels, BillSubjectModelEntityManager dataManager,
            String businessKey, String entityNumber, VariableScope scope, String taskScene) {
        // The scene path tries two sources in order: a model whose timing equals the scene, then
        // the entity definition looked up with the same-scene flag set.
        if(StringUtils.isNotBlank(taskScene)){
            BillSubjectModel matchSubjectModel = matchSubjectModel(billSubjectModels, scope, taskScene);
            if(matchSubjectModel != null){
                return getSubject(dataManager, matchSubjectModel, businessKey, entityNumber, scope);
            }
            try {
                // The flag lives on the scope only for this lookup; the finally block removes it
                // even if the lookup throws, so later calculations on the same scope never see it.
                scope.setTransientVariable("isonlymatchsamescene", Boolean.TRUE);
                ILocaleString subjectFromBillSubjectEntity = getSubjectFromBillSubjectEntity(businessKey, entityNumber, dataManager, scope);
                if(WfUtils.isNotEmpty(subjectFromBillSubjectEntity)){
                    return subjectFromBillSubjectEntity;
                }
            }finally {
                scope.removeTransientVariable("isonlymatchsamescene");
            }
        }
        // Reached when there is no scene, or when neither scene source yields a subject; selection
        // then uses reject/normal timing instead.
        return getSubjectFromBillSubjectModel(billSubjectModels,dataManager,businessKey,entityNumber,scope);
    }

    /**
     * The timing is "reject" for a reject task and "normal" otherwise. A null match is passed on
     * to getSubject, which then falls back to the entity definition.
     */
    private ILocaleString getSubjectFromBillSubjectModel(List<BillSubjectModel> billSubjectModels, BillSubjectModelEntityManager dataManager,
            String businessKey, String entityNumber, VariableScope scope) {
        boolean isRejectTask = isRejectTask(scope);
        String timing = isRejectTask ? "reject" : "normal";
        BillSubjectModel matchSubjectModel = matchSubjectModel(billSubjectModels, scope, timing);
        logger.debug(String.format("从模型上解析单据主题：isReject: %s，timing: %s", isRejectTask, timing));
        return getSubject(dataManager, matchSubjectModel, businessKey, entityNumber, scope);
    }

    /**
     * Scans models in list order and skips those with an empty custom subject or a timing
     * different from taskScene. It remembers the first rule-less model and stops at the first
     * model whose rule evaluates true. Example: for [A(normal, no rule), B(normal, false rule),
     * C(normal, true rule)] and "normal", C is returned; if C's rule were false, A is returned.
     * Returns null when nothing qualifies.
     */
    private BillSubjectModel matchSubjectModel(List<BillSubjectModel> billSubjectModels, VariableScope scope,
        String taskScene) {
        String nodeNumber = getNodeNumber(scope);
        // Builds the key that identifies this node's "taskSubject" condition for the condition
        // evaluator; nodeNumber is null when the scope is neither an execution nor a task.
        String key = ConditionUtil.getConInstKey(nodeNumber, "taskSubject");
        BillSubjectModel subjectWithMatchRule = null;
        BillSubjectModel subjectWithOutRule = null;
        for (BillSubjectModel billSubjectModel : billSubjectModels) {
            logger.debug(String.format("BillSubjectModel: %s %s", billSubjectModel.getCustomSubject(),
                billSubjectModel.getTiming()));
            if (WfUtils.isEmpty(billSubjectModel.getCustomSubject())) {
                continue;
            }
            // taskScene is never null here: callers pass either a non-blank scene or the literal
            // "reject" or "normal".
            if (!taskScene.equals(billSubjectModel.getTiming())) {
                continue;
            }
            if (billSubjectModel.getRule() == null) {
                // Only the first rule-less model is kept; later rule-less models with the same
                // timing are ignored.
                if(subjectWithOutRule == null) {
                    subjectWithOutRule = billSubjectModel;
                }
                continue;
            }
            ConditionType.logOpDesc(billSubjectModel.getRule());
            //判断条件是否符合
            if (ConditionUtil.hasTrueCondition(billSubjectModel.getRule(), scope, key)) {
                subjectWithMatchRule = billSubjectModel;
                break;
            }
            logger.debug("没有找到有条件并且条件为真的任务主题内容！");
        }
        return subjectWithMatchRule != null ? subjectWithMatchRule : subjectWithOutRule;
    }

    /**
     * Only ExecutionEntity and TaskEntity scopes are checked, and any other scope counts as not a
     * reject task. For a task, the activity instance id comes from its execution and the activity
     * id from its definition key.
     */
    private boolean isRejectTask(VariableScope scope) {
        TaskHelper taskHelper = processEngineConfiguration.getTaskHelper();
        boolean isRejectTask = false;
        if (scope instanceof ExecutionEntity) {
            ExecutionEntity execution = (ExecutionEntity)scope;
            isRejectTask = taskHelper.isRejectTask(execution.getProcessInstanceId(), execution.getCurrentActInstId(),
                execution.getCurrentActivityId());
        } else if (scope instanceof TaskEntity) {
            TaskEntity taskEntity = (TaskEntity)scope;
            isRejectTask = taskHelper.isRejectTask(taskEntity.getProcessInstanceId(),
                taskEntity.getExecution().getCurrentActInstId(), taskEntity.getTaskDefinitionKey());
        }
        return isRejectTask;
    }

    /**
     * Returns the execution's activity id or the task's definition key, and null for any other
     * scope type.
     */
    private String getNodeNumber(VariableScope scope) {
        String activityId = null;
        if (scope instanceof ExecutionEntity) {
            activityId = ((ExecutionEntity)scope).getActivityId();
        } else if (scope instanceof TaskEntity) {
            activityId = ((TaskEntity)scope).getTaskDefinitionKey();
        }
        return activityId;
    }

    private ILocaleString getSubject(BillSubjectModelEntityManager dataManager, BillSubjectModel model,
        String businessKey, String entityNumber, VariableScope scope) {
        // A missing model or an empty custom subject sends the calculation to the entity
        // definition instead.
        if (model != null && !WfUtils.isEmpty(model.getCustomSubject())) {
            logger.debug(String.format("已找到满足条件的单据主题，开始解析！--%s %s", businessKey, model.getCustomSubject()));
            return getMultiLangSubject(dataManager, model, businessKey, entityNumber, scope, model.getCustomSubject());
        }
        logger.debug(String.format("模型中未找到满足条件的单据主题，从单据流程属性中解析！--%s", businessKey));
        return getSubjectFromBillSubjectEntity(businessKey, entityNumber, dataManager, scope);
    }

    // 解析单据主题
    private ILocaleString getMultiLangSubject(BillSubjectModelEntityManager dataManager, BillSubjectModel model,
        String businessKey, String entityNumber, VariableScope scope, String customSubject) {
        String activityId = getNodeNumber(scope);
        logger.debug(String.format("解析单据主题，ActivityId: %s", activityId));
        // Without an activity id, no multi-language key can be built, so the custom subject is
        // resolved as one template via getSubjectResult.
        if (WfUtils.isEmpty(activityId)) {
            logger.debug("解析单据主题，ActivityId为空！");
            return getSubjectResult(customSubject, businessKey, entityNumber, dataManager, scope);
        }
        ILocaleString subject = new LocaleString();
        String multiKey = "";
        if(model != null) {
            subject = new LocaleString();
            // For activity "UserTask1" and model id 5, the keys are
            // "UserTask1.subject.[5].customSubject" and, on the next line,
            // "UserTask1.subject.customSubject"; the model-specific key is looked up first.
            multiKey = String.format("%s.subject.[%s].customSubject", activityId, model.getId());
        }
        String oldMultiKey = String.format("%s.subject.customSubject", activityId);

        // 按流程实例取多语言数据
        Long procInstanceId = null;
        // Uses the process instance of the active execution at this activity; without one, it uses
        // the latest historic instance for the business key.
        ExecutionEntity e = processEngineConfiguration.getExecutionEntityManager().findActiveExecutionByBusinessKeyAndActivityId(businessKey, activityId);
        if(e != null){
            procInstanceId = e.getProcessInstanceId();
        }else{
            HistoricProcessInstance entity = this.processEngineConfiguration.getHistoricProcessInstanceEntityManager()
                    .findLatestHistoricProcessInstanceByBusinessKey(businessKey);
            procInstanceId = entity.getId();
        }
        JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(procInstanceId);
        logger.debug(String.format("BusinessKey: %s MultiLangDatas: %s", businessKey, multiLangDatas));
        Lang[] langs = WfUtils.getSupportLangs();
        for (Lang lang : langs) {
            String key = lang.name();
            JSONObject datas = multiLangDatas.getJSONObject(key);
            // Languages with no data are skipped, so they are absent from the returned subject.
            if(WfUtils.isEmptyForMap(datas)){
                continue;
            }
            String subjectDef = (String)datas.get(multiKey);
            // Lookup order: the model-specific key, then the key without a model id, then the
            // model's own custom subject.
            if (WfUtils.isEmpty(subjectDef)) {
                subjectDef = (String)datas.get(oldMultiKey);
            }
            if (WfUtils.isEmpty(subjectDef) && model != null) {
                subjectDef = model.getCustomSubject();
            }
            if (!WfUtils.isEmpty(subjectDef)) {
                // Replaces the {{...}} marker first, then resolves field references through
                // getSubjectValue for this language.
                subjectDef = getCustomSubject(dataManager, subjectDef, entityNumber, key);
                subject.put(key, BillSubjectCalculatorUtil.getSubjectValue(businessKey, entityNumber, subjectDef, scope, key));
                logger.debug(String.format("解析后的单据主题: %s -- %s", key, subject));
            }
        }
        return subject;
    }

    /**
     * Only the first {{...}} marker is searched for, but replace swaps every occurrence of that
     * same marker for the entity's general subject in the given language. Example: "{{x}} -
     * approval" with a general subject of "Purchase order" becomes "Purchase order - approval".
     * Without an entity, a general subject or a non-empty value, the text is returned unchanged.
     */
    private String getCustomSubject(BillSubjectModelEntityManager dataManager, String subjectDef, String entityNumber,
        String lang) {
        // The non-greedy group means "{{a}}{{b}}" captures only "a".
        Pattern pattern = Pattern.compile("\\{\\{(.+?)\\}\\}");
        Matcher matcher = pattern.matcher(subjectDef);
        if (matcher.find()) {
            String subjectId = matcher.group(1);
            BillSubjectModelEntity subjectModel = dataManager.findBillSubjectByEntityNumber(entityNumber);
            if (subjectModel != null) {
                ILocaleString generalSub = subjectModel.getBillSubject();
                if (generalSub != null) {
                    String value = generalSub.get(lang);
                    if (WfUtils.isNotEmpty(value)) {
                        subjectDef = subjectDef.replace("{{" + subjectId + "}}", value);
                    }
                }
            } else {
                logger.debug(String.format("%s 的单据主题为空！", entityNumber));
            }
        }
        return subjectDef;
    }

    /**
     * The result starts as a LocaleString built from the raw template. Each language whose general
     * subject is non-empty is overwritten with the template after marker substitution and
     * getSubjectValue resolution. Without a marker or an entity, the raw template is returned as
     * is.
     */
    private ILocaleString getSubjectResult(String subjectDef, String businessKey, String entityNumber,
        BillSubjectModelEntityManager dataManager, VariableScope scope) {
        ILocaleString ret = new LocaleString(subjectDef);
        if (WfUtils.isNotEmpty(subjectDef)) {
            Pattern pattern = Pattern.compile("\\{\\{(.+?)\\}\\}");
            Matcher matcher = pattern.matcher(subjectDef);
            if (matcher.find()) {
                String subjectId = matcher.group(1);
                BillSubjectModelEntity subjectModel = dataManager.findBillSubjectByEntityNumber(entityNumber);
                if (subjectModel != null) {
                    ILocaleString generalSub = subjectModel.getBillSubject();
                    if (generalSub != null) {
                        Lang[] langs = WfUtils.getSupportLangs();
                        for (Lang lang : langs) {
                            String key = lang.name();
                            String value = WfUtils.getEmptyStringValue(generalSub, key);
                            if (WfUtils.isNotEmpty(value)) {
                                ret.put(key, BillSubjectCalculatorUtil.getSubjectValue(businessKey, entityNumber,
                                    subjectDef.replace("{{" + subjectId + "}}", value), scope, key));
                            }
                        }
                    }
                } else {
                    logger.debug(String.format("%s 的单据主题为空！", entityNumber));
                }
            }
        }
        return ret;
    }
}
