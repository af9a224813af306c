/*
 * Models a BPMN user task as a configuration bean: the business entity it binds to, processing
 * pages, participants, decision options, entry and leave messages, listeners, time limits and
 * display settings, each held in a field with a getter and setter. clone builds a new task and
 * fills it through setValues, which deep-clones most nested models and lists but passes a few
 * objects by reference. copy rewrites old-model-key references inside this task's own rules,
 * participants, subjects, messages and decision options, then hands off to the base class, so it
 * edits this instance rather than producing a fresh one. While doing so it also prunes decision
 * options depending on whether the copy targets a subprocess.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.ISupportExtension;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

public class UserTask extends Task implements IMessageSupport, IEntitySupport,ISupportSkipCondition,ISupportExtension{
    public static final String DECISIONOPTIONS_KEY="decisionOptions";// 决策操作
    // 实体编码
    protected String entityNumber;
    // 实体名称
    protected String entityName;
    // 实体ID
    protected String entityId;
    // 处理页面
    protected String processingPage;
    //移动端处理页面
    protected String processingMobilePage;
    //单据设置
    protected BillSetting billSetting;
    // 参与者
    protected ParticipatantModel participant;
    /**
     * Range setting for participants; setValues stores a clone of the source's value, not the same
     * object.
     */
    protected ParticipantRangeSettingModel participantRangeSetting;
    // 优先级
    protected String priority;
    // 消息标题
    protected List<BillSubjectModel> subject;
    // 是否隐藏
    protected boolean hideTaskInCenter;
    // 决策操作
    protected List<DecisionOption> decisionOptions = new ArrayList<DecisionOption>();
    // 允许待办转发
    private boolean allowSendTodo = Boolean.TRUE;
    // 允许委派转审
    private boolean allowTransfer;
    // 驳回至发起人小流程
    protected boolean backRejectedActivity;
    // 组合任务标签
    protected boolean compositeTasks;
    // 进入方式
    protected String entryMode;
    // 逾期提醒
    protected ExpireModel expireModel;
    // 法定节假日
    protected String businessCalendarName;
    //时限控制
    protected TimeLimitControl timeLimitControl;
    //自动审批
    protected AutoAudit autoAudit;
    //跳过条件
    protected ConditionalRuleEntity skipCondition;
    //任务侦听
    protected List<ActivitiListener> taskListeners = new ArrayList<ActivitiListener>();
    //激活时发送消息
    protected List<MessageSendModel> inMsg;
    //离开时发送消息
    protected List<MessageSendModel> outMsg;
    // 多表单单据头KEY
    private String bizIdentifyKey;
    // 单据结束方式
    protected String endType;
    //被加签的任务是否可以加签
    private boolean allowCoordinate;
    //自动加签设置
    protected AutoCoordinateModel autoCoordinateModel;
    //传阅设置
    protected CirculateModel circulateModel;
    // 流程记录、流程图消息的格式方法
    protected String flowRecordFormatter;
    protected String flowRecordsFormatter;
    //允许选择后继处理人设置
    private AllowNextPersonSettingModel allowNextPersonSettingModel;
    /**
     * Optional actions model; setValues clones it when the source has one.
     */
    private OptionalActions optionalActions;
    //浮层单据摘要
    private String floatLayerBillSummary;
    //流程单据摘要
    private String bizFlowBillSummary;
    //可以获取关键字段清单
    private SensitiveField sensitiveField;
    //扩展属性分组
    private Map<String, ExtendAttributeGroup> extAttrGroup;

    /**
     * Returns the stored map itself, so a caller's changes reach this task; setValues copies the
     * entries into a new HashMap but keeps the same group objects.
     */
    public Map<String, ExtendAttributeGroup> getExtAttrGroup() {
        return extAttrGroup;
    }

    public void setExtAttrGroup(Map<String, ExtendAttributeGroup> extAttrGroup) {
        this.extAttrGroup = extAttrGroup;
    }

    public SensitiveField getSensitiveField() {
        return sensitiveField;
    }

    public void setSensitiveField(SensitiveField sensitiveField) {
        this.sensitiveField = sensitiveField;
    }

    /**
     * Returns the live list, not a copy; copyForDecisionOperations removes entries through it and
     * so edits this task directly. It starts as an empty ArrayList but becomes null if a setter is
     * given null.
     */
    @Override
    public List<DecisionOption> getDecisionOptions() {
        return decisionOptions;
    }

    /**
     * Stores the given list by reference; setOperation does the same.
     */
    public void setDecisionOptions(List<DecisionOption> operation) {
        this.decisionOptions = operation;
    }

    public List<BillSubjectModel> getSubject() {
        return subject;
    }

    public void setSubject(List<BillSubjectModel> subject) {
        this.subject = subject;
    }

    @Override
    public String getBizIdentifyKey() {
        return bizIdentifyKey;
    }

    public void setBizIdentifyKey(String bizIdentifyKey) {
        this.bizIdentifyKey = bizIdentifyKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * Joins each option's number followed by a comma, then drops the last character, e.g. numbers
     * consent and reject build consent,reject, and return consent,reject. Returns null when the
     * option list is null, and stays null unless the joined text passes WfUtils.isNotEmpty.
     */
    public String getOperationStr() {
        String realOperation=null;
        StringBuilder sb=new StringBuilder();
        if(null != decisionOptions) {
            for (DecisionOption od : decisionOptions) {
                sb.append(od.getNumber()).append(",");
            }
            // Guards the trim: substring(0, length - 1) on an empty builder would throw
            // StringIndexOutOfBoundsException.
            if(WfUtils.isNotEmpty(sb.toString())) {
                String sbString=sb.toString();
                realOperation = sbString.substring(0, sbString.length() - 1);
            }
        }
        return realOperation;
    }

    /**
     * Alias of setDecisionOptions; replaces the list by reference.
     */
    public void setOperation(List<DecisionOption> operation) {
        this.decisionOptions = operation;
    }

    public boolean isBackRejectedActivity() {
        return backRejectedActivity;
    }

    public void setBackRejectedActivity(boolean backRejectedActivity) {
        this.backRejectedActivity = backRejectedActivity;
    }

    public boolean isCompositeTasks() {
        return compositeTasks;
    }

    public void setCompositeTasks(boolean compositeTasks) {
        this.compositeTasks = compositeTasks;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public ExpireModel getExpireModel() {
        return expireModel;
    }

    public void setExpireModel(ExpireModel expireModel) {
        this.expireModel = expireModel;
    }

    public String getBusinessCalendarName() {
        return businessCalendarName;
    }

    public void setBusinessCalendarName(String businessCalendarName) {
        this.businessCalendarName = businessCalendarName;
    }

    public List<ActivitiListener> getTaskListeners() {
        return taskListeners;
    }

    public void setTaskListeners(List<ActivitiListener> taskListeners) {
        this.taskListeners = taskListeners;
    }

    public boolean isAllowSendTodo() {
        return allowSendTodo;
    }

    public void setAllowSendTodo(boolean allowSendTodo) {
        this.allowSendTodo = allowSendTodo;
    }

    public boolean isAllowTransfer() {
        return allowTransfer;
    }

    public void setAllowTransfer(boolean allowTransfer) {
        this.allowTransfer = allowTransfer;
    }

    public String getProcessingPage() {
        return processingPage;
    }

    public void setProcessingPage(String processingPage) {
        this.processingPage = processingPage;
    }

    public String getProcessingMobilePage() {
        return processingMobilePage;
    }

    public void setProcessingMobilePage(String processingMobilePage) {
        this.processingMobilePage = processingMobilePage;
    }

    public String getEntryMode() {
        return entryMode;
    }

    public void setEntryMode(String entryMode) {
        this.entryMode = entryMode;
    }

    public OptionalActions getOptionalActions() {
        return optionalActions;
    }

    public void setOptionalActions(OptionalActions optionalActions) {
        this.optionalActions = optionalActions;
    }

    /**
     * Copies every setting from otherElement into this task after the Task-level values from
     * super.setValues. Most nested models are replaced by clones so later edits to one task do not
     * reach the other; expireModel, billSetting and the extAttrGroup entries are shared by
     * reference. For nullable models and for the subject, inMsg and outMsg lists, a null or empty
     * source leaves this task's current value in place, which on a fresh clone means null.
     */
    public void setValues(UserTask otherElement){
        super.setValues(otherElement);
        setProcessingPage(otherElement.getProcessingPage());
        setProcessingMobilePage(otherElement.getProcessingMobilePage());
        // Passed by reference, so both tasks share one ExpireModel.
        setExpireModel(otherElement.getExpireModel());
        setPriority(otherElement.getPriority());
        setBusinessCalendarName(otherElement.getBusinessCalendarName());
        setEntityNumber(otherElement.getEntityNumber());
        setEntityName(otherElement.getEntityName());
        setEntityId(otherElement.getEntityId());
        setHideTaskInCenter(otherElement.isHideTaskInCenter());
        setBackRejectedActivity(otherElement.isBackRejectedActivity());
        setCompositeTasks(otherElement.isCompositeTasks());
        setEntryMode(otherElement.getEntryMode());
        // Clone only when present: calling clone on a null model would throw NullPointerException,
        // and skipping keeps this task's own value.
        if(otherElement.getCirculateModel() != null) {
            setCirculateModel(otherElement.getCirculateModel().clone());
        }
        if(otherElement.getAutoCoordinateModel() != null){
            setAutoCoordinateModel(otherElement.getAutoCoordinateModel().clone());
        }
        // Shared, not cloned: both tasks hold the same BillSetting object.
        setBillSetting(otherElement.getBillSetting());
        setFlowRecordFormatter(otherElement.getFlowRecordFormatter());
        setEndType(otherElement.getEndType());
        // Sets the source's rule object here; the block further down replaces it with a clone, so
        // after setValues the two tasks do not share the skip condition.
        if(otherElement.getSkipCondition() != null){
            setSkipCondition(otherElement.getSkipCondition());
        }
        if(otherElement.getBizIdentifyKey() != null){
            setBizIdentifyKey(otherElement.getBizIdentifyKey());
        }
        if(otherElement.getTimeLimitControl() != null){
            setTimeLimitControl(otherElement.getTimeLimitControl().clone());
        }
        if(otherElement.getAutoAudit() != null){
            setAutoAudit(otherElement.getAutoAudit().clone());
        }
        // Booleans are copied as values, so the source's setting overrides this field's default of
        // true.
        setAllowSendTodo(otherElement.isAllowSendTodo());
        setAllowTransfer(otherElement.isAllowTransfer());
        if (otherElement.getParticipant() != null) {
            setParticipant(otherElement.getParticipant().clone());
        }
        if (otherElement.getParticipantRangeSetting() != null) {
            setParticipantRangeSetting(otherElement.getParticipantRangeSetting().clone());
        }
        if(otherElement.getSkipCondition() != null){
            // Reaches clone through BaseConditionalRuleEntity; a skip condition of any other
            // implementation type would fail with ClassCastException.
            setSkipCondition((ConditionalRuleEntity) ((BaseConditionalRuleEntity) otherElement.getSkipCondition()).clone());
        }

        // Subjects are deep-copied item by item into a list presized to the source; an empty
        // source list is skipped, not copied as an empty list.
        List<BillSubjectModel> billSubjectModel = otherElement.getSubject();
        if (billSubjectModel != null && billSubjectModel.size() > 0) {
            List<BillSubjectModel> subjectModels = new ArrayList<BillSubjectModel>(billSubjectModel.size());
            for (BillSubjectModel subjectModel : billSubjectModel) {
                subjectModels.add(subjectModel.clone());
            }
            setSubject(subjectModels);
        }

        List<MessageSendModel> s=otherElement.getInMsg();
        if (s != null && s.size() > 0) {
            List<MessageSendModel> t = new ArrayList<MessageSendModel>(s.size());
            for (MessageSendModel tmp : s) {
                t.add(tmp.clone());
            }
            setInMsg(t);
        }
        // Reuses s for the leave messages, cloned the same way as the entry messages above.
        s=otherElement.getOutMsg();
        if (s != null && s.size() > 0) {
            List<MessageSendModel> t = new ArrayList<MessageSendModel>(s.size());
            for (MessageSendModel tmp : s) {
                t.add(tmp.clone());
            }
            setOutMsg(t);
        }


        // Unlike the lists above, task listeners are always reset to a new list, so after
        // setValues this field is never null and holds clones of the source's listeners, or none.
        taskListeners = new ArrayList<ActivitiListener>();
        if (otherElement.getTaskListeners() != null && !otherElement.getTaskListeners().isEmpty()) {
            for (ActivitiListener listener : otherElement.getTaskListeners()) {
                taskListeners.add(listener.clone());
            }
        }
        setTaskListeners(taskListeners);
        // Same reset for decision options: a fresh list of clones, so copyForDecisionOperations
        // run on a clone prunes only the clone's options.
        this.decisionOptions = new ArrayList<DecisionOption>();
        if (otherElement.getDecisionOptions() != null && !otherElement.getDecisionOptions().isEmpty()) {
            for (DecisionOption decisionOption : otherElement.getDecisionOptions()) {
                decisionOptions.add(decisionOption.clone());
            }
        }
        setDecisionOptions(decisionOptions);
        setAllowCoordinate(otherElement.isAllowCoordinate());

        // This local shadows the field of the same name; it holds the source task's setting, which
        // is cloned if present.
        AllowNextPersonSettingModel allowNextPersonSettingModel = otherElement.getAllowNextPersonSettingModel();
        if(null != allowNextPersonSettingModel){
            setAllowNextPersonSettingModel(allowNextPersonSettingModel.clone());
        }
        if (otherElement.getOptionalActions() != null) {
            setOptionalActions(otherElement.getOptionalActions().clone());
        }
        setBizFlowBillSummary(otherElement.getBizFlowBillSummary());
        setFloatLayerBillSummary(otherElement.getFloatLayerBillSummary());
        if (otherElement.getSensitiveField() != null) {
            setSensitiveField(otherElement.getSensitiveField().clone());
        }
        // Copies the map into a new HashMap sized to the source; keys and ExtendAttributeGroup
        // values are the same objects, so only the map itself is separate.
        Map<String, ExtendAttributeGroup> extAttrGroupMap = otherElement.getExtAttrGroup();
        if (extAttrGroupMap != null && !extAttrGroupMap.isEmpty()) {
            Map<String, ExtendAttributeGroup> extAttrGroupMapCloneMap = new HashMap<String, ExtendAttributeGroup>(extAttrGroupMap.size());
            Set<Map.Entry<String, ExtendAttributeGroup>> extAttrGroupCloneEntrySet = extAttrGroupMap.entrySet();
            Iterator<Map.Entry<String, ExtendAttributeGroup>> extAttrGroupCloneIt = extAttrGroupCloneEntrySet.iterator();
            while (extAttrGroupCloneIt.hasNext()) {
                Map.Entry<String, ExtendAttributeGroup> extAttrGroupClone = extAttrGroupCloneIt.next();
                extAttrGroupMapCloneMap.put(extAttrGroupClone.getKey(), extAttrGroupClone.getValue());
            }
            setExtAttrGroup(extAttrGroupMapCloneMap);
        }
    }

    public ParticipatantModel getParticipant() {
        return participant;
    }

    public void setParticipant(ParticipatantModel participant) {
        this.participant = participant;
    }

    @Override
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public boolean isHideTaskInCenter() {
        return hideTaskInCenter;
    }

    public void setHideTaskInCenter(boolean hideTaskInCenter) {
        this.hideTaskInCenter = hideTaskInCenter;
    }

    /**
     * Messages for entering and leaving the task; copyForMessage hands both lists to the base
     * helper.
     */
    @Override
    public List<MessageSendModel> getInMsg() {
        return inMsg;
    }

    @Override
    public void setInMsg(List<MessageSendModel> inMsg) {
        this.inMsg = inMsg;
    }

    @Override
    public List<MessageSendModel> getOutMsg() {
        return outMsg;
    }

    @Override
    public void setOutMsg(List<MessageSendModel> outMsg) {
        this.outMsg = outMsg;
    }

    public BillSetting getBillSetting() {
        return billSetting;
    }

    public void setBillSetting(BillSetting billSetting) {
        this.billSetting = billSetting;
    }

    @Override
    public ConditionalRuleEntity getSkipCondition() {
        return skipCondition;
    }

    public void setSkipCondition(ConditionalRuleEntity skipCondition) {
        this.skipCondition = skipCondition;
    }

    public String getFlowRecordFormatter() {
        return flowRecordFormatter;
    }

    public void setFlowRecordFormatter(String flowRecordFormatter) {
        this.flowRecordFormatter = flowRecordFormatter;
    }

    public String getFlowRecordsFormatter() {
        return flowRecordsFormatter;
    }

    public void setFlowRecordsFormatter(String flowRecordsFormatter) {
        this.flowRecordsFormatter = flowRecordsFormatter;
    }

    public TimeLimitControl getTimeLimitControl() {
        return timeLimitControl;
    }

    public void setTimeLimitControl(TimeLimitControl timeLimitControl) {
        this.timeLimitControl = timeLimitControl;
    }

    public AutoAudit getAutoAudit() {
        return autoAudit;
    }

    public void setAutoAudit(AutoAudit autoAudit) {
        this.autoAudit = autoAudit;
    }

    public String getEndType() {
        return endType;
    }

    public void setEndType(String endType) {
        this.endType = endType;
    }

    public ParticipantRangeSettingModel getParticipantRangeSetting() {
        return participantRangeSetting;
    }

    public void setParticipantRangeSetting(ParticipantRangeSettingModel participantRangeSetting) {
        this.participantRangeSetting = participantRangeSetting;
    }

    /**
     * Builds a new task and fills it from this one through setValues, so the clone's depth follows
     * setValues: nested models mostly cloned, a few shared.
     */
    @Override
    public FlowElement clone() {
        UserTask task = new UserTask();
        task.setValues(this);
        return task;
    }

    public boolean isAllowCoordinate() {
        return allowCoordinate;
    }

    public void setAllowCoordinate(boolean allowCoordinate) {
        this.allowCoordinate = allowCoordinate;
    }

    public CirculateModel getCirculateModel() {
        return circulateModel;
    }

    public void setCirculateModel(CirculateModel circulateModel) {
        this.circulateModel = circulateModel;
    }

    public AutoCoordinateModel getAutoCoordinateModel() {
        return autoCoordinateModel;
    }

    public void setAutoCoordinateModel(AutoCoordinateModel autoCoordinateModel) {
        this.autoCoordinateModel = autoCoordinateModel;
    }

    /**
     * Rewrites old-key references in place, in this order: skip condition, auto audit, decision
     * options, subjects, participants, entry and leave messages, circulate participants and
     * next-person setting, then returns super.copy(model). Each step passes model.getModelKeyOld()
     * and model.getModelKey() to a base-class helper or a nested model's own copy.
     */
    @Override
    public BaseElement copy(DuplicateModel model) {
        super.copyForConditionalRuleEntity(getSkipCondition(), model.getModelKeyOld(),model.getModelKey());
        copyForAutoAudit(model);
        copyForDecisionOperations(model);
        copyForSubject(model);
        copyForParticipantModel(model);
        copyForMessage(model);
        copyForCirculate(model);
        copyPersonSetting(model);
        return super.copy(model);
    }

    /**
     * Reads the field directly and acts only when a next-person setting exists; that model's own
     * copy does the work.
     */
    private void copyPersonSetting(DuplicateModel model) {
        if(allowNextPersonSettingModel != null){
            allowNextPersonSettingModel.copy(model);
        }
    }

    /**
     * Prunes and rewrites this task's live decision options, returning at once for a null or empty
     * list. A subprocess copy drops options whose audit type and decision scene are both
     * terminate; any other copy, including a null subprocess flag that Boolean.TRUE.equals treats
     * as false, drops reject-to-parent-process and terminate-main-process options. Each remaining
     * option's reject targets then get their item IDs rewritten.
     */
    private void copyForDecisionOperations(DuplicateModel model) {
        List<DecisionOption> decisionOptions = getDecisionOptions();
        if(null == decisionOptions || 0 == decisionOptions.size()) {
            return;
        }
        Boolean subprocess = model.getSubprocess();
        if (Boolean.TRUE.equals(subprocess)) {
            // 去除终止场景下的终止操作
            decisionOptions.removeIf(option -> "terminate".equals(option.getAuditType())
                    && "terminate".equals(option.getDecisionScene()));
        } else {
            // 去除打回上层流程、终止主流程
            decisionOptions.removeIf(option -> option.isRejectToParentProcessScene()
                    || option.isTerminateMainProcessScene());
        }
        List<SelectNodesModel> rejectOptions = null;
        String oldValue = model.getModelKeyOld();
        String newValue = model.getModelKey();
        String itemIdNew = null;
        for (DecisionOption option : decisionOptions) {
            rejectOptions = option.getRejectOptions();
            // Options without reject targets have nothing to rewrite.
            if(null == rejectOptions || 0 == rejectOptions.size()){
                continue;
            }
            for (SelectNodesModel node : rejectOptions) {
                // A rewritten item ID is applied only when WfUtils.isNotEmpty accepts it;
                // otherwise the node keeps its old ID.
                itemIdNew = super.getCopyValueForReplace(node.getItemId(), oldValue, newValue);
                if(WfUtils.isNotEmpty(itemIdNew)) {
                    node.setItemId(itemIdNew);
                }
            }
        }
    }

    /**
     * Returns early for a null or empty list. For each subject, its rule goes through the base
     * rule helper, and the custom subject text is replaced only when the computed value passes
     * WfUtils.isNotEmpty.
     */
    private void copyForSubject(DuplicateModel model) {
        List<BillSubjectModel> subjects = getSubject();
        if(null == subjects || 0 == subjects.size()){
            return;
        }
        String oldValue = model.getModelKeyOld();
        String newValue = model.getModelKey();
        ConditionalRuleEntity rule = null;
        String customSubject = null;
        for(BillSubjectModel subject : subjects){
            rule = subject.getRule();
            super.copyForConditionalRuleEntity(rule, oldValue, newValue);
            customSubject = super.getCopyValueForReplace(subject.getCustomSubject(), oldValue, newValue);
            if(WfUtils.isNotEmpty(customSubject)) {
                subject.setCustomSubject(customSubject);
            }
        }
    }

    /**
     * Delegates to AutoAudit.copy when an auto-audit setting exists.
     */
    private void copyForAutoAudit(DuplicateModel model) {
        AutoAudit autoAudit = getAutoAudit();
        if(null != autoAudit){
            autoAudit.copy(model);
        }
    }

    /**
     * Both lists are passed as stored, even when null.
     */
    private void copyForMessage(DuplicateModel model) {
        String oldValue = model.getModelKeyOld();
        String newValue = model.getModelKey();
        super.copyForMessage(getInMsg(), oldValue, newValue);
        super.copyForMessage(getOutMsg(), oldValue, newValue);
    }

    /**
     * Rewrites the entries held in the participant model; nothing happens when no participant
     * model is set.
     */
    private void copyForParticipantModel(DuplicateModel model) {
        ParticipatantModel participantModel = getParticipant();
        if(null != participantModel){
            List<ParticipantModelEntityImpl> participants = participantModel.getParticipant();
            copyForParticipants(participants, model);
        }
    }
    /**
     * Circulation participants go through the same rewrite as task participants; a missing
     * circulate model or circulate leaves nothing to do.
     */
    private void copyForCirculate(DuplicateModel model) {
        CirculateModel circulateModel = getCirculateModel();
        if(null != circulateModel){
            Circulate circulate = circulateModel.getCirculate();
            if(null != circulate){
                copyForParticipants(circulate.getParticipant(), model);
            }
        }
    }

    /**
     * Shared by copyForParticipantModel and copyForCirculate, and returns at once unless
     * WfUtils.isNotEmptyForCollection accepts the list. For each entity, the condition expression,
     * reference person and value are each replaced only when the computed value passes
     * WfUtils.isNotEmpty, and its condition rule goes through the base rule helper.
     */
    private void copyForParticipants(List<ParticipantModelEntityImpl> participants, DuplicateModel model) {
        if(!WfUtils.isNotEmptyForCollection(participants)){
            return;
        }
        String oldValue = model.getModelKeyOld();
        String newValue = model.getModelKey();
        String conditionExpression = null;
        String referencePerson = null;
        String value = null;
        for (ParticipantModelEntityImpl entity : participants) {
            conditionExpression = getCopyValueForReplace(entity.getConditionExpression(), oldValue, newValue);
            if(WfUtils.isNotEmpty(conditionExpression)) {
                entity.setConditionExpression(conditionExpression);
            }
            super.copyForConditionalRuleEntity(entity.getCondrule(), oldValue, newValue);
            referencePerson = getCopyValueForReplace(entity.getReferencePerson(), oldValue, newValue);
            if(WfUtils.isNotEmpty(referencePerson)) {
                entity.setReferencePerson(referencePerson);
            }
            value = getCopyValueForReplace(entity.getValue(), oldValue, newValue);
            if(WfUtils.isNotEmpty(value)) {
                entity.setValue(value);
            }
        }
    }

    public AllowNextPersonSettingModel getAllowNextPersonSettingModel() {
        return allowNextPersonSettingModel;
    }

    public void setAllowNextPersonSettingModel(AllowNextPersonSettingModel allowNextPersonSettingModel) {
        this.allowNextPersonSettingModel = allowNextPersonSettingModel;
    }

    public String getBizFlowBillSummary() {
        return bizFlowBillSummary;
    }

    public void setBizFlowBillSummary(String bizFlowBillSummary) {
        this.bizFlowBillSummary = bizFlowBillSummary;
    }

    public String getFloatLayerBillSummary() {
        return floatLayerBillSummary;
    }

    public void setFloatLayerBillSummary(String floatLayerBillSummary) {
        this.floatLayerBillSummary = floatLayerBillSummary;
    }
}
