/*
 * Maps the property path of a workflow node to the Semanticizer that renders its value for
 * display. createSemanticizer first checks the extended-attribute prefix and then matches the
 * exact path against the constants below. It builds a new instance on each call and passes the
 * path in, so an implementation that serves several paths can tell them apart. Message-channel
 * paths also receive a map from service key to service name, read from the current engine
 * configuration. A null or unmatched path gives null, so callers must check the result.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.msg.MessageServiceConfig;

/**
 * 不同路径用不同转化器的工厂
 */
public class SemanticizerFactory {
    /**
     * 参与者
     */
    public static final String PARTICIPANT_PARTICIPANT = "properties.participant.participant";
    /**
     * This path and the next two share ParticipantSemanticizer with the path above.
     */
    public static final String PARTICIPANT_RADIOGROUP_PARTICIPANT= "properties.participant.radiogroup_participant";
    public static final String PARTICIPANTRANGESETTING_PARTICIPANTALLOW = "properties.participantRangeSetting.participantAllow";
    public static final String PARTICIPANTRANGESETTING_PARTICIPANTBLACKLIST = "properties.participantRangeSetting.participantBlackList";

    //审批通过条件
    public static final String DECISIONOPTIONS = "properties.decisionOptions";
    //事件监听器
    public static final String EXECUTIONLISTENERS = "properties.executionListeners";
    /**
     * Task listeners are rendered by the same ExecutionListenerSemanticizer as execution
     * listeners.
     */
    public static final String TASKLISTENERS = "properties.taskListeners";

    //单据异常处理
    public static final String BILLEXCEPTIONOP = "properties.billExceptionOp";

    //消息通道
    public static final String OUT_MSG = "properties.outMsg";
    /**
     * Both message directions go to OutMsgSemanticizer, together with the channel-name map.
     */
    public static final String IN_MSG = "properties.inMsg";
    /**
     * 审批模型
     */
    public static final String AUDITPOINTMODEL_AUDITPOINTS = "properties.auditPointModel.auditPoints";
    /**
     * 按钮模型
     */
    public static final String BTNMODEL_EXTENDBTNS = "properties.btnModel.extendBtns";

    /**
     * 审批意见模型
     */
    public static final String AUDITCOMMENTMODEL_AUDITCOMMENTS = "properties.auditCommentModel.auditComments";

    /**
     * 任务名
     */
    public static final String SUBJECT = "properties.subject";
    /**
     * 超期时间控制
     */
    public static final String EXPIREMODEL_TIMECONTROLS = "properties.expireModel.timeControls";
    /**
     * 变量
     */
    public static final String VARIABLEGROUP_VARIABLES = "properties.variableGroup.variables";
    /**
     * 会签设置
     */
    public static final String DOUNTERSIGN_BUSINESSMODEL = "properties.dountersign.businessModel";
    /**
     * Each countersign path has its own semanticizer: BusinessModelSemanticizer,
     * SignTypeSemanticizer and CustomClassNameSemanticizer.
     */
    public static final String DOUNTERSIGN_SIGNTYPE = "properties.dountersign.signType";
    public static final String DOUNTERSIGN_CUSTOMCLASSNAMEMODEL= "properties.dountersign.customClassName";
    /**
     * 页面配置
     */
    public static final String BILLSETTING_PAGEATTRCONFIG = "properties.billSetting.pageAttrConfig";
    /**
     * The desktop and mobile page attribute configs share PageAttrConfigSemanticizer.
     */
    public static final String BILLSETTING_MOBILEPAGEATTRCONFIG = "properties.billSetting.mobilePageAttrConfig";

    /**
     * 流程上下文、节点流水文案
     */
    public static final String FLOWRECORDFORMATTER = "properties.flowRecordFormatter";
    //条件规则
    public static final String CONDITIONALRULE = "properties.conditionalRule";
    /**
     * 节点流水配置（流程跟踪）
     */
    public static final String OUTSET = "properties.outSet";


    /**
     * 并行子任务
     */
    public static final String REPEATER_MODEL = "properties.repeaterModel";
    /**
     * 抄送
     */
    public static final String CIRCULATEMODEL_CIRCULATE = "properties.circulateModel.circulate";
    /**
     * 自动协同到用户
     */
    public static final String AUTOCOORDINATEMODEL_AUTOCOORDINATE = "properties.autoCoordinateModel.autoCoordinate";
    /**
     * 超期时间设置及策略配置
     */
    public static final String EXPIREMODEL_EXPIRETIME = "properties.expireModel.expireTime";
    /**
     * The expire time unit shares TimeUnitSemanticizer with the timer unit. Expire time itself
     * goes to FlowRecordFormatterSemanticizer and expire type to ExpireTypeSemanticizer.
     */
    public static final String EXPIREMODEL_TIMEUNIT = "properties.expireModel.timeUnit";
    public static final String EXPIREMODEL_EXPIRETYPE = "properties.expireModel.expireType";
    /**
     * 跳过
     */
    public static final String SKIPCONDITION = "properties.skipCondition";
    /**
     * 会签
     */
    public static final String DOUNTERSIGN_PASSTYPE = "properties.dountersign.passtype";
    /**
     * 内部退回策略
     */
    public static final String PASSTYPEAFTERINNERREJECT = "properties.passTypeAfterInnerReject";
    /**
     * 与相关审批意见相同
     */
    public static final String USE_SAME_AUDITMSG = "properties.useSameAuditMsg";
    /**
     * 允许加签，允许减签
     */
    public static final String ALLOW_NEXT_PERSON = "properties.allowNextPersonSettingModel.allowNextPersonSetting";
    /**
     * 调用方式
     */
    public static final String SUBPROCESS_CALLEDWAY = "properties.calledWay";
    /**
     * 定时器
     */
    public static final String TIMING_MODEL_CONDITION = "properties.timingModel.condition";
    /**
     * The timer condition goes to ConditionalRuleSemanticizer, its type to
     * TimingModelTypeSemanticizer and its unit to TimeUnitSemanticizer.
     */
    public static final String TIMING_MODEL_TYPE = "properties.timingModel.type";
    public static final String TIMING_MODEL_UNIT = "properties.timingModel.unit";
    /**
     * 批量退回
     */
    public static final String BATCH_REJECT_COND = "properties.batchReject.batchRejectCond";
    /**
     * 数据集成
     */
    public static final String IN_PARAMETERS = "properties.inParameters";

    /**
     * Reject and submit operations share OperationSemanticizer.
     */
    public static final String OPERATION_WHEN_REJECT = "properties.billSetting.operationWhenReject";
    public static final String OPERATION_WHEN_SUBMIT = "properties.billSetting.operationWhenSubmit";

    /**
     * Rendered by ServiceExtitfSemanticizer.
     */
    public static final String SERVICE_EXTITF = "properties.service.extItf";
    /**
     * Its value is a JSON object, and ServiceExecutorSemanticizer shows its showName when present.
     */
    public static final String SERVICE_EXECUTOR = "properties.serviceExecutor";

    //RPA流程参数
    public static final String RPAPROCPARAMS = "properties.rpaProcParams";

    //单据关闭规则
    public static final String BILLCLOSECONFIG_BILLCLOSECONDITION = "properties.billCloseConfig.billCloseCondition";
    /**
     * 返回设置
     */
    public static final String BACKSET = "properties.backSet";
    /**
     * 补偿服务
     */
    public static final String COMPENSATE_OPERATIONS = "properties.operations";

    /**
     * Bill close wait actions use WaitActionsSemanticizer, while the bill close condition uses
     * ConditionalRuleSemanticizer.
     */
    public static final String BILLCLOSECONFIG_WAITACTIONS = "properties.billCloseConfig.waitActions";

    /**
     * Resolved to key auditor names by RepeaterModelSemanticizer.
     */
    public static final String AFTERAUDIT_KEYAUDITOR = "properties.afterAudit.keyAuditor";

    /**
     * Also handled by RepeaterModelSemanticizer, which translates its codes such as "all" and
     * "auditor".
     */
    public static final String AFTERAUDIT_PERSONRANGE = "properties.afterAudit.personRange";

    public static final String ENDTYPE = "properties.endType";

    /**
     * Matched as a prefix, so any deeper path under it uses the same semanticizer.
     */
    public static final String EXTENDATTRIBUTEGROUP = "properties.extAttrGroup";

    //处理页面
    public static final String PROCESSING_PAGE="properties.processingPage";

    //移动端处理页面
    public static final String PROCESSING_MOBILE_PAGE="properties.processingMobilePage";


    /**
     * The private constructor keeps the factory to its static members.
     */
    private SemanticizerFactory(){

    }

    /**
     * Used only to log failures while the message channel map is built.
     */
    private static Log log = LogFactory.getLog(SemanticizerFactory.class);

    //获取消息通道名
    private static Map<String, String> getMessageChannelMap() {
        // 【配置态】消息通道设置录入的消息通道名称
        Map<String, String> messageChannelMap = new HashMap<String, String>(16);
        // Any exception while reading the configuration is logged at info level, and the entries
        // collected so far are returned.
        try {
            // Reads the message service configs of the engine bound to the current command
            // context.
            List<MessageServiceConfig > messageConfigs=Context.getCommandContext().getProcessEngineConfiguration().getMessageServiceConfigs();
            // A null or empty config list gives an empty map.
            if(messageConfigs==null || messageConfigs.isEmpty()){
                return messageChannelMap;
            }
            for (MessageServiceConfig config : messageConfigs) {
                // When two configs share a service key, the name from the later one wins.
                messageChannelMap.put(config.getServiceKey(), config.getServiceName());
            }
        } catch (Exception e) {
            log.info("init messageChannelMap Error! " + WfUtils.getExceptionStacktrace(e));
        }
        return messageChannelMap;
    }

    /**
     * Returns a fresh instance on every call, so no semanticizer is cached or shared between
     * callers.
     */
    public static Semanticizer createSemanticizer(String path){
        // A null path gives null before any matching is done.
        if(path == null) {
            return null;
        }
        // The prefix test runs before the switch because the switch matches whole strings only.
        // For example, "properties.extAttrGroup.color" matches here and nowhere below.
        if(path.startsWith(EXTENDATTRIBUTEGROUP)){
            return new ExpendAttributeSemanticizer(path);
        }
        switch (path) {
            case PROCESSING_PAGE:
            case PROCESSING_MOBILE_PAGE:
                //处理页面
                return new ProcessingPageSemanticizer(path);

            case PASSTYPEAFTERINNERREJECT:
                return new PassTypeAfterInnerRejectSemanticizer(path);

            // Both after-audit paths and the repeater model path share RepeaterModelSemanticizer,
            // which picks its behaviour from the path it is given.
            case AFTERAUDIT_PERSONRANGE:
                return new RepeaterModelSemanticizer(path);
            case AFTERAUDIT_KEYAUDITOR:
                return new RepeaterModelSemanticizer(path);
            case ENDTYPE:
                return new EndTypeSemanticizer(path);

            case BACKSET:
                return  new BackNodeSemanticizer(path);
            case PARTICIPANT_PARTICIPANT:
            case PARTICIPANT_RADIOGROUP_PARTICIPANT:
            case PARTICIPANTRANGESETTING_PARTICIPANTALLOW:
            case PARTICIPANTRANGESETTING_PARTICIPANTBLACKLIST:
                return new ParticipantSemanticizer(path);

            case DECISIONOPTIONS:
                return new DecisionOptionsSemanticizer(path);
            case EXECUTIONLISTENERS:
            case TASKLISTENERS:
                return new ExecutionListenerSemanticizer(path);

            case BILLEXCEPTIONOP:
                return new BillExceptionOpSemanticizer(path);

            case OUT_MSG:
            case IN_MSG:
                // The channel map is rebuilt from the configuration on every call for these two
                // paths.
                return new OutMsgSemanticizer(path,getMessageChannelMap());

            case AUDITPOINTMODEL_AUDITPOINTS:
                return new AuditPointSemanticizer(path);
            case BTNMODEL_EXTENDBTNS:
                return new ExtendBtnsSemanticizer(path);
            case AUDITCOMMENTMODEL_AUDITCOMMENTS:
                return new AuditCommentsSemanticizer(path);
            case SUBJECT:
                return new SubjectSemanticizer(path);

            case EXPIREMODEL_TIMECONTROLS:
                return new TimeControlsSemanticizer(path);

            case VARIABLEGROUP_VARIABLES:
                return new VariablesSemanticizer(path);

            case DOUNTERSIGN_BUSINESSMODEL:
                return new BusinessModelSemanticizer(path);
            case DOUNTERSIGN_CUSTOMCLASSNAMEMODEL:
                return new CustomClassNameSemanticizer(path);
            case DOUNTERSIGN_SIGNTYPE:
                return new SignTypeSemanticizer(path);

            case BILLSETTING_PAGEATTRCONFIG:
            case BILLSETTING_MOBILEPAGEATTRCONFIG:
                return new PageAttrConfigSemanticizer(path);

            case FLOWRECORDFORMATTER:
            case EXPIREMODEL_EXPIRETIME:
                // Expire time shares the formatter used for flow-record text.
                return new FlowRecordFormatterSemanticizer(path);

            case CONDITIONALRULE:
            case SKIPCONDITION:
            case TIMING_MODEL_CONDITION:
            case BATCH_REJECT_COND:
            case BILLCLOSECONFIG_BILLCLOSECONDITION:
                // All five condition-style paths (conditional rule, skip, timer condition, batch
                // reject and bill close) go to ConditionalRuleSemanticizer.
                return new ConditionalRuleSemanticizer(path);
            case BILLCLOSECONFIG_WAITACTIONS:
                return new WaitActionsSemanticizer(path);
            case RPAPROCPARAMS:
                return new RPAProcParamsSemanticizer(path);
            case OUTSET:
                return new OutSetSemanticizer(path);

            case REPEATER_MODEL:
                return new RepeaterModelSemanticizer(path);

            case CIRCULATEMODEL_CIRCULATE:
            case AUTOCOORDINATEMODEL_AUTOCOORDINATE:
                return new CirculateSemanticizer(path);

            case EXPIREMODEL_TIMEUNIT:
            case TIMING_MODEL_UNIT:
                return new TimeUnitSemanticizer(path);

            case EXPIREMODEL_EXPIRETYPE:
                return new ExpireTypeSemanticizer(path);

            case DOUNTERSIGN_PASSTYPE:
                return new PassTypeSemanticizer(path);

            case USE_SAME_AUDITMSG:
                return new UseSameAuditMsgSemanticizer(path);

            case ALLOW_NEXT_PERSON:
                return new AllowNextPersonSemanticizer(path);

            case SUBPROCESS_CALLEDWAY:
                return new SubProcCalledWaySemanticizer(path);
            case TIMING_MODEL_TYPE:
                return new TimingModelTypeSemanticizer(path);
            case IN_PARAMETERS:
                return new InParametersSemanticizer(path);
            case COMPENSATE_OPERATIONS:
                return new CompensateOperationsSemanticizer(path);

            case SERVICE_EXTITF:
                return new ServiceExtitfSemanticizer(path);

            case SERVICE_EXECUTOR:
                return new ServiceExecutorSemanticizer(path);
            case OPERATION_WHEN_REJECT:
            case OPERATION_WHEN_SUBMIT:
                return new OperationSemanticizer(path);
            // Paths with no entry here get null rather than a default semanticizer.
            default:return null;
        }
    }

}
