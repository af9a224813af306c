/*
 * Builds the workflow engine's ErrorCode objects. Each public static method pairs a fixed code
 * name with a message template and passes both to a private helper. The helper prefixes the name
 * with a family namespace such as "bos.wf.task." or "bos.wf.msg." and constructs a new ErrorCode
 * on every call. Templates given as ILocaleString are reduced to one plain string by
 * getAdminLangError before construction, so the language is fixed when the code is created and
 * depends on the calling thread's trace state. Most templates keep %s or positional placeholders
 * for the caller to fill, while a few methods fill them here with String.format.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.lang.Lang;
import kd.bos.workflow.engine.WFLicenseUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.service.WfTraceType;

/**
 * Holds no instance state; each factory call constructs its own ErrorCode, so no instance is
 * shared between two calls.
 */
public class WFErrorCode {

    /**
     * The private constructor blocks instantiation; every member is static and is reached through
     * the class name.
     */
    private WFErrorCode() {
    }

    /**
     * 未明确的错误码
     */
    public static final String DEFAULTINNERCODE = "WF_INNER_CODE";


    /**
     * Produces the code "bos.wf.engineState.engineStartErrored"; the single %s stays in the
     * resolved text for the caller to fill with the failure reason.
     */
    public static ErrorCode engineStartErrored() {
        return createEngineStateErrorCode("engineStartErrored",
                ResManager.getLocaleString("流程引擎启动失败，原因：“%s”。如果无法定位，请联系管理员。", "WFErrorCode_1",
                        "bos-wf-engine"));
    }

    public static ErrorCode engineStopErrord() {
        return createEngineStateErrorCode("engineStopErrord",
                ResManager.getLocaleString("流程引擎停止失败，原因：“%s”。如果无法定位，请联系管理员。", "WFErrorCode_2",
                        "bos-wf-engine"));
    }

    /**
     * The template is positional: %1$s takes the tenant and %2$s the engine, so arguments must be
     * supplied tenant first, engine second when the message is formatted.
     */
    public static ErrorCode workflowEngineNotInService() {
        return createEngineStateErrorCode("workflowEngineNotInService",
                ResManager.getLocaleString("当前租户“%1$s”不属于流程引擎“%2$s”的服务范围。", "WFErrorCode_3", "bos-wf-engine"));
    }

    /**
     * Engine-state family as well, giving "bos.wf.engineState.scheduleNotInService"; %s receives
     * the reason the schedule dependency is unavailable.
     */
    public static ErrorCode scheduleNotInService() {
        return createEngineStateErrorCode("scheduleNotInService",
                ResManager.getLocaleString("依赖的后台事务未启动或者启动失败，原因：%s", "WFErrorCode_4",
                        "bos-wf-engine"));
    }

    public static ErrorCode workflowEngineNotConfiguration() {
        return createEngineStateErrorCode("workflowEngineNotConfiguration",
                ResManager.getLocaleString("流程服务不可用，未配置流程引擎。", "WFErrorCode_5", "bos-wf-engine"));
    }

    /**
     * Differs from workflowEngineNotConfiguration only in code name and fixed text; neither
     * template has a placeholder, so callers pass no arguments.
     */
    public static ErrorCode workflowEngineUnStarted() {
        return createEngineStateErrorCode("workflowEngineUnStarted",
                ResManager.getLocaleString("流程服务不可用，未配置流程引擎或流程引擎启动时出现异常。", "WFErrorCode_6", "bos-wf-engine"));
    }

    /**
     * Goes through the RPA helper, giving "bos.wf.rpa.startRPAProcessError"; the ILocaleString
     * overload resolves the text through getAdminLangError first.
     */
    public static ErrorCode startRPAProcessError() {
        return createRPAErrorCode("startRPAProcessError",
                ResManager.getLocaleString("启动RPA流程异常，原因：%1$s", "WFErrorCode_156", "bos-wf-engine"));
    }

    /**
     * General family: create prepends only "bos.wf.", so the code is "bos.wf.ormQuerySetErrord".
     */
    public static ErrorCode ormQuerySetErrord() {
        return create("ormQuerySetErrord",
                ResManager.getLocaleString("ORM Query SET查询失败，原因：%s", "WFErrorCode_7", "bos-wf-engine"));
    }

    /**
     * The message is a fixed English literal, not a resource-bundle entry, with two %s slots:
     * where the query failed, then the error message.
     */
    public static ErrorCode dbQueryErrord() {
        return create("dbQueryErrord", "DB Query Error occurs on %s, msg is %s");
    }

    /**
     * The text comes from WFLicenseUtil at call time rather than from this class's resource keys,
     * under the code "bos.wf.licenseVerifyException".
     */
    public static ErrorCode licenseVerifyException() {
        return create("licenseVerifyException", WFLicenseUtil.getVersionTooLowNotice());
    }

    /**
     * Participant family: createParticipantErrorCode yields
     * "bos.wf.participant.participantParserNotFoundError" with fixed text.
     */
    public static ErrorCode participantParserNotFoundError() {
        return createParticipantErrorCode("participantParserNotFoundError",
                ResManager.getLocaleString("参与人解析失败，原因：参与人解析类未找到。", "WFErrorCode_9", "bos-wf-engine"));
    }

    public static ErrorCode saveParticipantModelError() {
        return createParticipantErrorCode("saveParticipantModelError",
                ResManager.getLocaleString("参与人模型保存失败，原因：%s", "WFErrorCode_10", "bos-wf-engine"));
    }

    public static ErrorCode pluginParticipantParserError() {
        return createParticipantErrorCode("pluginParticipantParserError",
                ResManager.getLocaleString("插件类参与人解析失败，原因：%s", "WFErrorCode_11", "bos-wf-engine"));
    }

    /**
     * The code name differs from the method name; the result is
     * "bos.wf.participant.participantNull".
     */
    public static ErrorCode participantIsNull() {
        return createParticipantErrorCode("participantNull",
                ResManager.getLocaleString("当前节点参与人为空。", "WFErrorCode_12", "bos-wf-engine"));
    }

    /**
     * General family with fixed text and no placeholder, code "bos.wf.findNotSubProcess".
     */
    public static ErrorCode findNotSubProcess() {
        return create("findNotSubProcess", ResManager.getLocaleString("启动子流程失败，没有找到子流程。", "WFErrorCode_119", "bos-wf-engine"));
    }

    /**
     * The template is a bare "%s", so the whole message is whatever text the caller supplies.
     */
    public static ErrorCode compensateError() {
        return create("compensateerror ", "%s");
    }

    public static ErrorCode subprocessDisabled() {
        return create("subprocessDisabled", ResManager.getLocaleString("启动子流程失败，子流程未启用。", "WFErrorCode_120", "bos-wf-engine"));
    }

    public static ErrorCode participantParseError() {
        return createParticipantErrorCode("participantParseError",
                ResManager.getLocaleString("参与人解析发生错误，原因：%s", "WFErrorCode_13", "bos-wf-engine"));
    }

    public static ErrorCode participantEnabled() {
        return createParticipantErrorCode("participantEnabledError",
                ResManager.getLocaleString("参与人“%s”不存在或已禁用。", "WFErrorCode_14", "bos-wf-engine"));
    }

    /**
     * This method resolves the template to a string itself and formats it at once, placing the
     * transfer action name from WfConfigurationUtil into %s. The returned ErrorCode therefore
     * carries finished text with no placeholder left. It uses the String overload of
     * createTaskErrorCode, so no second language resolution happens.
     */
    public static ErrorCode participantExistForTransferError() {
        LocaleString msg = ResManager.getLocaleString("该人员已经为任务的参与人，不可以“%s”给此人。", "WFErrorCode_15", "bos-wf-engine");
        String message = getAdminLangError(msg);
        return createTaskErrorCode("participantExistForTransferError", String.format(message,
                WfConfigurationUtil.getTransferName()));
    }

    public static ErrorCode participantExistForWorksTransferError() {
        return createTaskErrorCode("participantExistForWorksTransferError",
                ResManager.getLocaleString("该人员已经为任务的参与人或协办人，不可以移交给此人。", "WFErrorCode_139", "bos-wf-engine"));
    }

    /**
     * Produces the same code, "bos.wf.task.participantExistForWorksTransferError", as
     * participantExistForWorksTransferError, so the code alone does not tell these two apart; only
     * the message differs.
     */
    public static ErrorCode coordinateRequestNotContainsParticipantError() {
        return createTaskErrorCode("participantExistForWorksTransferError",
                ResManager.getLocaleString("无法发起协办，您不是当前任务的参与人。", "WFErrorCode_141", "bos-wf-engine"));
    }

    /**
     * Same pattern as participantExistForTransferError, but the name inserted into %s is the
     * coordinate action name from WfConfigurationUtil.
     */
    public static ErrorCode participantExistForCoordinateError() {
        LocaleString msg = ResManager.getLocaleString("选择的人员已经为任务的参与人，不可以“%s”。", "WFErrorCode_16", "bos-wf-engine");
        String message = getAdminLangError(msg);
        return createTaskErrorCode("participantExistForCoordinateError", String.format(message,
                WfConfigurationUtil.getCoordinateName()));
    }

    public static ErrorCode canNotWithdraw() {
        return create("canNotWithdraw",
                ResManager.getLocaleString("撤回失败，原因：%s", "WFErrorCode_17", "bos-wf-engine"));
    }

    public static ErrorCode concurrentUpdateError() {
        return create("concurrentUpdateError",
                ResManager.getLocaleString("并发更新失败，原因：%s", "WFErrorCode_144", "bos-wf-engine"));
    }

    /**
     * Task family: "bos.wf.task.withoutDefaultDecisionError"; %s receives the missing decision
     * item.
     */
    public static ErrorCode withoutDefaultDecisionError() {
        return createTaskErrorCode("withoutDefaultDecisionError",
                ResManager.getLocaleString("没有找到默认决策项：“%s”。", "WFErrorCode_18", "bos-wf-engine"));
    }

    /**
     * Biz family: createBizErrorCode gives "bos.wf.biz.businessUnknowOperationError"; %s takes the
     * reason.
     */
    public static ErrorCode businessUnknowOperationError() {
        return createBizErrorCode("businessUnknowOperationError",
                ResManager.getLocaleString("执行业务插件逻辑时发生未知异常，原因： %s", "WFErrorCode_106", "bos-wf-engine"));
    }

    /**
     * A bare "%s" under the biz family: the caller's text becomes the full message, with code
     * "bos.wf.biz.businessBizOperationError".
     */
    public static ErrorCode businessBizOperationError() {
        return createBizErrorCode("businessBizOperationError", "%s");
    }

    /**
     * Builds the ErrorCode directly and bypasses every prefix helper, so the code is the bare
     * "bizOperationValidateError" with no "bos.wf." namespace.
     */
    public static ErrorCode businessBizOperationValidateError() {
        return new ErrorCode("bizOperationValidateError", "%s");
    }

    /**
     * Lets the caller choose the raw code, which is also used without any prefix. For example,
     * "myCheck" yields the code "myCheck". Null, or a value WfUtils.isEmpty treats as empty,
     * yields "bizOperationValidateError", matching the no-argument overload.
     */
    public static ErrorCode businessBizOperationValidateError(String errorCode) {
        if (WfUtils.isEmpty(errorCode)) {
            errorCode = "bizOperationValidateError";
        }
        return new ErrorCode(errorCode, "%s");
    }

    public static ErrorCode billCalculateError() {
        return create("billCalculateError",
                ResManager.getLocaleString("单据计算错误，原因：%s", "WFErrorCode_130", "bos-wf-engine"));
    }

    public static ErrorCode saveBillPageAttributeConfigError() {
        return create("saveBillPageAttributeConfigError",
                ResManager.getLocaleString("单据界面属性设置保存失败，原因：%s", "WFErrorCode_20", "bos-wf-engine"));
    }

    public static ErrorCode invalidateResourceContentError() {
        return create("invalidateResourceContentError",
                ResManager.getLocaleString("发布时资源转化为UTF-8时出错，原因:%s", "WFErrorCode_21", "bos-wf-engine"));
    }
    public static ErrorCode billExceptionError() {
        return create("billExceptionError",
                ResManager.getLocaleString("单据例外异常，原因：%s", "WFErrorCode_142", "bos-wf-engine"));
    }

    /**
     * %s takes the node ID where more than one outgoing line was calculated; the code is
     * "bos.wf.getNextNodeErrorProcessDesigenEr".
     */
    public static ErrorCode getNextNodeErrorProcessDesigenEr() {
        return create("getNextNodeErrorProcessDesigenEr",
                ResManager.getLocaleString("计算下一步参与人异常，流程设计问题，节点没有拆分，但是算出有多条线能够流出，节点ID：%s。", "WFErrorCode_22", "bos-wf-engine"));
    }

    public static ErrorCode modelSaveError() {
        return create("modelSaveError",
                ResManager.getLocaleString("模型保存失败，原因：%s", "WFErrorCode_23", "bos-wf-engine"));
    }

    public static ErrorCode modelConvertError() {
        return create("modelConvertError",
                ResManager.getLocaleString("模型转换出错，原因：%s", "WFErrorCode_24", "bos-wf-engine"));
    }

    public static ErrorCode jsonConvertError() {
        return create("jsonConvertError",
                ResManager.getLocaleString("JSON转换出错，原因：%s", "WFErrorCode_25", "bos-wf-engine"));
    }

    public static ErrorCode startEventInitError() {
        return create("startEventInitError",
                ResManager.getLocaleString("开始节点初始化出错，原因：%s", "WFErrorCode_26", "bos-wf-engine"));
    }

    public static ErrorCode publishSubProcessError() {
        return create("publishSubProcessError",
                ResManager.getLocaleString("子流程发布失败，原因：%s", "WFErrorCode_27", "bos-wf-engine"));
    }

    /**
     * Although the text names both IDs, there is a single %s slot, for the reason.
     */
    public static ErrorCode procInstIdOrBillIdIsNullError() {
        return create("procInstIdOrBillIdIsNullError",
                ResManager.getLocaleString("流程实例ID或业务单据ID不能为空，原因：%s", "WFErrorCode_28", "bos-wf-engine"));
    }

    public static ErrorCode idIsNull() {
        return create("idIsNull",
                ResManager.getLocaleString("SQL过滤条件错误，原因：%s", "WFErrorCode_29", "bos-wf-engine"));
    }

    public static final ErrorCode transferToEntityError() {
        return create("transferToEntityError",
                ResManager.getLocaleString("转换实体时出错，原因：%s", "WFErrorCode_30", "bos-wf-engine"));
    }

    public static ErrorCode findBussinessObjectError() {
        return create("findBussinessObjectError",
                ResManager.getLocaleString("查询业务对象时出错，原因：%s", "WFErrorCode_31", "bos-wf-engine"));
    }

    /**
     * The template holds two positional slots. The text is resolved to a plain string here and
     * then passed to the String overload of create, so nothing is formatted at this point and both
     * slots remain for the caller.
     */
    public static ErrorCode circulateParserError() {
        LocaleString msg = ResManager.getLocaleString("自动%1$s消息发送失败，原因：%2$s", "WFErrorCode_104", "bos-wf-engine");
        String message = getAdminLangError(msg);
        return create("circulateParserError", message);
    }

    public static ErrorCode processInContinuingFlow() {
        // Addressing family: the code becomes "bos.wf.addressing.processInContinuingFlow", and %s
        // takes the business object.
        return createAddressingProcessErrorCode("processInContinuingFlow",
                ResManager.getLocaleString("当前业务对象“%s”对应的流程正在流转中，或者已经发生异常。", "WFErrorCode_32", "bos-wf-engine"));
    }

    public static ErrorCode wrongParameterOnAddressProcess() {
        return createAddressingProcessErrorCode("wrongParameterOnAddressProcess",
                ResManager.getLocaleString("流程寻址时输入参数存在空值，原因：%s", "WFErrorCode_33", "bos-wf-engine"));
    }

    /**
     * Addressing family again, "bos.wf.addressing.taskHasBeenHandled"; %s takes the task.
     */
    public static ErrorCode taskHasBeenHandled() {
        return createAddressingProcessErrorCode("taskHasBeenHandled",
                ResManager.getLocaleString("任务“%s”可能已处理完成。", "WFErrorCode_34", "bos-wf-engine"));
    }
    
    public static ErrorCode getMainProcessFromBpmnModel() {
        return create("getMainProcessFromBpmnModel",
                ResManager.getLocaleString("从BpmnModel中解析主流程失败，原因：%s", "WFErrorCode_35", "bos-wf-engine"));
    }
	
	public static final ErrorCode addressProcessUnknowException() {
        return create("addressProcessUnknowException",
                ResManager.getLocaleString("流程寻址时发送异常，原因：%s", "WFErrorCode_36", "bos-wf-engine"));
    }

    /**
     * This method and the next three are general-family codes whose single %s slot takes the
     * business key of the bill involved.
     */
    public static ErrorCode processIsRunningException() {
        return create("processIsRunningException",
                ResManager.getLocaleString("当前流程正在运行，定时等待运行完成后执行，业务主键:%s", "WFErrorCode_37", "bos-wf-engine"));
    }

    public static ErrorCode processIsStartingException() {
        return create("processIsStartingException",
                ResManager.getLocaleString("当前流程正在启动中，定时等待完成之后才能运行。业务主键：“%s”。", "WFErrorCode_38", "bos-wf-engine"));
    }

    public static ErrorCode addressMsgAddJobException() {
        return create("addressMsgAddJobException",
                ResManager.getLocaleString("当前寻址消息正在运行中，定时等待完成之后才能运行，业务主键:%s", "WFErrorCode_39", "bos-wf-engine"));
    }

    public static ErrorCode addressMsgOtherOperationJobException() {
        return create("addressMsgOtherOperationJobException",
                ResManager.getLocaleString("当前单据的另外一个工作流消息正在处理中，定时等待完成之后才能运行，业务主键:%s", "WFErrorCode_40", "bos-wf-engine"));
    }

    /**
     * Fixed text with no placeholder, under "bos.wf.asyncYunzhijiaGroupJobException".
     */
    public static ErrorCode asyncYunzhijiaGroupJobException() {
        return create("asyncYunzhijiaGroupJobException",
                ResManager.getLocaleString("YunzhijiaGroupJob尝试创建群组时发生异常。", "WFErrorCode_41", "bos-wf-engine"));
    }

    /**
     * The code "bos.wf.conditionParseError" is the same as conditionParseError's, although the
     * message concerns business event argument formatting; handlers keyed on the code treat both
     * alike.
     */
    public static ErrorCode eventArgsParseJsonError() {
        return create("conditionParseError",
                ResManager.getLocaleString("业务事件中心参数格式化异常，原因：%s", "WFErrorCode_116", "bos-wf-engine"));
    }


    public static ErrorCode bizEventError() {
        return create("bizEventError",
                ResManager.getLocaleString("业务事件中心异常，原因：%s", "WFErrorCode_117", "bos-wf-engine"));
    }

    public static ErrorCode conditionParseError() {
        return create("conditionParseError",
                ResManager.getLocaleString("条件规则表达式解析错误，原因：%s", "WFErrorCode_42", "bos-wf-engine"));
    }

    public static ErrorCode conditionSaveError() {
        return create("conditionSaveError",
                ResManager.getLocaleString("条件规则表达式保存错误，原因：%s", "WFErrorCode_43", "bos-wf-engine"));
    }

    public static ErrorCode engineError() {
        return create("engineError",
                ResManager.getLocaleString("工作流运行错误，原因：%s", "WFErrorCode_103", "bos-wf-engine"));
    }

    /**
     * The message is taken as-is from the record item's own error message via getLocaleValue and
     * goes through the String overload, so getAdminLangError does not pick its language. A null
     * node, or a null result from getErrMsg(), raises NullPointerException here.
     */
    public static ErrorCode precomputorError(IPreComputorRecordItem node) {
        return create("precomputorError", node.getErrMsg().getLocaleValue());
    }

    public static ErrorCode viewFlowchartBillIdError() {
        return create("viewFlowchartBillIdIsNull",
                ResManager.getLocaleString("使用查看流程图接口必须传递billID参数。", "WFErrorCode_45", "bos-wf-engine"));
    }

    public static ErrorCode illegAlargumentException() {
        return create("illegAlargumentException",
                ResManager.getLocaleString("非法参数，原因：%s", "WFErrorCode_46", "bos-wf-engine"));
    }

    public static ErrorCode withdrawError() {
        return create("withdrawError",
                ResManager.getLocaleString("单据已经进入流程，且后续任务已处理，不能撤回。", "WFErrorCode_47", "bos-wf-engine"));
    }

    /**
     * Shares the code "bos.wf.withdrawError" with withdrawError; this variant keeps a %s slot for
     * the reason, while the other has fixed text.
     */
    public static ErrorCode withdrawErrorWithMessage() {
        return create("withdrawError",
                ResManager.getLocaleString("撤回失败，原因：%s", "WFErrorCode_48", "bos-wf-engine"));
    }

    public static ErrorCode findhiActivitInstanceIsNull() {
        return create("findhiActivitInstanceIsNull",
                ResManager.getLocaleString("历史活动实例为空，原因：%s", "WFErrorCode_49", "bos-wf-engine"));
    }

    public static ErrorCode withdrawLater() {
        return create("withdrawLater",
                ResManager.getLocaleString("流程仍在执行中，请稍后撤回。", "WFErrorCode_50", "bos-wf-engine"));
    }

    /**
     * processSuspend keeps a %s slot after the fixed prefix; processSuspendSimple below has no
     * slot and uses its own code name.
     */
    public static ErrorCode processSuspend() {
        return create("processSuspend",
                ResManager.getLocaleString("流程已经挂起，%s", "WFErrorCode_51", "bos-wf-engine"));
    }

    public static ErrorCode processSuspendSimple() {
        return create("processSuspendSimple",
                ResManager.getLocaleString("流程已经挂起。", "WFErrorCode_51_1", "bos-wf-engine"));
    }

    /**
     * Produces "bos.wf.processSuspend", the same code as processSuspend, although the text says
     * the process has already ended and cannot be withdrawn.
     */
    public static ErrorCode processend() {
        return create("processSuspend",
                ResManager.getLocaleString("流程已经结束，不能撤回。", "WFErrorCode_52", "bos-wf-engine"));
    }

    public static ErrorCode findPreActivitInstance() {
        return create("findPreActivitInstance",
                ResManager.getLocaleString("查找上一活动实例节点异常，当前活动实例节点：%s。", "WFErrorCode_53", "bos-wf-engine"));
    }

    /**
     * A bare "%s" template under the general "bos.wf." prefix, so the caller supplies all of the
     * text.
     */
    public static ErrorCode emptyErrorCode() {
        return create("emptyErrorCode", "%s");
    }

    public static ErrorCode dispatchToDoError() {
        return create("dispatchToDoError",
                ResManager.getLocaleString("发送待办失败，原因：%s", "WFErrorCode_54", "bos-wf-engine"));
    }

    public static ErrorCode updateBpmnModelDynamicPartialError() {
        return create("updateBpmnModelDynamicPartialError",
                ResManager.getLocaleString("更新BpmnModel动态模型出错，原因：%s", "WFErrorCode_55", "bos-wf-engine"));
    }

    public static ErrorCode generateDiffsError() {
        return create("generateDiffsError",
                ResManager.getLocaleString("计算配置方案差量出错，原因：%s", "WFErrorCode_56", "bos-wf-engine"));
    }

    public static ErrorCode mergeDiffsError() {
        return create("mergeDiffsError",
                ResManager.getLocaleString("配置方案合成差量出错，原因：%s", "WFErrorCode_57", "bos-wf-engine"));
    }

    public static ErrorCode fixArrayElementIdError() {
        return create("fixArrayElementIdError",
                ResManager.getLocaleString("修复配置方案差量ID失败，原因：%s", "WFErrorCode_58", "bos-wf-engine"));
    }

    public static ErrorCode jsonPatchToBpmnPatchError() {
        return create("jsonPatchToBpmnPatchError",
                ResManager.getLocaleString("JsonPatch转BpmnPatch失败，原因：%s", "WFErrorCode_59", "bos-wf-engine"));
    }

    public static ErrorCode sendMQException() {
        return create("sendMQException",
                ResManager.getLocaleString("发送异步消息失败,可能反馈异常，也可能发送异常，错误原因:%s", "WFErrorCode_60", "bos-wf-engine"));
    }

    /**
     * The method name ends in Error but the code is "bos.wf.deleteJobException"; updateJobError
     * likewise yields "bos.wf.updateJobException".
     */
    public static ErrorCode deleteJobError() {
        return create("deleteJobException",
                ResManager.getLocaleString("删除Job发生异常，原因：%s", "WFErrorCode_61", "bos-wf-engine"));
    }

    public static ErrorCode updateJobError() {
        return create("updateJobException",
                ResManager.getLocaleString("更新Job发生异常，原因：%s", "WFErrorCode_62", "bos-wf-engine"));
    }

    public static ErrorCode autoTaskError() {
        return create("autoTaskError",
                ResManager.getLocaleString("自动节点在执行过程中发生错误，原因：%s", "WFErrorCode_63", "bos-wf-engine"));
    }

    /**
     * Fixed text with no placeholder; callers pass no arguments.
     */
    public static ErrorCode voteParticipantError() {
        return create("voteParticipantError",
                ResManager.getLocaleString("会签投票模式时，参与人至少需要两个。", "WFErrorCode_64", "bos-wf-engine"));
    }

    public static ErrorCode businessKeynullError() {
        return create("businessKeynullError",
                ResManager.getLocaleString("“%s”时,传入单据ID不能为空。", "WFErrorCode_65", "bos-wf-engine"));
    }

    public static ErrorCode cannotFindSignal() {
        return create("cannotFindSignal",
                ResManager.getLocaleString("找不到对应的流程信号，原因：%s", "WFErrorCode_66", "bos-wf-engine"));
    }

    public static ErrorCode taskRuleAnalysisError() {
        return create("taskRuleAnalysisError",
                ResManager.getLocaleString("计算任务规则时出错，原因：%s", "WFErrorCode_67", "bos-wf-engine"));
    }

    /**
     * Runtime family, "bos.wf.runtime.outSetError"; %s takes the node whose outgoing setting
     * allows only one line.
     */
    public static ErrorCode outSetError() {
        return createRuntimeErrorCode("outSetError",
                ResManager.getLocaleString("请检查线上条件配置。节点“%s”出口设置为“只能从一条线流出，当有满足条件的多条线时，停止流转”，现在存在多条满足条件的线。", "WFErrorCode_68", "bos-wf-engine"));
    }

    public static ErrorCode continueError() {
        return createRuntimeErrorCode("continueError",
                ResManager.getLocaleString("流转异常，原因:%s", "WFErrorCode_69", "bos-wf-engine"));
    }

    /**
     * The code name is capitalized, so the result is "bos.wf.config.ConfigurationError", which
     * differs from the method name.
     */
    public static ErrorCode configurationError() {
        return createConfigErrorCode("ConfigurationError",
                ResManager.getLocaleString("获取配置信息失败，原因：%s", "WFErrorCode_70", "bos-wf-engine"));
    }

    /**
     * The message-family helper produces "bos.wf.msg." codes, here
     * "bos.wf.msg.getMessageServiceError".
     */
    public static ErrorCode getMessageServiceError() {
        return createErrorCodeForMessage("getMessageServiceError",
                ResManager.getLocaleString("解析消息服务发生错误，原因：%s", "WFErrorCode_71", "bos-wf-engine"));
    }

    public static ErrorCode buildMessageModelError() {
        return createErrorCodeForMessage("buildMessageModelError",
                ResManager.getLocaleString("构建消息模型时发生错误，原因：%s", "WFErrorCode_72", "bos-wf-engine"));
    }

    public static ErrorCode messageJobHandlerException() {
        // The code name is "messageJobHandlerUnknownException", not the method name, giving
        // "bos.wf.msg.messageJobHandlerUnknownException".
        return createErrorCodeForMessage("messageJobHandlerUnknownException",
                ResManager.getLocaleString("在执行异步消息时出现异常，原因：%s", "WFErrorCode_73", "bos-wf-engine"));
    }

    public static ErrorCode httpRequestError() {
        return createErrorCodeForMessage("httpRequestError", "%s");
    }

    public static ErrorCode encodingException() {
        return createErrorCodeForMessage("encodingException",
                ResManager.getLocaleString("URL参数编码或解码错误，原因：%s", "WFErrorCode_74", "bos-wf-engine"));
    }

    public static ErrorCode yzjAuthError() {
        return createErrorCodeForMessage("yzjAuthError",
                ResManager.getLocaleString("云之家获取授权失败，原因：%s", "WFErrorCode_75", "bos-wf-engine"));
    }

    public static ErrorCode yzjDataError() {
        return createErrorCodeForMessage("yzjDataError",
                ResManager.getLocaleString("云之家获取data失败，原因：%s", "WFErrorCode_76", "bos-wf-engine"));
    }

    public static ErrorCode yzjTicketInvalidError() {
        return createErrorCodeForMessage("yzjTicketInvalidError",
                ResManager.getLocaleString("云之家ticket无效，原因：%s", "WFErrorCode_77", "bos-wf-engine"));
    }

    public static ErrorCode httpRequestException() {
        return createErrorCodeForMessage("httpRequestException",
                ResManager.getLocaleString("网络请求失败，执行过程中发生异常，原因：%s", "WFErrorCode_78", "bos-wf-engine"));
    }

    public static ErrorCode httpRequestWrongResponse() {
        return createErrorCodeForMessage("httpRequestWrongResponse",
                ResManager.getLocaleString("网络请求失败，未返回预期的响应，原因：%s", "WFErrorCode_79", "bos-wf-engine"));
    }

    public static ErrorCode yzjSendMessageError() {
        return createErrorCodeForMessage("yzjSendMessageError",
                ResManager.getLocaleString("发送云之家消息失败，原因：%s", "WFErrorCode_80", "bos-wf-engine"));
    }

    public static ErrorCode yzjCreateGroupError() {
        return createErrorCodeForMessage("yzjCreateGroupError",
                ResManager.getLocaleString("创建云之家群组失败，原因：%s", "WFErrorCode_81", "bos-wf-engine"));
    }

    public static ErrorCode yzjAddToGroupError() {
        return createErrorCodeForMessage("yzjAddToGroupError",
                ResManager.getLocaleString("往群组中添加新成员失败，原因：%s", "WFErrorCode_82", "bos-wf-engine"));
    }

    public static ErrorCode yzjSendTodoError() {
        return createErrorCodeForMessage("yzjSendTodoError",
                ResManager.getLocaleString("云之家待办创建失败，原因：%s", "WFErrorCode_83", "bos-wf-engine"));
    }

    public static ErrorCode yzjdealTodoError() {
        return createErrorCodeForMessage("yzjdealTodoError",
                ResManager.getLocaleString("云之家更改为“已办”状态失败，原因：%s", "WFErrorCode_84", "bos-wf-engine"));
    }

    public static ErrorCode yzjdeleteTodoError() {
        return createErrorCodeForMessage("yzjdeleteTodoError",
                ResManager.getLocaleString("云之家待办删除失败，原因：%s", "WFErrorCode_85", "bos-wf-engine"));
    }

    public static ErrorCode yzjcheckTodoError() {
        return createErrorCodeForMessage("yzjcheckTodoError",
                ResManager.getLocaleString("云之家异常，原因：%s", "WFErrorCode_86", "bos-wf-engine"));
    }

    /**
     * The code is "bos.wf.msg.yzjsendTxtMsgError", which differs from the method name.
     */
    public static ErrorCode yzjsendMsgError() {
        return createErrorCodeForMessage("yzjsendTxtMsgError",
                ResManager.getLocaleString("云之家发送文本消息失败，原因：%s", "WFErrorCode_87", "bos-wf-engine"));
    }

    public static ErrorCode yzjCheckUserOpenIdError() {
        return createErrorCodeForMessage("yzjCheckUserOpenIdError",
                ResManager.getLocaleString("用户“%s”没有openID。", "WFErrorCode_122", "bos-wf-engine"));
    }

    /**
     * This method and the next five each use a bare "%s" template under the message family, so the
     * channel's own error text becomes the whole message.
     */
    public static ErrorCode emailSendMsgError() {
        return createErrorCodeForMessage("emailSendMsgError", "%s");
    }

    public static ErrorCode emailSendTodoError() {
        return createErrorCodeForMessage("emailSendTodoError", "%s");
    }

    public static ErrorCode smsSendMsgError() {
        return createErrorCodeForMessage("smsSendMsgError", "%s");
    }

    public static ErrorCode smsSendTodoError() {
        return createErrorCodeForMessage("smsSendTodoError", "%s");
    }

    public static ErrorCode dingdingMsgError() {
        return createErrorCodeForMessage("dingdingSendMsgError", "%s");
    }

    public static ErrorCode weixinqyMsgError() {
        return createErrorCodeForMessage("weixinqySendMsgError", "%s");
    }

    /**
     * The channel is embedded in the code name itself. For channel "sms" the code is
     * "bos.wf.msg.[sms] SendMsgError", and a null channel gives "[null] SendMsgError" because
     * String.format renders null as "null". The message is a bare "%s".
     */
    public static ErrorCode sendMsgErrorCode(String channel) {
        return createErrorCodeForMessage(String.format("[%s] SendMsgError", channel), "%s");
    }

    public static ErrorCode weLinkCreateTodoError() {
        return createErrorCodeForMessage("weLinkCreateTodoError",
                ResManager.getLocaleString("welink创建待办异常：%s", "WFErrorCode_111", "bos-wf-engine"));
    }

    public static ErrorCode weLinkDealTodoError() {
        return createErrorCodeForMessage("weLinkDealTodoError",
                ResManager.getLocaleString("welink处理待办异常：%s", "WFErrorCode_112", "bos-wf-engine"));
    }

    public static ErrorCode weLinkDeleteTodoError() {
        return createErrorCodeForMessage("weLinkDeleteTodoError",
                ResManager.getLocaleString("welink删除待办异常：%s", "WFErrorCode_113", "bos-wf-engine"));
    }

    public static ErrorCode weLinkSendMsgError() {
        return createErrorCodeForMessage("weLinkSendMsgError",
                ResManager.getLocaleString("welink推送消息异常：%s", "WFErrorCode_114", "bos-wf-engine"));
    }

    /**
     * Fixed English text with no placeholder, not taken from the resource bundle.
     */
    public static ErrorCode sendMsgWithoutContentError() {
        return createErrorCodeForMessage("sendMsgWithoutContentError", "messagecontent is blank");
    }

    /**
     * Two positional slots: %1$s is the channel and %2$s the reason.
     */
    public static ErrorCode dealMessageError() {
        return createErrorCodeForMessage("dealMessageError",
                ResManager.getLocaleString("%1$s渠道标记已读失败，原因：%2$s", "WFErrorCode_150", "bos-wf-engine"));
    }

    public static ErrorCode sendWorkflowMsgError() {
        return create("sendWorkflowMsgError",
                ResManager.getLocaleString("创建工作流消息时出错，请重新进行业务操作。原因：%s", "WFErrorCode_88", "bos-wf-engine"));
    }

    /**
     * Runtime family, "bos.wf.runtime.lockError"; %s takes the reason the job could not be locked.
     */
    public static ErrorCode lockError() {
        return createRuntimeErrorCode("lockError",
                ResManager.getLocaleString("锁定job失败，原因:%s", "WFErrorCode_89", "bos-wf-engine"));
    }

    /**
     * Runtime family; %s takes the node that has no usable outgoing line.
     */
    public static ErrorCode noOutgoingSequenceError() {
        return createRuntimeErrorCode("noOutgoingSequenceError",
                ResManager.getLocaleString("节点“%s”没有定义出口线或无法计算出口线。", "WFErrorCode_90", "bos-wf-engine"));
    }
    
    /**
     * Job family: the code is "bos.wf.job.handledError", since the prefix already carries "job".
     * %1$s takes the job and %2$s the reason.
     */
    public static ErrorCode jobHandledError() {
        return createJobErrorCode("handledError", ResManager.getLocaleString("Job“%1$s”处理时出错，原因：%2$s", "WFErrorCode_91", "bos-wf-engine"));
    }
    
    public static ErrorCode jobExecutingError() {
        return createJobErrorCode("executeError", ResManager.getLocaleString("Job“%1$s”执行过程中出错，错误信息：%2$s。",
                "WFErrorCode_92", "bos-wf-engine"));
    }
    
    /**
     * The code is "bos.wf.job.unknowError"; %s takes the reason.
     */
    public static ErrorCode jobUnKnowError() {
        return createJobErrorCode("unknowError",
                ResManager.getLocaleString("Job执行过程中发生未知错误，原因：%s", "WFErrorCode_93", "bos-wf-engine"));
    }

    /**
     * This method and the next use the job helper, so the codes are "bos.wf.job.deleteWfRoleError"
     * and "bos.wf.job.getToHandleTasksMessageError".
     */
    public static ErrorCode deleteWfRoleError() {
        return createJobErrorCode("deleteWfRoleError",
                ResManager.getLocaleString("删除工作流角色错误，原因：%s", "WFErrorCode_94", "bos-wf-engine"));
    }

    public static ErrorCode getToHandleTasksMessageError() {
        return createJobErrorCode("getToHandleTasksMessageError",
                ResManager.getLocaleString("获取待办任务消息出错“%s”。", "WFErrorCode_95", "bos-wf-engine"));
    }

    /**
     * Task family with fixed text: "bos.wf.task.taskLockError".
     */
    public static ErrorCode taskLockError() {
        return createTaskErrorCode("taskLockError",
                ResManager.getLocaleString("当前任务正在被别的用户处理。", "WFErrorCode_96", "bos-wf-engine"));
    }

    public static ErrorCode taskNotFound() {
        return createTaskErrorCode("taskNotFound",
                ResManager.getLocaleString("未找到相关任务，任务可能已处理。", "WFErrorCode_97", "bos-wf-engine"));
    }
    
    public static ErrorCode taskCompleted() {
        return createTaskErrorCode("taskCompleted",
                ResManager.getLocaleString("任务已被处理。", "WFErrorCode_164", "bos-wf-engine"));
    }
    
    public static ErrorCode completedTaskError() {
        return createTaskErrorCode("completedTaskError",
        		ResManager.getLocaleString("任务异常，%s", "WFErrorCode_148", "bos-wf-engine"));
    }
    
    
    /**
     * %1$s takes the node and %2$s the unfinished task.
     */
    public static ErrorCode taskUnFinished() {
        return createTaskErrorCode("taskUnFinished",
                ResManager.getLocaleString("“%1$s”节点的任务“%2$s”还未完成。", "WFErrorCode_98", "bos-wf-engine"));
    }

    /**
     * %1$s takes the node and %2$s the task that would be generated again.
     */
    public static ErrorCode taskRepeated() {
        return createTaskErrorCode("taskRepeated",
                ResManager.getLocaleString("节点[%1$s]的任务[%2$s]还存在任务，不能重复生成。", "WFErrorCode_99", "bos-wf-engine"));
    }

    public static ErrorCode taskNotExist() {
        return createTaskErrorCode("taskNotExist",
                ResManager.getLocaleString("未找到相关任务，数据已经被删除。", "WFErrorCode_100", "bos-wf-engine"));
    }

    public static ErrorCode decisionOptionsNotExist() {
        return createTaskErrorCode("decisionOptionsNotExist",
                ResManager.getLocaleString("决策项为空，请检查设置。", "WFErrorCode_126", "bos-wf-engine"));
    }

    /**
     * Biz family with fixed text: "bos.wf.biz.sscApproverJumpError".
     */
    public static ErrorCode sscApproverJumpError() {
        return createBizErrorCode("sscApproverJumpError",
                ResManager.getLocaleString("共享节点暂时不支持跳转，可以在共享中心打回处理。", "WFErrorCode_101", "bos-wf-engine"));
    }

    /**
     * The code is "bos.wf.subProcessError"; %s follows the sub-process prefix in the text.
     */
    public static ErrorCode subProcessException(){
        return create("subProcessError", ResManager.getLocaleString("子流程 %s", "WFErrorCode_118", "bos-wf-engine"));
    }

    /**
     * Metadata codes use the shorter "bos." namespace without "wf", for example
     * "bos.metaNotFound", and carry an empty message string.
     */
    public static ErrorCode metaNotFoundError() {
        return createMetaErrorCode("metaNotFound", "");
    }

    public static ErrorCode entityMetaDataNotExistError() {
        return createMetaErrorCode("entityMetaDataNotExist", "");
    }

    public static ErrorCode appMetaDataNotExistError() {
        return createMetaErrorCode("appMetaDataNotExist", "");
    }

    /**
     * General helper: prepends "bos.wf." to the name and passes the message unchanged, so a
     * template with placeholders stays unformatted. For example, create("idIsNull", text) gives
     * the code "bos.wf.idIsNull".
     */
    private static ErrorCode create(String errorCode, String message) {
        return new ErrorCode("bos.wf." + errorCode, message);
    }

    /**
     * Overload for resource-bundle text: getAdminLangError first resolves it to one language, and
     * a null message becomes "" rather than failing.
     */
    private static ErrorCode create(String errorCode, ILocaleString message) {
        String msg = getAdminLangError(message);
        return new ErrorCode("bos.wf." + errorCode, msg);
    }

    private static ErrorCode createMetaErrorCode(String errorCode, String message) {
        return new ErrorCode("bos." + errorCode, message);
    }


    /**
     * Each family below repeats this two-overload pattern. The String version uses the message
     * verbatim, and the ILocaleString version first reduces it through getAdminLangError; only the
     * namespace prefix differs between families.
     */
    private static ErrorCode createJobErrorCode(String errorCode, String message) {
        return new ErrorCode("bos.wf.job." + errorCode, message);
    }
    
    private static ErrorCode createJobErrorCode(String errorCode, ILocaleString message) {
        String msg = getAdminLangError(message);
        return new ErrorCode("bos.wf.job." + errorCode, msg);
    }

    private static ErrorCode createRPAErrorCode(String errorCode, String message) {
        return new ErrorCode("bos.wf.rpa." + errorCode, message);
    }

    private static ErrorCode createRPAErrorCode(String errorCode, ILocaleString message) {
        String msg = getAdminLangError(message);
        return new ErrorCode("bos.wf.rpa." + errorCode, msg);
    }

    private static ErrorCode createErrorCodeForMessage(String errorCode, String message) {
        return new ErrorCode("bos.wf.msg." + errorCode, message);
    }

    private static ErrorCode createErrorCodeForMessage(String errorCode, ILocaleString message) {
        String msg = getAdminLangError(message);
        return new ErrorCode("bos.wf.msg." + errorCode, msg);
    }

    private static ErrorCode createConfigErrorCode(String errorCode, String message) {
        return new ErrorCode("bos.wf.config." + errorCode, message);
    }

    private static ErrorCode createConfigErrorCode(String errorCode, ILocaleString message) {
        String msg = getAdminLangError(message);
        return new ErrorCode("bos.wf.config." + errorCode, msg);
    }

    private static ErrorCode createRuntimeErrorCode(String errorCode, String message) {
        return new ErrorCode("bos.wf.runtime." + errorCode, message);
    }

    private static ErrorCode createRuntimeErrorCode(String errorCode, ILocaleString message) {
        String msg = getAdminLangError(message);
        return new ErrorCode("bos.wf.runtime." + errorCode, msg);
    }

    private static ErrorCode createEngineStateErrorCode(String errorCode, String message) {
        return new ErrorCode("bos.wf.engineState." + errorCode, message);
    }

    private static ErrorCode createEngineStateErrorCode(String errorCode, ILocaleString message) {
        String msg = getAdminLangError(message);
        return new ErrorCode("bos.wf.engineState." + errorCode, msg);
    }

    private static ErrorCode createAddressingProcessErrorCode(String errorCode, String message) {
        return new ErrorCode("bos.wf.addressing." + errorCode, message);
    }

    private static ErrorCode createAddressingProcessErrorCode(String errorCode, ILocaleString message) {
        String msg = getAdminLangError(message);
        return new ErrorCode("bos.wf.addressing." + errorCode, msg);
    }

    /**
     * Participant namespace "bos.wf.participant.", used by the parser, model-save and
     * empty-participant factories above.
     */
    private static ErrorCode createParticipantErrorCode(String errorCode, String message) {
        return new ErrorCode("bos.wf.participant." + errorCode, message);
    }

    private static ErrorCode createParticipantErrorCode(String errorCode, ILocaleString message) {
        String msg = getAdminLangError(message);
        return new ErrorCode("bos.wf.participant." + errorCode, msg);
    }

    private static ErrorCode createBizErrorCode(String errorCode, String message) {
        return new ErrorCode("bos.wf.biz." + errorCode, message);
    }

    private static ErrorCode createBizErrorCode(String errorCode, ILocaleString message) {
        String msg = getAdminLangError(message);
        return new ErrorCode("bos.wf.biz." + errorCode, msg);
    }

    /**
     * Task namespace "bos.wf.task."; the pre-formatted factories call this String overload with
     * finished text.
     */
    private static ErrorCode createTaskErrorCode(String errorCode, String message) {
        return new ErrorCode("bos.wf.task." + errorCode, message);
    }

    private static ErrorCode createTaskErrorCode(String errorCode, ILocaleString message) {
        String msg = getAdminLangError(message);
        return new ErrorCode("bos.wf.task." + errorCode, msg);
    }

    /**
     * Biz family with two positional slots: %1$s is the operation and %2$s the reason.
     */
    public static ErrorCode businessOperationError() {
        return createBizErrorCode("businessOperationError",
                ResManager.getLocaleString("执行业务操作“%1$s”时发生异常，原因：%2$s。", "WFErrorCode_105", "bos-wf-engine"));
    }

    public static ErrorCode parseFreeFlowProcessError() {
        return createTaskErrorCode("parseFreeFlowProcessError",
                ResManager.getLocaleString("自由流程模型出错，请检查流程参数是否正确。", "WFErrorCode_115", "bos-wf-engine"));
    }

    public static ErrorCode objectNotFoundError() {
        return create("objectNotFoundError",
                ResManager.getLocaleString("业务对象可能已经被删除，查询不到：%1$s，%2$s。", "WFErrorCode_121", "bos-wf-engine"));
    }

    /**
     * The code keeps the method's lower-case name, while stopProcessWhenNextPersonEmptyError below
     * uses a capitalized code name, "StopProcessWhenNextPersonEmptyError".
     */
    public static ErrorCode stopProcessWhenNextPersonEmptyConfigError() {
        return createRuntimeErrorCode("stopProcessWhenNextPersonEmptyConfigError",
                ResManager.getLocaleString("流程指定节点参与人配置有误。",
                        "WFErrorCode_127", "bos-wf-engine"));
    }

    /**
     * %1$s takes the process number and %2$s the node name.
     */
    public static ErrorCode stopProcessWhenNextPersonEmptyError() {
        return createRuntimeErrorCode("StopProcessWhenNextPersonEmptyError",
                ResManager.getLocaleString("下一步节点参与人不能为空，不能进入流程，请联系流程管理员。详细信息：流程编码“%1$s”，节点名称“%2$s”。",
                        "WFErrorCode_123", "bos-wf-engine"));
    }

    /**
     * This check and the next two share the code "bos.wf.runtime.checkAssignPersonRul"; only the
     * message tells which rule failed.
     */
    public static ErrorCode stopProcessWhenAfterPersonStrategyNotNodes() {
        return createRuntimeErrorCode("checkAssignPersonRul",
                ResManager.getLocaleString("当前节点未配置要指定人员的后续节点，请联系流程管理员。",
                        "WFErrorCode_136", "bos-wf-engine"));
    }

    public static ErrorCode stopProcessWhenAfterPersonStrategyNotSingle() {
        return createRuntimeErrorCode("checkAssignPersonRul",
                ResManager.getLocaleString("节点参与人多于一人时不能提交，请联系管理员修改节点参与人控制策略。",
                        "WFErrorCode_125", "bos-wf-engine"));
    }

    public static ErrorCode stopProcessWhenAfterPersonStrategyIsEmpty() {
        return createRuntimeErrorCode("checkAssignPersonRul",
                ResManager.getLocaleString("节点参与人不能为空，请联系管理员修改节点参与人控制策略。",
                        "WFErrorCode_128", "bos-wf-engine"));
    }

    public static ErrorCode billPageAttributeConfigErrorForMetadataNotExist() {
        return create("billPageAttributeConfigErrorForMetadataNotExist",
                ResManager.getLocaleString("请配置“%s”的元数据。",
                        "WFErrorCode_129", "bos-wf-engine"));
    }

    /**
     * Formats at once: the given numbers string fills the single %s slot. The code is
     * "bos.wf.sameEntityMobileBillSummaryCfgExist", not the method name.
     */
    public static ErrorCode existsSameEntityMBSummaryError(String mBillSummaryCfgNumbers) {
        LocaleString msg = ResManager.getLocaleString("单据摘要设置“%s”已经存在。", "WFErrorCode_131", "bos-wf-engine");
        String message = getAdminLangError(msg);
        return create("sameEntityMobileBillSummaryCfgExist", String.format(message,
                mBillSummaryCfgNumbers));
    }

    /**
     * Same immediate formatting as above, under the code
     * "bos.wf.notSameEntityMobileBillSummaryCfgExist".
     */
    public static ErrorCode existsNotSameEntityMBSummaryError(String notSamemBillSummaryCfgNumbers) {
        LocaleString msg = ResManager.getLocaleString("单据摘要设置“%s”已经存在，但对应的单据实体或摘要模板不相同。", "WFErrorCode_132", "bos-wf-engine");
        String message = getAdminLangError(msg);
        return create("notSameEntityMobileBillSummaryCfgExist", String.format(message,
                notSamemBillSummaryCfgNumbers));
    }

    /**
     * Resolved and formatted here with the coordinate name, and passed as finished text to the
     * task String overload.
     */
    public static ErrorCode participantIsNullForCoordinateError() {
        LocaleString msg = ResManager.getLocaleString("协办参与人为空。", "WFErrorCode_133", "bos-wf-engine");
        String message = getAdminLangError(msg);
        return createTaskErrorCode("participantIsNullForCoordinateError", String.format(message,
                WfConfigurationUtil.getCoordinateName()));
    }

    /**
     * Formats three positional slots: %1$s gets assignorName, and both %2$s and %3$s get
     * trusteeName. For example, assignorName "A" and trusteeName "B" fill the slots with A, B, B.
     */
    public static ErrorCode existsMutualDelegateError(String assignorName, String trusteeName) {
        LocaleString msg = ResManager.getLocaleString("“%1$s”已经是“%2$s”的受托人，不能再委托“%3$s”",
                "WFErrorCode_134", "bos-wf-engine");
        String message = getAdminLangError(msg);
        return create("existsMutualDelegate", String.format(message, assignorName,
                trusteeName, trusteeName));
    }

    /**
     * Two slots, filled here: %1$s with the assignor and %2$s with the trustee; the code is
     * "bos.wf.existsDelegateRing".
     */
    public static ErrorCode existsDelegateRingError(String assignorName, String trusteeName) {
        LocaleString msg = ResManager.getLocaleString("“%1$s”不能委托“%2$s”，原因：委托设置不能形成委托关系之间的闭环，如：A委托B，B委托C，此时C不能委托A。",
                "WFErrorCode_135", "bos-wf-engine");
        String message = getAdminLangError(msg);
        return create("existsDelegateRing", String.format(message, assignorName,
                trusteeName));
    }

    /**
     * Three positional slots, in order: entity number, business key and trace number.
     */
    public static ErrorCode bizTraceNoDuplicated() {
        return create("bizTraceNoDuplicated",
                ResManager.getLocaleString("业务跟踪号重复，请在单据流程属性设置中检查业务跟踪号设置。entityNumber:%1$s,businessKey:%2$s,bizTraceNo:%3$s。",
                        "WFErrorCode_124", "bos-wf-engine"));
    }

    /**
     * Uses the code "bos.wf.botpCalcExcpetion", the same as botpCalcExcpetion below, although the
     * text concerns data aggregation.
     */
    public static ErrorCode aggregationError() {
        return create("botpCalcExcpetion",ResManager.getLocaleString("数据聚合出现异常，原因%s", "WFErrorCode_163", "bos-wf-engine"));
    }

    /**
     * Seven positional slots, in order: conversion type, source bill in two parts (%2$s-%3$s),
     * target bill, source node, target node and reason.
     */
    public static ErrorCode botpCalcExcpetion() {
        return create("botpCalcExcpetion",
                ResManager.getLocaleString("BOTP转换时出现异常。转换类型“%1$s”，源单“%2$s-%3$s”，目标单“%4$s”，源节点“%5$s”，目标节点“%6$s”。错误原因：%7$s",
                        "WFErrorCode_151", "bos-wf-engine"));
    }

    public static ErrorCode billCalcExcpetion() {
        return create("billCalcExcpetion",
                ResManager.getLocaleString("单据计算时出现异常。转换类型“%1$s”，源单“%2$s-%3$s”，目标单“%4$s”，源节点“%5$s”，目标节点“%6$s”。错误原因:%7$s。",
                        "WFErrorCode_152", "bos-wf-engine"));
    }

    /**
     * Five positional slots: calculation type, filter entity number, filter condition, count
     * before filtering and count after.
     */
    public static ErrorCode targetBillFilterException() {
        return create("targetBillFilterException",
                ResManager.getLocaleString("目标单过滤异常，没有找到符合条件的单据，请检查目标单过滤条件配置。单据计算类型“%1$s”，过滤条件实体编码“%2$s”，过滤条件“%3$s”，过滤之前的数量“%4$s”，过滤后的数量“%5$s”。",
                        "WFErrorCode_162", "bos-wf-engine"));
    }

    /**
     * Three slots: the flowing bill, the target node and that node's bill.
     */
    public static ErrorCode entityNotMatchError() {
        return create("entityNotMatchError",
                ResManager.getLocaleString("流转单据“%1$s”和目标节点“%2$s”的单据“%3$s”不一致，可能未配置单据计算或单据转换。",
                        "WFErrorCode_153", "bos-wf-engine"));
    }

    /**
     * The text comes from WFMultiLangConstants rather than from a template in this class.
     */
    public static ErrorCode taskSuspendedError() {
        return  create("taskSuspendedError", WFMultiLangConstants.getTaskSuspendedInfo());
    }

    /**
     * The method is named createProcessNotExistError, but the code is
     * "bos.wf.processNotExistError"; %1$s takes the node and %2$s the sub-process.
     */
    public static ErrorCode createProcessNotExistError() {
        return create("processNotExistError",
                ResManager.getLocaleString("节点“%1$s”绑定的子流程“%2$s”不存在。",
                        "WFErrorCode_154", "bos-wf-engine"));
    }

    public static ErrorCode createProcessEmptyError() {
        return create("createProcessEmptyError",
                ResManager.getLocaleString("节点[%s]未绑定流程.", "WFErrorCode_140", "bos-wf-engine"));
    }

    public static ErrorCode createEngineSuspendError() {
        return create("createEngineSuspendError",
                ResManager.getLocaleString("流程已经挂起，不能添加信息。", "WFErrorCode_143", "bos-wf-engine"));
    }

    /**
     * Same seven-slot order as botpCalcExcpetion, under the code "bos.wf.billCalcEmptyExcpetion".
     */
    public static ErrorCode billCalcEmptyExcpetion() {
        return create("billCalcEmptyExcpetion",
                ResManager.getLocaleString("未计算出目标单，转换类型“%1$s”，源单“%2$s-%3$s”，目标单“%4$s”，源节点“%5$s”，目标节点“%6$s”，错误原因:“%7$s”。",
                        "WFErrorCode_155", "bos-wf-engine"));
    }

    public static ErrorCode cannotCloseAuditFlowTask() {
        return create("cannotCloseAuditFlowTask",
                ResManager.getLocaleString("单据“%s”的审批流人工任务不能关闭。",
                        "WFErrorCode_145", "bos-wf-engine"));
    }

    /**
     * Four slots: the three parts of the bill identifier, then the reason; the code is
     * "bos.wf.mountException".
     */
    public static ErrorCode getMountException() {
        return create("mountException",
                ResManager.getLocaleString("单据“%1$s-%2$s-%3$s”尝试挂载失败，失败原因“%4$s”。",
                        "WFErrorCode_146", "bos-wf-engine"));
    }

    public static ErrorCode getMountRelationException() {
        return create("mountRelationException",
                ResManager.getLocaleString("单据“%1$s-%2$s”挂载关系图时失败，失败原因“%3$s”。",
                        "WFErrorCode_147", "bos-wf-engine"));
    }

    /**
     * Three slots: the process, the cycle count reached and the node where the process was
     * suspended.
     */
    public static ErrorCode createCycleNumbersExceedError() {
        return create("createCycleNumbersExceedError",
                ResManager.getLocaleString("流程“%1$s”驳回成圈循环次数已经达到%2$s次，超过阈值。在节点“%3$s”异常挂起。",
                        "WFErrorCode_149", "bos-wf-engine"));
    }

    /**
     * The text comes from WFLicenseUtil at call time, under "bos.wf.licenseExceedLimitException".
     */
    public static ErrorCode licenseExceedLimitException() {
        return create("licenseExceedLimitException", WFLicenseUtil.getExceedLimitNotice());
    }

    public static ErrorCode executeLifecycleListenerException() {
        return create("executeLifecycleListenerException",
                ResManager.getLocaleString("执行生命周期监听失败，原因：%s", "WFErrorCode_160", "bos-wf-engine"));
    }

    public static ErrorCode executeCleanerException() {
        return create("executeCleanerException",
                ResManager.getLocaleString("框架清理执行失败，错误原因：%s", "WFErrorCode_161", "bos-wf-engine"));
    }
    /**
     * The code is "bos.wf.errorJSONFormat"; %s takes the rejected JSON text.
     */
    public static ErrorCode createErrorJSONFormat(){
        return create("errorJSONFormat",
                ResManager.getLocaleString("错误的JSON格式[%s].", "WFErrorCode_165", "bos-wf-engine"));

    }
    /**
     * Uses the resource key "TaskErrorCode_21" rather than a WFErrorCode_ key; the code is
     * "bos.wf.task.verifyNotPassError", with three slots: an item, the task and the reason.
     */
    public static ErrorCode verifyNotPassError(){
        return createTaskErrorCode("verifyNotPassError",ResManager.getLocaleString("[%1$s]任务[%2$s]未通过校验，原因[%3$s]。","TaskErrorCode_21", "bos-wf-engine"));
    }

    /**
     * Both cross-tenant factories produce the same code, "bos.wf.crossTenant"; only the message
     * separates a token check from a token fetch.
     */
    public static ErrorCode crossTenantTokenCheckError() {
        return create("crossTenant", ResManager.getLocaleString("跨租户校验token有效性出错，错误原因：%s", "WFErrorCode_166",
                "bos-wf-engine"));
    }

    public static ErrorCode crossTenantTokenGetError() {
        return create("crossTenant", ResManager.getLocaleString("跨租户获取token出错，错误原因：%s", "WFErrorCode_167",
                "bos-wf-engine"));
    }

    /**
     * Fixed text with no placeholder, code "bos.wf.sendMessageLimited".
     */
    public static ErrorCode sendMessageLimitedError() {
        return create("sendMessageLimited",
                ResManager.getLocaleString("系统内业务发送消息并发数量超过上限，请稍后重试。",
                        "WFErrorCode_168", "bos-wf-engine"));
    }

    /**
     * Two slots: %1$s is the item and %2$s the action that is not allowed.
     */
    public static ErrorCode isNotFlowTask() {
        return create("isNotFlowTask", ResManager.getLocaleString("[%1$s]不是流程任务，不允许%2$s。",
                "WFErrorCode_169", "bos-wf-engine"));
    }
    
    

    /**
     * Picks the language for a locale string. Outside a job context, when WfTraceType.getOrCreate
     * returns null or its job info is null, it returns localeString.toString(). Inside a job it
     * uses the configured workflow admin language, or Lang.defaultLang() when none is set. It
     * falls back to toString() when the string has no entry for that language name, so one
     * template can resolve to different languages depending on the thread that builds the error.
     */
    public static String getAdminLangError(ILocaleString localeString) {
        // Null input yields an empty string, so the ILocaleString helpers never hand ErrorCode a
        // null message from this path.
        if (localeString == null) {
            return "";
        }
        //获取trace信息为空
        WfTraceType wfTraceType = WfTraceType.getOrCreate();
        if (wfTraceType == null) {
            return localeString.toString();
        }
        //JobInfo为空
        if (wfTraceType.getJobInfo() == null) {
            return localeString.toString();
        }
        Lang wfAdminLang = WfConfigurationUtil.getWFAdminLang();
        if (wfAdminLang == null) {
            wfAdminLang = Lang.defaultLang();
        }
        // The lookup key is Lang.name(); if no text is stored under that name, the toString()
        // result is returned instead.
        return localeString.getOrDefault(wfAdminLang.name(), localeString.toString());
    }

    /**
     * Loads its text with ResManager.loadKDString rather than getLocaleString; the code is
     * "bos.wf.runtime.conditonSaveError", with fixed text and no placeholder.
     */
    public static ErrorCode conditonSaveError() {
        return createRuntimeErrorCode("conditonSaveError",ResManager.loadKDString("数据更新失败，此Job可能已经被执行或被删除。", "WFConditonSaveException_1", "bos-wf-engine")); 
     }

}
