/*
 * Builds workflow engine exceptions that carry a readable context message naming the process,
 * node, business key and task where they arose. It also pulls an error code and message out of
 * nested exception chains, and decides what happens to a job that failed. Most factory methods
 * build or reuse a WFEngineException subtype and hand it, together with whatever execution, task,
 * job or message object is at hand, to setExpContext. That method fills the ids from the object's
 * runtime type. getBizErrorCodeAndMsg feeds both getErrorCodeAndMsg and the always-retry check in
 * handleJobStrategy. handleJobStrategy and handleEventJobStrategy move failed jobs to timer or
 * dead-letter jobs, while getErrorHandleStrategy picks a strategy by error code.
 */
package kd.bos.workflow.exception;

import java.util.Arrays;
import java.util.List;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.exception.EVTIgnoreRetryException;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.BpmnError;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.bpmn.helper.ErrorPropagation;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.ErrorHandlerStrategy;
import kd.bos.workflow.engine.impl.jobexecutor.IErrorHandlerStrategy;
import kd.bos.workflow.engine.impl.jobexecutor.RetryType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.engine.runtime.Job;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 异常工具类
 */
public class ExceptionUtil {
    
    /**
     * Shared logger for debug traces of extracted error info, the always-retry threshold notice
     * and strategy-config parse failures; it is the only state the class holds.
     */
    private static Log logger = LogFactory.getLog(ExceptionUtil.class);

    /**
     * Wraps any failure of a job into a WFEngineException with context taken from the job.
     * Null-participant, vote-participant, condition-parse and business exceptions are returned
     * unchanged, without re-applying context. The job only yields context when it is a JobEntity;
     * any other Job leaves every context field null.
     */
    public static WFEngineException createContextException(Throwable exception, Job job) {
        if(exception instanceof WFNullParticipantException || exception instanceof WFVoteParticipantException
                || exception instanceof WFConditionParseException || exception instanceof WFBizException) {
            return (WFEngineException) exception;
        }
        // Any other WFEngineException is reused as is, so its subtype and error code survive and
        // only its context is overwritten.
        WFEngineException engineException = null;
        if(exception instanceof WFEngineException) {
            engineException = (WFEngineException) exception;
        }
        else {
            // Foreign exceptions are wrapped with a localized system-level message that embeds the
            // original message and keep the original as cause; a null message is rendered by
            // String.format as the text "null".
            engineException = new WFEngineException(
                    String.format(ResManager.loadKDString("系统级异常，原因：%s", "ExceptionUtil_1", "bos-wf-engine", new Object[0]), (Object)exception.getMessage()),
                    exception);
        }
        // Runs after the exception is chosen so both reused and newly wrapped exceptions get the
        // job's process and element ids.
        setExpContext(engineException, job, null);
        return engineException;
    }
    /**
     * Chooses the exception type from the current flow element. An add-sign node yields
     * WFAddSignNoElementException, which uses the participant-parse error code and a "retry later"
     * message. Any other node yields the null-participant exception naming the node. With no
     * current element the name is an empty string, so the message reads with no node name inside
     * it.
     */
    public static WFNullParticipantException createWFNullParticipantException(DelegateExecution execution) {
        FlowElement element = execution.getCurrentFlowElement();
        // 当前节点是加签节点时，异常做特殊处理
        if (element != null && element.isAddSign()) {
            WFAddSignNoElementException exp = new WFAddSignNoElementException(null,
                    WFErrorCode.participantParseError(),
                    ResManager.loadKDString("未获取到加签节点信息，请稍后重试。","ExceptionUtil_23", "bos-wf-engine", new Object[0]));
            setExpContext(exp, execution, null);
            return exp;
        }
        WFNullParticipantException exp = new WFNullParticipantException(null,
                WFErrorCode.participantIsNull(),
                String.format(ResManager.loadKDString("请重新设置%s节点的参与人。","ExceptionUtil_20", "bos-wf-engine", new Object[0]),element == null?"":element.getName()));
        setExpContext(exp, execution, null);
        return exp;
    }

    /**
     * Attaches context to an exception built elsewhere and returns the same instance. The passed
     * object is mutated, and a VariableScope only contributes context when its runtime type is one
     * that setExpContext recognizes.
     */
    public static WFNullParticipantException createWFNullParticipantException(
    		WFNullParticipantException exp, VariableScope execution) {
        setExpContext(exp, execution, null);
        return exp;
    }
    
    /**
     * The message takes the node name as %1$s and the participant count as %2$s, so a node named
     * Approve with num 3 asks to reset Approve's participants and reports 3 of them.
     */
    public static WFVoteParticipantException createWFVoteParticipantException(DelegateExecution execution, int num) {
        FlowElement element = execution.getCurrentFlowElement();
        WFVoteParticipantException exp = new WFVoteParticipantException(null,
                WFErrorCode.voteParticipantError(),
                String.format(ResManager.loadKDString("请重新设置%1$s节点的参与人，目前有%2$s个参与人。","ExceptionUtil_21", "bos-wf-engine", new Object[0]), element.getName(), num));
        setExpContext(exp, execution, null);
        return exp;
    }
    
    /**
     * 建立条件表达式解析异常对象，自动设置异常上下文
     * 
     * @param expression
     *            表达式
     * @param variableScope
     *            异常上下文
     * @param e
     *            抛出的异常
     * @return WFConditionParseException对象
     */
    public static WFConditionParseException createWFConditionParseException(String expression,
            VariableScope variableScope, Throwable e) {
        // The cause e is kept as the exception's cause and its message is passed as an extra
        // argument. e must therefore be non-null, since its message is read here.
        WFConditionParseException exp = new WFConditionParseException(e, WFErrorCode.conditionParseError(), String.format(ResManager.loadKDString("表达式“%s”解析错误，请重新设置条件规则。","ExceptionUtil_22", "bos-wf-engine", new Object[0]), expression),e.getMessage());
        setExpContext(exp, variableScope, e);
        return exp;
    }

    /**
     * 建立业务异常，自动设置异常上下文
     * 
     * @param opNum
     *            操作编码
     * @param entityNumber
     *            实体编码
     * @param params
     *            业务操作参数
     * @param context
     *            异常上下文
     * @param e
     *            异常
     * @param errCode
     *            错误码
     * @return WFBizException对象
     */
    public static WFBizException createBusinessException(String opNum, String entityNumber, Object[] params,
            Object context, Throwable e, ErrorCode errCode) {
        // Wraps e with the caller's error code first, so the delegated overload sees a
        // WFBizException and reuses it instead of applying the generic unknown-operation code.
        WFBizException bizExp = new WFBizException(e, errCode, e.getMessage());
        return createBusinessException(opNum, entityNumber, params, context, bizExp);
    }
    
    public static WFBizException createBusinessException(String opNum, String entityNumber, Object[] params,
            Object context, Throwable e) {
        WFBizException bizExp = null;
        // A WFBizException passed in is reused, so the error code chosen where it was created is
        // kept.
        if (e instanceof WFBizException) {
            bizExp = (WFBizException) e;
        } else {
            // Other causes are wrapped twice: first in a KDBizException coded
            // "bizOperationUnKnowError" whose "%s" format takes e's message, then in a
            // WFBizException. That code is in getBizErrorCodeAndMsg's list, so extraction steps
            // past this wrapper to e itself.
            KDBizException kdBizExp = new KDBizException(e, new ErrorCode("bizOperationUnKnowError", "%s"),
                    new Object[] { e.getMessage() });
            bizExp = new WFBizException(kdBizExp, WFErrorCode.businessUnknowOperationError(), e.getMessage());
        }
        // setExpContext replaces the context message, so it must run before the entity and
        // operation details are appended to that message below.
        setExpContext(bizExp, context, e);
        StringBuilder msg = new StringBuilder();
        // Params are joined with commas, e.g. {"a", 1} gives "a,1"; null or empty params leave an
        // empty string in the message.
        if (params != null && params.length > 0) {
            msg.append(StringUtils.join(params, ','));
        }
        bizExp.setContextMsg(String.format(ResManager.loadKDString("%1$s，调用实体操作时的信息如下：实体编码：%2$s，操作编码：%3$s，参数：%4$s。","ExceptionUtil_8", "bos-wf-engine", new Object[0]),
        		bizExp.getContextMsg(), entityNumber, opNum, msg));
        return bizExp;
    }

    public static WFBizException createBusinessException(Object context,
             Throwable e, String listener, ErrorCode errCode) {
        // Same pattern as the error-code overload above: wrap with the given code, then let the
        // listener overload reuse the WFBizException.
        WFBizException bizExp = new WFBizException(e, errCode, e.getMessage());
        return createBusinessException(context, bizExp, listener);
    }
    
    public static WFBizException createBusinessException(Object context,
            Throwable e, String listener) {
        WFBizException bizExp = null;
        if (e instanceof WFBizException) {
            bizExp = (WFBizException) e;
        } else {
            KDBizException kdBizExp = new KDBizException(e, new ErrorCode("bizOperationUnKnowError", "%s"),
                    new Object[] { e.getMessage() });
            bizExp = new WFBizException(kdBizExp, WFErrorCode.businessUnknowOperationError(), e.getMessage());
        }
        // The context message is built first, then the plugin name is added after a comma. For a
        // context that setExpContext does not recognize, the result starts with a bare comma.
        setExpContext(bizExp, context, e);
        StringBuilder msg = new StringBuilder();
        msg.append(bizExp.getContextMsg()).append(',');
        msg.append(String.format(ResManager.loadKDString("调用插件[%s]","ExceptionUtil_12", "bos-wf-engine", new Object[0]), listener));
        bizExp.setContextMsg(msg.toString());
        return bizExp;
    }
    /**
     * 创建消息服务异常
     *
     * @param context   异常上下文
     * @param cause     异常
     * @param errorCode 错误码，来自message服务
     * @param args      异常参数
     * @return 消息服务的异常信息
     */
    public static WFMessageServiceException createWFMessageServiceException(Object context, Throwable cause, ErrorCode errorCode, Object... args) {

        WFMessageServiceException exception;

        // A null or empty args array means there are no format arguments, so the cause's message
        // is used as the single argument. A null cause falls back to an empty string.
        if (null == args || 0 == args.length) {

            // 如果是空数组，就传进去 cause.getMessage()，若cause为null，传进去空字符串
            exception = new WFMessageServiceException(cause, errorCode, null != cause ? cause.getMessage() : "");

        } else {    // 异常参数不是空数组

            exception = new WFMessageServiceException(cause, errorCode, args);
        }

        // Still sets element id, business key and process ids, even though the composed context
        // message is replaced on the next step by the no-solution tip.
        setExpContext(exception, context, null);

        exception.setContextMsg(WFMultiLangConstants.getNoSolutionTip());
        return exception;
    }

    /**
     * 创建消息服务异常
     * @param context 异常上下文
     * @param kdException 包含异常码和异常参数的kd异常
     * @return 消息服务的异常信息
     */
    public static WFMessageServiceException createWFMessageServiceException(Object context, KDException kdException) {

        // kdException must be non-null. Its error code and arguments are copied over and it
        // becomes the cause.
        WFMessageServiceException exception = new WFMessageServiceException(kdException, kdException.getErrorCode(), kdException.getArgs());

        setExpContext(exception, context, null);
        exception.setContextMsg(WFMultiLangConstants.getNoSolutionTip());

        return exception;
    }

    /**
     * Reads ids from the context by testing its runtime type against seven classes in turn, then
     * writes them onto exp. It also rebuilds the context message. A null or unrecognized context
     * leaves every field null and sets an empty context message. The third parameter is not read.
     */
    private static void setExpContext(WFEngineException exp, Object context, Throwable e1) {
        String actId = null;
        String businessKey = null;
        String entityNumber = null;
        Long processDefId = null;
        Long processInstanceId = null;
        Long taskId = null;
        ProcessDefinition def = null;
        FlowElement element = null;
        // Execution, pre-computation execution, task, historic task and message contexts all
        // resolve the process definition and flow element through ProcessDefinitionUtil from
        // definition id, instance id and activity id.
        if (context instanceof ExecutionEntityImpl) {
            ExecutionEntityImpl execution = (ExecutionEntityImpl) context;
            actId = execution.getActivityId();
            businessKey = execution.getBusinessKey();
            processDefId = execution.getProcessDefinitionId();
            processInstanceId = execution.getProcessInstanceId();
            def = ProcessDefinitionUtil.getProcessDefinition(execution.getProcessDefinitionId());
            element = ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(),execution.getProcessInstanceId(), execution.getActivityId());
            taskId = execution.getCurrentTaskId();
        } else if (context instanceof PreComputatorExecutionEntityImpl) {
            PreComputatorExecutionEntityImpl execution = (PreComputatorExecutionEntityImpl) context;
            actId = execution.getActivityId();
            businessKey = execution.getBusinessKey();
            processDefId = execution.getProcessDefinitionId();
            processInstanceId = execution.getProcessInstanceId();
            def = ProcessDefinitionUtil.getProcessDefinition(execution.getProcessDefinitionId());
            element = ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(),execution.getProcessInstanceId(), execution.getActivityId());
            taskId = execution.getCurrentTaskId();
        } else if (context instanceof TaskEntityImpl) {
            TaskEntityImpl task = (TaskEntityImpl) context;
            // Tasks supply their task definition key as the activity id and their own id as the
            // task id.
            actId = task.getTaskDefinitionKey();
            businessKey = task.getBusinessKey();
            processDefId = task.getProcessDefinitionId();
            processInstanceId = task.getProcessInstanceId();
            def = ProcessDefinitionUtil.getProcessDefinition(task.getProcessDefinitionId());
            element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),task.getProcessInstanceId(), task.getTaskDefinitionKey());
            taskId = task.getId();
        } else if (context instanceof HistoricTaskInstanceEntityImpl) {
            HistoricTaskInstanceEntityImpl hisTask = (HistoricTaskInstanceEntityImpl) context;
            actId = hisTask.getTaskDefinitionKey();
            businessKey = hisTask.getBusinessKey();
            processDefId = hisTask.getProcessDefinitionId();
            processInstanceId = hisTask.getProcessInstanceId();
            def = ProcessDefinitionUtil.getProcessDefinition(hisTask.getProcessDefinitionId());
            element = ProcessDefinitionUtil.getFlowElement(hisTask.getProcessDefinitionId(),hisTask.getProcessInstanceId(), hisTask.getTaskDefinitionKey());
            taskId = hisTask.getId();
        } else if (context instanceof BusinessModelVariableScope) {
            BusinessModelVariableScope bm = (BusinessModelVariableScope) context;
            businessKey = bm.getBusinessKey();
            entityNumber = bm.getEntityNumber();
        }  else if (context instanceof JobEntity) {
            // Jobs may lack a process definition or element id, so each lookup is guarded by
            // WfUtils.isNotEmpty and skipped when the value is absent. The job is also the only
            // source of an entity number besides the business-model branch.
            AbstractJobEntity job = (AbstractJobEntity) context;
            businessKey = job.getBusinessKey();
            entityNumber = job.getEntityNumber();
            processDefId = job.getProcessDefinitionId();
            processInstanceId = job.getProcessInstanceId();
            if(WfUtils.isNotEmpty(processDefId)) {
                def = ProcessDefinitionUtil.getProcessDefinition(job.getProcessDefinitionId());
            }
            actId = job.getElementId();
            if(WfUtils.isNotEmpty(actId)) {
                element =ProcessDefinitionUtil.getFlowElement(job.getProcessDefinitionId(),job.getProcessInstanceId(),actId);
            }
        }else if (context instanceof MessageContext) {
            MessageContext mc = (MessageContext) context;
            actId = mc.getElementId();
            businessKey = mc.getBusinessKey();
            processDefId = mc.getProcessDefinitionId();
            processInstanceId = mc.getProcessInstanceId();
            def = ProcessDefinitionUtil.getProcessDefinition(mc.getProcessDefinitionId());
            element = ProcessDefinitionUtil.getFlowElement(mc.getProcessDefinitionId(),mc.getProcessInstanceId(), mc.getElementId());
            taskId = mc.getTaskId();
        }
        // Fields are written even when null, which clears any values exp already held.
        exp.setElementId(actId);
        exp.setBusinessKey(businessKey);
        exp.setProcessDefId(processDefId);
        exp.setProcessInstanceId(processInstanceId);

        // Sections are appended in fixed order with no separator: process, node, business key,
        // task id, then instance and definition. A null entity number prints as "null" in the
        // business-key section. A null definition id beside a set instance id prints as "null"
        // through %2$d.
        StringBuilder msg = new StringBuilder();
        if (def != null) {
            msg.append(String.format(ResManager.loadKDString("流程信息:[%1$s,%2$s,%3$s]", "ExceptionUtil_13", "bos-wf-engine",new Object[0]),
            		def.getKey(), def.getName(), def.getVersion()));
        }
        if (element != null) {
            msg.append(String.format(ResManager.loadKDString("节点信息:[%s]", "ExceptionUtil_14", "bos-wf-engine",new Object[0]), element.getName()));
        }
        if (businessKey != null) {
            msg.append(String.format(ResManager.loadKDString("业务主键:[%1$s,实体编码:%2$s]", "ExceptionUtil_15", "bos-wf-engine", new Object[0]),
            		businessKey, entityNumber));
        }
        if (taskId != null) {
            msg.append(String.format(ResManager.loadKDString("任务id:[%d]", "ExceptionUtil_17","bos-wf-engine", new Object[0]), taskId));
        }
        if (processInstanceId != null) {
            msg.append(String.format(ResManager.loadKDString("流程实例:[%1$d],流程定义:[%2$d]", "ExceptionUtil_18", "bos-wf-engine", new Object[0]), processInstanceId, processDefId));
        }
        exp.setContextMsg(msg.toString());
    }
    
    /**
     * Falls back to reading code and message from the exception itself when unwrapping found
     * neither. For example, a plain IllegalStateException("x") gives message "x" with no code.
     */
    public static BizErrorInfo getErrorCodeAndMsg(Throwable exception) {
        BizErrorInfo errorInfo = getBizErrorCodeAndMsg(exception);
        if(WfUtils.isEmpty(errorInfo.getErrCode()) && WfUtils.isEmpty(errorInfo.getErrMsg())) {
            return buildErrorInfo(exception);
        }
        return errorInfo;
    }
    
    public static BizErrorInfo getBizErrorCodeAndMsg(Throwable exception) {
        BizErrorInfo errorInfo =  new BizErrorInfo() ;
        // Only KDException chains are unwrapped; anything else returns an empty info, which
        // getErrorCodeAndMsg then replaces.
        if(!(exception instanceof KDException)) {
            return errorInfo;
        }
        
        
        Throwable actualException = exception.getCause();
        // A direct cause that is a KDBizException with one of these codes is skipped, and the info
        // comes from one level deeper. For example, WFBizException wrapping
        // KDBizException("bizOperationUnKnowError") wrapping RuntimeException("x") yields message
        // "x" and no code.
        List<String> codeList = Arrays.asList(new String[] {"bec.invokeEventPlugin", "wf.invokeBizPlugin",
                "wf.invokeBillRelationMethod", "wf.invokeParseExpression","bos.wf.biz.businessBizOperationError","bizOperationUnKnowError","businessBizOperationError"});
        
        
        if(actualException instanceof KDBizException && ((KDBizException) actualException).getErrorCode()!=null && codeList.contains(((KDBizException) actualException).getErrorCode().getCode())) {
            actualException = actualException.getCause();
            errorInfo = buildErrorInfo(actualException);
            logger.debug(String.format("errorInfo from plugin:%s", errorInfo.toString()));
            return errorInfo;
        }
        // Otherwise the info comes from the direct cause, and both branches build it the same way,
        // differing only in the debug text. A null cause gives an empty info.
        if(actualException instanceof KDException) {
            errorInfo = buildErrorInfo(actualException);
            logger.debug(String.format("errorInfo from KDException:%s", errorInfo.toString()));
        } else {
            errorInfo = buildErrorInfo(actualException);
            logger.debug(String.format("errorInfo from otherException:%s", errorInfo.toString()));
        }
        
        return errorInfo;
    }
    
    /**
     * Takes a code only from a KDException that has an error code. A blank code or message is left
     * unset rather than stored, and a null input gives an empty info.
     */
    private static BizErrorInfo buildErrorInfo(Throwable actualException) {
        BizErrorInfo errorInfo = new BizErrorInfo();
        if(actualException==null) {
            return errorInfo;
        }
        String code = null;
        String message = null;
        if(actualException instanceof KDException && ((KDException)actualException).getErrorCode()!=null) {
            code = ((KDException)actualException).getErrorCode().getCode();
        }
        message = actualException.getMessage();
        if(WfUtils.isNotEmpty(code)) {
            errorInfo.setErrCode(code);
        }
        if(WfUtils.isNotEmpty(message)) {
            errorInfo.setErrMsg(message);
        }
        
        return errorInfo;
    } 
    
    /**
     * Retries when the error code is on the always-retry list within its count limit, or when more
     * than one retry remains and retry() allows it. Otherwise the job goes to the dead-letter job.
     * The returned entity is whatever the job manager produced for the move.
     */
    public static AbstractJobEntity handleJobStrategy(CommandContext commandContext,JobEntity job,Throwable exception) {
        AbstractJobEntity newJobEntity = null;
        boolean alwaysRetry = isAlwaysRetryError(job, exception);
        if (alwaysRetry || (job.getRetries() > 1 && retry(exception))) {
            // 查询是否设置禁止重试配置
            Object val = WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.DENYRETRY);
            if (val != null) {
                if ("true".equalsIgnoreCase(val.toString())) {
                    newJobEntity = commandContext.getJobManager().moveJobToDeadLetterJob(job, exception);
                } else {
                    newJobEntity = commandContext.getJobManager().moveJobToTimerJob(job);
                }
            } else {
                newJobEntity = commandContext.getJobManager().moveJobToTimerJob(job);
            }

        } else {
            newJobEntity = commandContext.getJobManager().moveJobToDeadLetterJob(job, exception);
        }
        return newJobEntity;
    }
    
    /**
     * Needs both an extracted error code and a configured code list; a missing one of either means
     * the job is not always retried.
     */
    private static boolean isAlwaysRetryError(JobEntity job, Throwable exception) {
        BizErrorInfo errorInfo = getBizErrorCodeAndMsg(exception);
        if(WfUtils.isEmpty(errorInfo.getErrCode())) {
            return false;
        }
        String alwaysErrorCode = WfConfigurationUtil.getAlwaysRetryErrorCode();
        if (WfUtils.isEmpty(alwaysErrorCode)) {
            return false;
        }
        
        int count = WfConfigurationUtil.getAlwaysRetryCount();
        // A non-positive configured count falls back to 500.
        count = count <= 0 ? 500 : count;
        
        // Retries are compared by magnitude, so with the default 500 a retries value of -501 or
        // 501 exceeds the limit. That is logged and the job is no longer forced to retry.
        if(Math.abs(job.getRetries()) > count) {
            logger.info(String.format("retryCount reach the max threshold.%s",Math.abs(job.getRetries())));
            return false;
        }
        // The config is a comma-separated list matched case-insensitively, e.g. "E1,e2" matches
        // code "E2".
        return WfUtils.stringToStringCollection(alwaysErrorCode, ",").stream().anyMatch(errorInfo.getErrCode()::equalsIgnoreCase);
    }

    /**
     * Returns null when the job is left where it is; otherwise it returns the entity the event job
     * manager produced. The do-nothing strategy wins over every exception type, and the exception
     * checks run before the retry strategy is consulted.
     */
    public static AbstractJobEntity handleEventJobStrategy(CommandContext commandContext, EvtJobEntity job, Throwable exception, String errorStrategy) {

        if (EventDispatchContext.ERRORSTRATEGY_DONOTHING.equals(errorStrategy)){
            return null;
        }
        //指定忽略异常
        if (exception instanceof EVTIgnoreRetryException) {
            // An ignore-retry exception either leaves the job untouched or sends it straight to
            // dead letter, depending on its isIfDothing flag.
            if (((EVTIgnoreRetryException)exception).isIfDothing()) {
                return null;
            } else {
                return commandContext.getEvtJobManager().moveEvtJobToDeadLetterJob(job, exception);
            }
        } else if (exception instanceof WFRequestTimeoutException) {
            // Request timeouts go to dead letter under any strategy other than do-nothing, with no
            // retry.
            return commandContext.getEvtJobManager().moveEvtJobToDeadLetterJob(job, exception);
        }

        AbstractJobEntity newJobEntity = null;
        if (EventDispatchContext.ERRORSTRATEGY_RETRY.equals(errorStrategy)){
            // Under the retry strategy a job with one or fewer retries left goes to dead letter;
            // e.g. retries 2 schedules a timer job and retries 1 does not.
            if (job.getRetries() <= 1) {
                newJobEntity = commandContext.getEvtJobManager().moveEvtJobToDeadLetterJob(job, exception);
            } else {
                newJobEntity = commandContext.getEvtJobManager().moveEvtJobToTimerJob(job);
            }
        } else {
            newJobEntity = commandContext.getEvtJobManager().moveEvtJobToDeadLetterJob(job, exception);
        }
        return newJobEntity;
    }

    /**
     * Returns false whenever WfUtils.isTesting() is true. WFEngineExceptions decide through their
     * own needsRetry(), and any other exception allows a retry.
     */
    private static boolean retry(Throwable exception) {
        if (WfUtils.isTesting()) {
            return false;
        }
        if (exception instanceof WFEngineException) {
            return ((WFEngineException) exception).needsRetry();
        }
        return true;
    }
    
    public static WFOutSetException createWFOutSetException(FlowNode flowNode,
            List<SequenceFlow> outgoingSequenceFlows, DelegateExecution execution) {
        StringBuilder flows = new StringBuilder();
        // Each flow is listed by name, or by id when the name is empty, and each is followed by a
        // comma. Flows named "Yes" plus an unnamed "flow2" give "Yes,flow2,", and an empty list
        // gives "".
        for (SequenceFlow s : outgoingSequenceFlows) {
            if (WfUtils.isNotEmpty(s.getName())) {
                flows.append(s.getName()).append(',');
            } else {
                flows.append(s.getId()).append(',');
            }
        }
        WFOutSetException exp = new WFOutSetException(WFErrorCode.outSetError(),
                new String[] { flowNode.getName(), flows.toString() });
        setExpContext(exp, execution, null);
        return exp;
    }
    
    /**
     * Strips every leading WFEngineException layer and returns the first cause of another type. A
     * chain that ends in a WFEngineException with no cause gives null, and a null input returns
     * null.
     */
    public static Throwable getRealBizException(Throwable t) {
        while(t instanceof WFEngineException) {
            t = t.getCause();
        }
        return t;
    }
    
    /**
     * With a null exception, or one without an error code, the default inner code and an empty
     * message are used. ErrorPropagation.propagateError decides whether a boundary event on the
     * execution catches the resulting BpmnError. The stack trace is logged only on a match.
     */
    public static boolean matchBoundryException(KDBizException e,ExecutionEntity execution) {
        boolean matchError = false;
        String errorCode = WFErrorCode.DEFAULTINNERCODE;
        String message = "";
        if (e != null && e.getErrorCode()!=null && WfUtils.isNotEmpty(e.getErrorCode().getCode())) {
            errorCode = e.getErrorCode().getCode();
            message = e.getMessage();
        }
        matchError = ErrorPropagation.propagateError(new BpmnError(errorCode, message), execution, e);
        if(matchError) {
            logger.debug(String.format("满足边界异常条件，异常编码[%1$s],异常信息[%2$s]", errorCode,WfUtils.getExceptionStacktrace(e)));
        }
        return matchError;
    }
    
    /**
     * 获取异常策略
     * @param job 执行的作业
     * @param e 异常
     */
    public static ErrorHandlerStrategy getErrorHandleStrategy(ExecuteJob job,Throwable e) {

        // For no-code flows, checked through the historic instance's processtype field, a job
        // whose handler type needs exception handling gets a TERMINATE strategy at once, ahead of
        // any configured strategy.
        if (job instanceof JobEntity) {
            JobEntity jobEntity = (JobEntity) job;
            Long procInstId = jobEntity.getProcessInstanceId();
            WorkflowService workflowService = ServiceFactory.getService(WorkflowService.class);
            RepositoryService repositoryService = workflowService.getRepositoryService();
            HistoricProcessInstanceEntity historicProcess = (HistoricProcessInstanceEntity) repositoryService.findEntityById(procInstId,
                    "wf_hiprocinst", "processtype");
            if (historicProcess != null && ModelType.NoCodeFlow.name().equals(historicProcess.getProcessType())) {
                if (RuntimeUtil.needHandleException(job.getJobHandlerType())) {
                    ErrorHandlerStrategy strategy = new ErrorHandlerStrategy();
                    strategy.setRetryType(RetryType.TERMINATE.getCode());
                    return strategy;
                }
            }
        }

        // Configured strategies are matched against the unwrapped exception's code, so
        // WFEngineException wrappers do not hide the business code.
        Throwable realException = getRealBizException(e);

        String errCode = null;
        if (realException instanceof KDException && ((KDException) realException).getErrorCode() != null) {
            errCode = ((KDException) realException).getErrorCode().getCode();
            String errors = WfConfigurationUtil.getErrorCodeStrategy();
            if (WfUtils.isNotEmpty(errCode) && WfUtils.isNotEmpty(errors)) {
                try {
                    // The config is a JSON list and the first entry whose code matches
                    // case-insensitively wins. Malformed JSON is logged and falls through to the
                    // later rules instead of failing the job.
                    List<ErrorHandlerStrategy> es = SerializationUtils.fromJsonStringToList(errors,
                            ErrorHandlerStrategy.class);
                    if (es != null && !es.isEmpty()) {
                        for (ErrorHandlerStrategy strategy : es) {
                            if (errCode.equalsIgnoreCase(strategy.getErrorCode())) {
                                return strategy;
                            }
                        }
                    }

                }catch(Exception parseEx){
                    logger.error(
                            String.format("error format for confcenterval ERRORCodeStrategy [%s],msg[%s]", errors,
                                    WfUtils.getExceptionStacktrace(parseEx)));
                }
            }
        }

        // Checked on the original exception, not the unwrapped one. This is reached only when no
        // configured entry matched.
        if (e instanceof IErrorHandlerStrategy) {
            return ((IErrorHandlerStrategy)e).getErrorHandlerStrategy();
        }
        // The default is a RETRY strategy carrying the extracted code, which may be null when no
        // KDException code was found.
        return new ErrorHandlerStrategy(errCode,RetryType.RETRY.getCode(),-1,-1);
    }
    
  
    
    /**
     * Packs seven message arguments in this order: calculation type, source entity, comma-joined
     * source ids, target entity, current node number, target node number and the stack trace of e.
     * A missing current or target element becomes an empty string.
     */
    public static WFBotpCalcExecption createBotpCalcExeption(Exception e, ExecutionEntity execution, BillCalculatorCtx context) {
    	FlowElement element = execution.getCurrentFlowElement();
    	WFBotpCalcExecption exp = new WFBotpCalcExecption(
    			WFErrorCode.botpCalcExcpetion(), new Object[]{context.getType(), context.getSrcEntityNumber(), 
    					WfUtils.listToString(context.getSrcPkIds(), ","), context.getTagEntityNumber(), element == null ? "" : element.getNumber(), 
    					context.getTargetFlowElement() == null ? "" : context.getTargetFlowElement().getNumber(), WfUtils.getExceptionStacktrace(e)});
    	setExpContext(exp, execution, null);
		return exp;
    }

    /**
     * 单据转化计算异常
     *
     * @param e 具体异常
     * @param execution 当前执行实例
     * @param result 计算结果集
     * @param elem 异常发生节点
     * @return exception 异常实例
     */
    public static RuntimeException createBillCalcExeption(Exception e, ExecutionEntity execution,
                                                          BillCalculatorResult result, FlowElement elem) {

        // Two nodes are involved: the execution's current element, which gives an empty string
        // when absent, and elem, which gives null when absent. elem supplies an entity number only
        // when it implements IEntitySupport. The result is declared as RuntimeException, but the
        // instance is a WFBillCalcException with context set.
        FlowElement element = execution.getCurrentFlowElement();
        WFBillCalcException exp = new WFBillCalcException(
                WFErrorCode.billCalcExcpetion(), new Object[]{result.getConversionType(), execution.getEntityNumber(),
                execution.getBusinessKey(), elem instanceof IEntitySupport ? ((IEntitySupport)elem).getEntityNumber() : null,
                element == null ? "" : element.getNumber(),
                elem == null ? null : elem.getNumber(), WfUtils.getExceptionStacktrace(e)});
        setExpContext(exp, execution, null);
        return exp;
    }
}
