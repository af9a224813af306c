/*
 * Builds and sends the text messages configured on a workflow node, starting from either a running
 * execution or a task entity. execute checks that one of the two is present, builds a message
 * context from it and turns the node's message-send models into MessageInfo entries through the
 * matching buildSendModelInfo overload. Each model that notifies and resolves to users gets its
 * content and title parsed per language by the repository's template parser, plus an optional
 * handling link from getSendTextMessageUrl. The entries go to the asynchronous scheduler or are
 * sent one by one, and when recipients were collected for the log, one operation log entry is
 * recorded.
 */
package kd.bos.workflow.engine.msg.cmd;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.service.WorkflowService;

public class SendTextMessageForNodeCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Marked transient, so a serialized copy of the command comes back with no execution; execute
     * then uses taskEntity or, if that is also absent, fails in argumentsCheck.
     */
    protected transient DelegateExecution execution;
    /**
     * Defaults to true and picks between the scheduler hand-off and per-message sending in
     * execute.
     */
    private boolean async = true;

    protected String activityId;

    /**
     * Copied into the message context; the value "end" also makes the execution path read the
     * leave-node multi-language keys.
     */
    private String timingEvent = null;


    /**
     * Node message-send models; null or empty makes both build methods return an empty list.
     */
    private List<MessageSendModel> messageModel;
    /**
     * Second source, used only when execution is null; each constructor sets one source or the
     * other.
     */
    private TaskEntity taskEntity;

    private static final Log log = LogFactory.getLog(SendTextMessageForNodeCmd.class);

    /**
     * Leaves activityId and messageModel null, so execute builds no MessageInfo entries and sends
     * an empty list.
     */
    @Deprecated
    public SendTextMessageForNodeCmd(DelegateExecution execution, String timingEvent, boolean async) {
        this.execution = execution;
        this.async = async;
        this.timingEvent = timingEvent;
    }

    public SendTextMessageForNodeCmd(DelegateExecution execution, String activityId, List<MessageSendModel> messageModel, String sendEvt, boolean async) {
        this.execution = execution;
        this.activityId = activityId;
        this.async = async;
        this.timingEvent = sendEvt;
        this.messageModel = messageModel;
    }

    public SendTextMessageForNodeCmd(TaskEntity taskEntity, String activityId, List<MessageSendModel> messageModel, String sendEvt, boolean async) {
        this.taskEntity = taskEntity;
        this.activityId = activityId;
        this.async = async;
        this.timingEvent = sendEvt;
        this.messageModel = messageModel;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Fails before any context is built when neither source was given.
        argumentsCheck();
        MessageContext ctx = null;
        List<MessageInfo> models = new ArrayList<>();
        if (execution != null) {
            ctx = MessageServiceUtil.buildMessageContext(execution);
            // The execution overload wins whenever execution is set, so taskEntity is ignored in
            // that case.
            models = buildSendModelInfo(commandContext, this.messageModel);
        } else if (taskEntity != null) {
            ctx = MessageServiceUtil.buildMessageContext(taskEntity);
            models = buildSendModelInfo(commandContext);
        }

        // Guards against a null context before the sending event is set on it.
        if (ctx != null) {
            ctx.setTimingEvent(timingEvent);
        }
        // With async false the messages are sent at once.
        if (async) {
            // The whole list, possibly empty, goes to the scheduler together with the shared
            // context.
            MessageScheduleHelper.sendMessageAsync(ctx, models);
        } else {
            for (MessageInfo model : models) {
                // Each entry is merged with the shared context into one message and sent in its
                // own call; an exception from one send ends the loop for the rest.
                MessageCenterServiceHelper.sendMessage(MessageScheduleHelper.buildMessage(ctx, model));
            }
        }
        return null;
    }

    private void argumentsCheck() {
        if (execution == null && taskEntity == null) {
            throw new WFIllegalArgumentException("execution is null");
        }
    }

    /**
     * Task-entity overload. The business object and repository are loaded once before the loop and
     * shared by every model. Recipients are resolved with the task as context. Every resolved user
     * is added to the operation log list whether or not the model asks for a link. Entries are
     * kept even when content or title parse to nothing. An exception is logged and handed to
     * ExceptionUtil, and the method then returns the entries built so far.
     */
    private List<MessageInfo> buildSendModelInfo(CommandContext commandContext) {
        List<MessageInfo> ret = new ArrayList<>();
        try {
            String businessKey = this.taskEntity.getBusinessKey();
            String entityNumber = this.taskEntity.getEntityNumber();

            ProcessEngineConfigurationImpl processEngineConfiguration = commandContext.getProcessEngineConfiguration();
            ParticipantCalculator participantCalculator = processEngineConfiguration.getParticipantCalculator();

            if (CollectionUtil.isNotEmpty(this.messageModel)) {
                WorkflowService service = (WorkflowService) ServiceFactory.getService("IWorkflowService");
                RepositoryService repositoryService = service.getRepositoryService();
                final DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, entityNumber);
                List<Long> userIdsForOperationLog = new ArrayList<>();
                String sendEvt = null;
                for (MessageSendModel model : this.messageModel) {
                    // Models with notify off are skipped and add no users to the log.
                    if (!model.isNotify()) {
                        continue;
                    }

                    List<Long> userIds = participantCalculator.getUserIds(businessKey, this.taskEntity, model.getReceiver());
                    if (CollectionUtil.isEmpty(userIds)) {
                        log.info(String.format("userIdIsNull! %s %s %s", model.getContent(), taskEntity.getId(), activityId));
                        continue;
                    }

                    userIdsForOperationLog.addAll(userIds);
                    MessageInfo info = new MessageInfo();
                    info.setUserIds(userIds);
                    // A null result leaves the content unset instead of failing the entry.
                    ILocaleString content = getMessageContent(model.getContent(), repositoryService, dynamicObject);
                    if (WfUtils.isNotEmpty(content)) {
                        info.setMessageContent(content);
                    }

                    ILocaleString title = getMessageContent(model.getNotifysubject(), repositoryService, dynamicObject);
                    if (WfUtils.isNotEmpty(title)) {
                        info.setMessageTitle(title);
                    }

                    // The first kept model's event decides the log prompt; for example, models
                    // with "start" then "end" give the entering-node prompt.
                    if (null == sendEvt) {
                        sendEvt = model.getSendevt();
                    }

                    info.setSendEvt(model.getSendevt());
                    info.setMessageType(model.getMessagetype());
                    info.setNotifyType(model.getNotifytype());
                    info.setNotify(model.isNotify());
                    info.setTemplateNumber(model.getTemplateid());
                    // Marks the message as coming from a workflow node, as the execution overload
                    // also does.
                    info.setSource("wfNode");
                    info.setNestEntityNumber(entityNumber);
                    // Null when the model does not ask for a link, so both URL fields stay unset.
                    String url = buildMessageUrl(model);
                    if (WfUtils.isNotEmpty(url)) {
                        info.setMobContentUrl(url);
                        info.setContentUrl(url);
                    }
                    ret.add(info);
                }


                if (!userIdsForOperationLog.isEmpty()) {
                    ILocaleString opinion = null;
                    // "start", "reject" and "taskReceived" choose key SendTextMessageForNodeCmd_1;
                    // any other event, including null, chooses SendTextMessageForNodeCmd_2.
                    if ("start".equals(sendEvt) || "reject".equals(sendEvt) || "taskReceived".equals(sendEvt)) {
                        opinion = WfUtils.getPromptWordLocaleString("进入节点时发送消息链接", "SendTextMessageForNodeCmd_1", "bos-wf-engine");
                    } else {
                        opinion = WfUtils.getPromptWordLocaleString("离开节点时发送消息链接", "SendTextMessageForNodeCmd_2", "bos-wf-engine");
                    }

                    // The time comes from the engine configuration's clock, not directly from the
                    // system clock.
                    Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
                    OperationLogEntity operationLog = WfOperationLogUtil.recordOperationLogForSendLinkMsg(userIdsForOperationLog, opinion, date, execution);
                    WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
                }
            }
        } catch (Exception e) {
            log.info("SendTextMessageForNode error :" + WfUtils.getExceptionStacktrace(e));
            ExceptionUtil.createWFMessageServiceException(execution, e, WFErrorCode.buildMessageModelError());
        }
        return ret;
    }

    /**
     * Accepts only JSON object text: plain text leaves an empty LocaleString, which is logged and
     * returned as null. Each language entry is parsed by the template command with that language
     * in the param map. For example, {"en_US":"Hi"} gives one call with lang en_US, and the parsed
     * text is stored under en_US.
     */
    private ILocaleString getMessageContent(String modelContent, RepositoryService repositoryService, DynamicObject bizObj) {
        ILocaleString content = new LocaleString();
        if (WfUtils.isJSONObject(modelContent)) {
            content = handleData(modelContent);
        }
        if (WfUtils.isNotEmpty(content)) {
            ILocaleString result = new LocaleString();
            for (Map.Entry<String, String> entry : content.entrySet()) {
                String lang = entry.getKey();
                String value = entry.getValue();
                Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
                param.put("lang", lang);
                result.put(lang, repositoryService.getMsgTemplateParseValuesCmd(value, bizObj, this.taskEntity, param).getParsedContent());
            }
            return result;
        } else {
            log.info(String.format("content is null! %s %s %s", taskEntity.getId(), activityId, timingEvent));
            return null;
        }
    }

    /**
     * Builds the link only for models whose msgurl flag is set.
     */
    private String buildMessageUrl(MessageSendModel model) {
        return model.isMsgurl() ? getSendTextMessageUrl() : null;
    }

    /**
     * Execution overload. Content and title that are not JSON are looked up in the process
     * instance's multi-language data. The lookup key is built from activityId, the model id and
     * whether this is a leave message, and the raw model text is the fallback. A model whose
     * content ends up empty is skipped, while a missing title is allowed. Only models that ask for
     * a link add their users to the operation log.
     */
    protected List<MessageInfo> buildSendModelInfo(CommandContext commandContext, List<MessageSendModel> models) {
        List<MessageInfo> ret = new ArrayList<>();
        try {
            String businessKey = this.execution.getBusinessKey();
            String entityNumber = this.execution.getEntityNumber();
            // Only the sending event "end" counts as a leave message; every other value, including
            // null, uses the entry keys.
            boolean isOutMsg = "end".equals(this.timingEvent);

            ProcessEngineConfigurationImpl processEngineConfiguration = commandContext.getProcessEngineConfiguration();
            ParticipantCalculator participantCalculator = processEngineConfiguration.getParticipantCalculator();

            if (CollectionUtil.isNotEmpty(models)) {
                // Loaded once per call and reused for every model's content and title lookups.
                JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(execution.getProcessInstanceId());
                List<Long> userIdsForOperationLog = new ArrayList<>();
                String sendEvt = null;
                for (MessageSendModel model : models) {
                    if (!model.isNotify()) {
                        continue;
                    }
                    List<Long> userIds = participantCalculator.getUserIds(businessKey, execution, model.getReceiver());

                    if (CollectionUtil.isNotEmpty(userIds)) {
                        MessageInfo info = new MessageInfo();

                        ILocaleString content = new LocaleString();
                        if (WfUtils.isJSONObject(model.getContent())) {
                            content = handleData(model.getContent());
                        } else {
                            String multiKey = BpmnModelUtil.getMessageContextMultiKey(this.activityId, model.getId(), isOutMsg);
                            content = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiKey, model.getContent());
                        }

                        // Service, repository and business object are fetched inside the loop,
                        // once for each model that has recipients.
                        WorkflowService service = (WorkflowService) ServiceFactory.getService("IWorkflowService");
                        RepositoryService repositoryService = service.getRepositoryService();
                        DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, entityNumber);

                        if (WfUtils.isNotEmpty(content)) {
                            ILocaleString result = new LocaleString();
                            for (Map.Entry<String, String> entry : content.entrySet()) {
                                String lang = entry.getKey();
                                String value = entry.getValue();
                                Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
                                param.put("lang", lang);
                                result.put(lang, repositoryService.getMsgTemplateParseValuesCmd(value, dynamicObject, this.execution, param).getParsedContent());
                            }
                            info.setMessageContent(result);

                        } else {
                            // The entry is dropped here, before its users or title are set, and
                            // its users never reach the operation log.
                            log.debug(String.format("content is null! %s %s %s", execution.getProcessInstanceId(), activityId, this.timingEvent));
                            continue;
                        }

                        info.setUserIds(userIds);

                        ILocaleString title = new LocaleString();
                        if (WfUtils.isJSONObject(model.getNotifysubject())) {
                            title = handleData(model.getNotifysubject());
                        } else {
                            // Same key scheme as the content, but for the title.
                            String multiTitleKey = BpmnModelUtil.getMessageTitleMultiKey(this.activityId, model.getId(), isOutMsg);
                            title = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiTitleKey, model.getNotifysubject());
                        }
                        if (WfUtils.isNotEmpty(title)) {
                            ILocaleString messageTitle = new LocaleString();

                            for (Map.Entry<String, String> entry : title.entrySet()) {
                                String lang = entry.getKey();
                                String value = entry.getValue();
                                Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
                                param.put("lang", lang);
                                messageTitle.put(lang, repositoryService.getMsgTemplateParseValuesCmd(value, dynamicObject, this.execution, param).getParsedContent());
                            }
                            info.setMessageTitle(messageTitle);
                        }

                        if (null == sendEvt) {
                            sendEvt = model.getSendevt();
                        }

                        info.setSendEvt(model.getSendevt());
                        info.setMessageType(model.getMessagetype());
                        info.setNotifyType(model.getNotifytype());
                        info.setNotify(model.isNotify());
                        info.setTemplateNumber(model.getTemplateid());
                        info.setSource("wfNode");
                        info.setNestEntityNumber(entityNumber);

                        // An empty link returns at once: later models are not built and no
                        // operation log is written, while entries already in ret are still
                        // returned for sending.
                        if (model.isMsgurl()) {
                            String url = this.getSendTextMessageUrl();
                            if (WfUtils.isEmpty(url)) {
                                return ret;
                            }
                            info.setMobContentUrl(url);
                            info.setContentUrl(url);
                            userIdsForOperationLog.addAll(userIds);
                        }
                        ret.add(info);
                    } else {
                        log.debug(String.format("userIdIsNull! %s %s %s", model.getContent(), execution.getProcessInstanceId(), activityId));
                    }
                }

                if (!userIdsForOperationLog.isEmpty()) {
                    ILocaleString opinion = null;
                    if ("start".equals(sendEvt) || "reject".equals(sendEvt) || "taskReceived".equals(sendEvt)) {
                        opinion = WfUtils.getPromptWordLocaleString("进入节点时发送消息链接", "SendTextMessageForNodeCmd_1", "bos-wf-engine");
                    } else {
                        opinion = WfUtils.getPromptWordLocaleString("离开节点时发送消息链接", "SendTextMessageForNodeCmd_2", "bos-wf-engine");
                    }

                    Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
                    OperationLogEntity operationLog = WfOperationLogUtil.recordOperationLogForSendLinkMsg(userIdsForOperationLog, opinion, date, execution);
                    WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
                }
            }
        } catch (Exception e) {
            log.warn("SendTextMessageForNode error :" + WfUtils.getExceptionStacktrace(e));
            ExceptionUtil.createWFMessageServiceException(execution, e, WFErrorCode.buildMessageModelError());
        }
        return ret;
    }


    /**
     * Turns a JSON object into a LocaleString keyed by language code. A null parse result leaves
     * it empty. A non-string value raises ClassCastException, which the build methods' catch
     * blocks absorb.
     */
    protected ILocaleString handleData(String param) {
        ILocaleString value = new LocaleString();

        JSONObject obj = JSONObject.parseObject(param);
        if (null != obj) {
            for (Map.Entry<String, Object> entry : obj.entrySet()) {
                value.setItem(entry.getKey(), (String) entry.getValue());
            }
        }

        return value;
    }

    /**
     * Chooses the link by source and node type. A task entity gets its own task page with
     * type=toHandle. User, audit and the third listed task type get the current task's page. Bill
     * tasks and business-flow executions get a message-center URL. Every other node type gets the
     * my-applied page for the process instance. Null means no node, type or current task was
     * found.
     */
    private String getSendTextMessageUrl() {
        if (execution == null) {
            return MessageServiceUtil.buildWebPageUrlForTaskEntity(this.taskEntity) + "&type=toHandle";
        }

        FlowElement element = this.execution.getCurrentFlowElement();
        if (null == element) {
            return null;
        } else {
            String elementType = element.getType();
            if (WfUtils.isEmpty(elementType)) {
                return null;
            } else if ("UserTask".equals(elementType) || "AuditTask".equals(elementType) || "YunzhijiaTask".equals(elementType)) {
                TaskEntity taskEntity = this.execution.getCurrentTask();
                if (null == taskEntity) {
                    return null;
                } else {
                    // For this task type, a child task whose execution has a parent is replaced by
                    // the parent execution's current task, so the link opens the parent task.
                    if ("YunzhijiaTask".equals(elementType)) {
                        if (WfUtils.isNotEmpty(taskEntity.getParentTaskId()) && null != this.execution.getParent()) {
                            taskEntity = this.execution.getParent().getCurrentTask();
                        }
                    }

                    // When the parent execution has no current task, the my-applied page for the
                    // process instance is returned instead.
                    if (null != taskEntity)
                        return MessageServiceUtil.buildWebPageUrlForTaskEntity(taskEntity) + "&type=toHandle";
                    else
                        return MessageServiceUtil.buildWebPageUrlForMyApplyed(this.execution.getProcessInstanceId());
                }
            } else {
                if ("BillTask".equals(elementType)) {
                    IMessageCenterService messageCenterService = ServiceFactory.getService(IMessageCenterService.class);
                    // The mobile form number is the entity number plus "_mob"; for example, entity
                    // abc gives abc_mob. The business key must parse as a long, and the link is
                    // read from the "data" entry of the returned map.
                    Map<String, Object> call = messageCenterService.builMessageUrl(this.execution.getEntityNumber(), this.execution.getEntityNumber() + "_mob", Long.valueOf(this.execution.getBusinessKey()), null);
                    return (String) call.get("data");
                } else if (BizFlowUtil.isBizFlowExecution((ExecutionEntity) execution)) {
                    IMessageCenterService messageCenterService = ServiceFactory.getService(IMessageCenterService.class);
                    Map<String, Object> call = messageCenterService.builMessageUrl(this.execution.getEntityNumber(), this.execution.getEntityNumber() + "_mob", Long.valueOf(this.execution.getBusinessKey()), null);
                    return (String) call.get("data");
                } else {
                    //发送消息到我的申请
                    return MessageServiceUtil.buildWebPageUrlForMyApplyed(this.execution.getProcessInstanceId());
                }
            }
        }
    }


}
