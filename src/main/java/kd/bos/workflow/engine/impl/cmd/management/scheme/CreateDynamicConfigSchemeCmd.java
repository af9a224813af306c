/*
 * Creates and inserts a dynamic configuration scheme for a process definition and returns the new
 * entity. With the default flag it rewrites the definition's resource JSON, rebuilding it from the
 * BPMN model with dynamic-reject rules stripped when in compatible mode, and reuses that resource
 * as the scheme's JSON. Without the flag it loads the definition's existing default scheme,
 * creates two empty JSON resources named from the scheme number, saves the start condition and
 * copies person participant values from the default scheme. Both paths then insert the entity and
 * run shared post-processing over the JSON content they selected.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.converter.constants.ModelDataJsonConstants;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.basedata.BaseDataHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.RemoveProcessDefinitionCacheByIdCmd;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicSchemeUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionalRuleHelper;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;

public class CreateDynamicConfigSchemeCmd implements Command<DynamicConfigSchemeEntity>, Serializable {

    /**
     * Only filterBpmnModel writes to this logger, recording exceptions that it then swallows.
     */
    protected static Log logger = LogFactory.getLog(CreateDynamicConfigSchemeCmd.class);

    private static final long serialVersionUID = 1L;

    /**
     * The first placeholder takes a definition key or scheme number and the second a JSON kind
     * constant, so key "p1" yields "p1_scheme." followed by that constant.
     */
    private static final String SCHEMECHAR = "%s_scheme" + "." + "%s";

    /**
     * Target process definition; both branches of execute read it, and the scheme row stores it.
     */
    private Long procDefId;

    /**
     * Set only by the five-argument constructor; the non-default path uses it as the scheme number
     * and in both resource names.
     */
    private String number;

    /**
     * Condition rule JSON; saveCondition parses and inserts it, and execute records its base-data
     * references when it is not empty.
     */
    private String condition;

    private ILocaleString name;

    private ILocaleString description;

    /**
     * Selects the branch in execute and is stored as the scheme's acquiescence flag.
     */
    private boolean defaultScheme;

    /**
     * Has effect only together with defaultScheme: it regenerates the definition resource from the
     * model and repoints existing instances.
     */
    private boolean compatible;

    /**
     * Builds a non-default scheme; defaultScheme and compatible stay false.
     */
    public CreateDynamicConfigSchemeCmd(Long procDefId, String number, String condition, ILocaleString name,
            ILocaleString description) {
        super();
        this.procDefId = procDefId;
        this.number = number;
        this.condition = condition;
        this.name = name;
        this.description = description;
    }

    /**
     * Builds a scheme without scheme-level number, condition, name or description; compatible
     * stays false.
     */
    public CreateDynamicConfigSchemeCmd(Long procDefId, boolean isDefault) {
        super();
        this.procDefId = procDefId;
        this.defaultScheme = isDefault;
    }

    /**
     * Same as the two-argument form, but compatible true makes execute rebuild the definition JSON
     * from the model.
     */
    public CreateDynamicConfigSchemeCmd(Long procDefId, boolean isDefault, boolean compatible) {
        super();
        this.procDefId = procDefId;
        this.defaultScheme = isDefault;
        this.compatible = compatible;
    }

    /**
     * content ends up as the definition resource JSON on the default path, or the default scheme's
     * JSON resource data otherwise; createProcessInfo, disposeDynamicPartial and recordBaseDataRef
     * all read it. defaultSchemeId stays 0 on the default path and is only read on the other.
     */
    @Override
    public DynamicConfigSchemeEntity execute(CommandContext commandContext) {
        DynamicConfigSchemeEntity entity = commandContext.getDynamicConfigSchemeEntityManager().create();
        ResourceEntity schemeResource = null;
        String resourceName = null;
        String content = null;
        Long defaultSchemeId = 0L;

        if (this.defaultScheme) {
            // 找到流程定义
            ProcessDefinitionEntity procDef =
                commandContext.getProcessDefinitionEntityManager().findById(this.procDefId);
            // 设置系统默认配置方案的number
            String defSchemeNumber = DynamicSchemeUtil.getDefaultSchemeNumber(procDef.getKey(), procDef.getVersion());

            // The definition resource is written back on both paths, because fixArrayElementId
            // runs whether or not the content was regenerated.
            ResourceEntity resource = commandContext.getResourceEntityManager().findById(procDef.getResourceId());
            // 兼容模式下重新获取流程定义的bpmn模型，转换后写入资源中
            if (compatible) {
                // In compatible mode the stored JSON is discarded and replaced by a fresh
                // serialization of the filtered model.
                BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(this.procDefId, null);
                // 对驳回规则做过滤处理
                filterBpmnModel(bpmnModel);
                content = new BpmnJsonConverter().convertToJson(bpmnModel).toString();
            } else {
                content = resource.getData();
            }
            // The default scheme keeps no copy of its own: it points at this resource, so the
            // normalized content saved here is what the default scheme and later non-default
            // schemes read.
            content = BpmnDiffUtil.fixArrayElementId(content);
            resource.setData(content);
            commandContext.getResourceEntityManager().update(resource);

            if (compatible) {
                // Only in compatible mode, where the resource was regenerated, is the definition
                // re-saved and the cache command for its id run.
                commandContext.getProcessDefinitionEntityManager().update(procDef);
                new RemoveProcessDefinitionCacheByIdCmd(this.procDefId).execute(commandContext);
            }

            // 资源名称按规则存储
            resourceName = String.format(SCHEMECHAR, procDef.getKey(), ModelDataJsonConstants.MODEL_DIFF_JSON);

            // The default scheme gets one new, empty diff resource; its JSON resource id is the
            // definition's own resource, set just below.
            ResourceEntity patchResource = createJsonResource(commandContext, resourceName);
            entity.setJsonPatchId(patchResource.getId());
            // 系统默认配置方案resourceId存储流程定义的资源Id
            entity.setJsonResourceId(procDef.getResourceId());

            // 公共信息集合
            setDefaultSchemeInfo(entity, defSchemeNumber);

        } else {

            // A default scheme must already exist for the definition; an empty result makes get(0)
            // throw.
            QFilter[] filters = new QFilter[2];
            filters[0] = new QFilter("processdefinitionid", "=", this.procDefId);
            filters[1] = new QFilter("isdefault", "=", Boolean.TRUE);
            List<DynamicConfigSchemeEntity> schemes = new GetConfigSchemeByFiltersCmd(filters).execute(commandContext);
            DynamicConfigSchemeEntity defScheme = schemes.get(0);
            defaultSchemeId = defScheme.getId();
            // 资源名称按规则存储
            resourceName = String.format(SCHEMECHAR, this.number, ModelDataJsonConstants.MODEL_PATCH_JSON);
            schemeResource = createJsonResource(commandContext, resourceName);
            entity.setJsonResourceId(schemeResource.getId());
            resourceName = String.format(SCHEMECHAR, this.number, ModelDataJsonConstants.MODEL_DIFF_JSON);
            ResourceEntity patchResource = createJsonResource(commandContext, resourceName);
            entity.setJsonPatchId(patchResource.getId());
            // 公共信息集合
            setSchemeInfo(commandContext, entity, defScheme.getId());
            // 新建方案默认是禁用
            entity.setState("disable");
            // The new scheme starts from the default scheme's JSON, which is the definition's
            // resource, so it inherits the definition model.
            ResourceEntity resource = commandContext.getResourceEntityManager().findById(defScheme.getJsonResourceId());
            content = resource.getData();
        }
        Date date = WfUtils.now();
        // The source key is copied from the number, which setDefaultSchemeInfo or setSchemeInfo
        // has already set.
        entity.setSourceKey(entity.getNumber());
        // DeleteDynamicConfigSchemeCmd reads this flag and refuses to delete a scheme that has it
        // set.
        entity.setAcquiescence(this.defaultScheme);
        entity.setProcDefId(this.procDefId);
        entity.setCreateDate(date);
        entity.setCreatorId(Long.valueOf(RequestContext.get().getUserId()));
        // Insert must precede the steps below, since they read entity.getId() and getSchemeId().
        commandContext.getDynamicConfigSchemeEntityManager().insert(entity);

        // Only a compatible default scheme repoints the definition's existing process instances to
        // the new scheme id.
        if (this.defaultScheme && compatible) {
            // 兼容模式下，修改流程实例的方案id
            new UpdateProcessInstanceSchemeId(this.procDefId, entity.getId()).execute(commandContext);
        }
        // 生成配置流程方案流程Info数据
        if (!defaultScheme)
            BatchSettingUtil.createProcessInfo(commandContext, entity, content);

        // 处理方案的动态部分
        BpmnModelUtil.disposeDynamicPartial(content, entity);

        // 如果不是系统默认方案，则需要根据系统默认方案的审批表达式修改参与者审批表达式。
        if (!defaultScheme) {
            // The queued update matches rows by the new scheme id, so it comes after the scheme is
            // inserted and its dynamic parts are processed.
            updateParticipantModelForDefaultScheme(commandContext, defaultSchemeId, entity.getId());
        }

        // 保存基础资料引用
        BpmnModelUtil.recordBaseDataRef(content, entity.getProcDefId(), entity.getSchemeId());

        // 保存起始节点条件基础资料引用使用情况
        if (WfUtils.isNotEmpty(this.condition)) {
            // Only a non-empty condition is parsed again here, so base-data references from the
            // start condition are linked to this definition and scheme.
            BaseDataHelper.recordBaseDataRefForStartUpCond(
                ConditionalRuleConvertUtil.jsonToConditionalRuleModel(this.condition), this.procDefId,
                entity.getSchemeId());
        }

        return entity;
    }

    /**
     * Reads the default scheme's person-type participant models and adds one batch statement to
     * the session. For each model, the statement copies its value onto the row of the new scheme
     * that has the same JSON part id and task activity id. With no such models nothing is queued.
     */
    private void updateParticipantModelForDefaultScheme(CommandContext commandContext, Long defaultSchemeId,
        Long newSchemedId) {
        // 如果不是系统默认方案，则需要根据系统默认方案的审批表达式修改参与者审批表达式。
        // 此处仅需要修改人员审批表达式
        QFilter filter1 = new QFilter("type", "=", "person");
        QFilter filter2 = new QFilter("schemeId", "=", defaultSchemeId);
        List<ParticipantModelEntity> defaultParticipantModels = commandContext.getParticipantModelEntityManager()
            .findByQueryFilters(new QFilter[] {filter1, filter2});
        if (CollectionUtil.isEmpty(defaultParticipantModels)) {
            return;
        }
        List<Object[]> batchParams = new ArrayList<>(defaultParticipantModels.size());
        for (ParticipantModelEntity participantModelEntity : defaultParticipantModels) {
            // Parameter order follows the placeholders: value, new scheme id, JSON part id, task
            // activity id.
            batchParams.add(new Object[] {participantModelEntity.getValue(), newSchemedId,
                participantModelEntity.getModelJsonPartId(), participantModelEntity.getTaskActivityId()});
        }
        String batchSql = "update t_wf_participantmodel set fvalue = ? where fschemeId = ? and fmodjsonpartid = ? and ftaskactivityId = ?";
        BatchSQLInfo info = new BatchSQLInfo(batchSql, batchParams, 500);
        commandContext.getDbSqlSession().addBatchSQLInfo(info);

    }

    /**
     * For every audit task and call activity flagged for dynamic reject, removes that attribute
     * and rewrites the condition of each outgoing flow. Any exception is logged and swallowed, so
     * conversion continues with a model that may be only partly filtered.
     */
    private void filterBpmnModel(BpmnModel bpmnModel) {
        try {
            List<AuditTask> auditTasks = bpmnModel.getMainProcess().findFlowElementsOfType(AuditTask.class);
            if (auditTasks != null) {
                for (AuditTask elem : auditTasks) {
                    if (!elem.isDynamicReject()) {
                        continue;
                    }
                    // 去掉动态驳回属性
                    elem.removeAttribute("dynamicReject");
                    List<SequenceFlow> flows = elem.getOutgoingFlows();
                    for (SequenceFlow flow : flows) {
                        setConditionRuleAndExpression(flow);
                    }
                }
            }
            // 调用活动节点
            List<CallActivity> callActivities = bpmnModel.getMainProcess().findFlowElementsOfType(CallActivity.class);
            if (callActivities != null) {
                for (CallActivity callActivity : callActivities) {
                    if (!callActivity.isDynamicReject()) {
                        continue;
                    }
                    // 去掉动态驳回属性
                    callActivity.removeAttribute("dynamicReject");
                    List<SequenceFlow> flows = callActivity.getOutgoingFlows();
                    for (SequenceFlow flow : flows) {
                        setConditionRuleAndExpression(flow);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 重置flow的conditionalRule及conditionExpression
     */
    private void setConditionRuleAndExpression(SequenceFlow flow) {
        ConditionalRuleEntity conditionalRule = flow.getConditionalRule();
        if (conditionalRule != null) {
            List<ConditionalEntity> conditionalEntrys = conditionalRule.getEntryentity();
            if (conditionalEntrys != null && !conditionalEntrys.isEmpty()) {
                // 只有一个条件时，条件规则和表达式都置空
                if (conditionalEntrys.size() == 1) {
                    // With a single entry both the rule and the expression are cleared, whatever
                    // that entry's parameter is.
                    flow.setConditionalRule(null);
                    flow.setConditionExpression(null);
                } else {
                    // addEntitys is filled by getConditionalRuleItems and becomes the rule's new
                    // entry list. For entries [auditNumber, amount], only amount survives and the
                    // expression is rebuilt from it alone.
                    List<ConditionalEntity> addEntitys = new ArrayList<>();
                    List<Map<String, Object>> items = getConditionalRuleItems(flow, addEntitys);
                    flow.getConditionalRule().setEntryentity(addEntitys);
                    String expression = ConditionalRuleHelper.getConditionExpression(ConditionalRuleHelper.getConditionItems(items));
                    flow.setConditionExpression(expression);
                }
            }
        }
    }

    /**
     * 去除分支节点条件信息中的auditNumber
     */
    private List<Map<String, Object>> getConditionalRuleItems(SequenceFlow flow, List<ConditionalEntity> addEntitys) {
        Iterator<ConditionalEntity> iter = flow.getConditionalRule().getEntryentity().iterator();
        List<Map<String, Object>> items = new ArrayList<>();
        while (iter.hasNext()) {
            ConditionalEntity entity = iter.next();
            if (!"auditNumber".equalsIgnoreCase(entity.getParamnumber())) {
                addEntitys.add(entity);
                Map<String, Object> map = new HashMap<>(7);
                map.put("value", entity.getValue());
                map.put("leftbracket", entity.getLeftbracket());
                map.put("operation", entity.getOperation());
                map.put("rightbracket", entity.getRightbracket());
                map.put("logic", entity.getLogic());
                map.put("valuetype", entity.getValuetype());
                map.put("paramnumber", entity.getParamnumber());
                items.add(map);
            }
        }
        return items;
    }

    /**
     * Inserts a resource with only its name set, so the returned entity's id can be stored on the
     * scheme; its data is left unset.
     */
    private ResourceEntity createJsonResource(CommandContext commandContext, String resourceName) {
        ResourceEntity schemeResource = commandContext.getResourceEntityManager().create();
        schemeResource.setName(resourceName);
        commandContext.getResourceEntityManager().insert(schemeResource);
        return schemeResource;
    }

    /**
     * The default scheme is enabled immediately and gets fixed localized name and description
     * texts, with the number passed in by execute.
     */
    private void setDefaultSchemeInfo(DynamicConfigSchemeEntity entity, String number) {
        entity.setState("enable");
        ILocaleString name = WfUtils.getPromptWordLocaleString("默认方案", "CreateDynamicConfigSchemeCmd_0", "bos-wf-engine");
        entity.setName(name);
        entity.setNumber(number);
        ILocaleString desc =
            WfUtils.getPromptWordLocaleString("默认方案，系统自带", "CreateDynamicConfigSchemeCmd_1", "bos-wf-engine");
        entity.setDescription(desc);
    }

    /**
     * The condition is inserted first so its id, display text and expression can be copied; the
     * parent id links the scheme to the definition's default scheme.
     */
    private void setSchemeInfo(CommandContext commandContext, DynamicConfigSchemeEntity entity, Long parentSchemeId) {
        entity.setName(this.name);
        entity.setNumber(this.number);
        entity.setDescription(this.description);
        ConditionalRuleEntity condition = saveCondition(commandContext);
        entity.setConditionId(condition.getId());
        entity.setConditionText(condition.getShowtext());
        entity.setConditionExpression(condition.getExpression());
        entity.setParentSchemeId(parentSchemeId);
    }

    private ConditionalRuleEntity saveCondition(CommandContext commandContext) {
        ConditionalRuleEntity entity = ConditionalRuleConvertUtil.jsonToConditionalRuleModel(this.condition);
        commandContext.getConditionRuleEntityManager().insert(entity);
        return entity;
    }

    /**
     * These accessors read and replace the constructor values; changes only matter if made before
     * execute runs.
     */
    public Long getProcDefId() {
        return procDefId;
    }

    public void setProcDefId(Long procDefId) {
        this.procDefId = procDefId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public ILocaleString getDescription() {
        return description;
    }

    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    public boolean isDefault() {
        return this.defaultScheme;
    }

    public void setDefault(boolean isDefault) {
        this.defaultScheme = isDefault;
    }
}
