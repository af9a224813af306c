/*
 * Fills in the title and content of an outgoing message, or of a workflow to-do message, from a
 * message template. updateToDoMsgContent is the entry point. With a MessageInfo it finds a
 * template by template number, or by entity, type, channel and scene. With only a task message it
 * finds a "task" template for wf_task. A template either names a backend plugin that computes
 * title and content, or holds per-language JSON that splitMessageTemplate splits into title and
 * content expressions. calcContent then evaluates each language through the workflow repository
 * service against the business data. When no template content applies, wrapMessageContent appends
 * a link hint and URL for the SMS and email channels, and adornParams records per-language parse
 * outcomes for sms in the params map.
 */
package kd.bos.workflow.engine.msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.utils.MessageEventListenerUtils;
import kd.bos.message.utils.MessageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ExpressionParseResult;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.msg.info.ITaskMsg;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 消息模板表达式解析工具类
 */
public class MessageTemplateCalculate {
    private static Log logger = LogFactory.getLog(MessageTemplateCalculate.class);
    /**
     * Shared keys for params maps, template maps, plugin results and the returned map;
     * BIZENTITYOBJECT names a JSON-serialized business object that may be carried in MessageInfo
     * params.
     */
    private static final String BIZENTITYOBJECT = "bizEntityObject";
    private static final String MESSAGECONTENT = "messageContent";
    private static final String MESSAGETITLE = "messageTitle";
    private static final String TPLCONTENT = "tplContent";
    private static final String BIZPLUGIN = "bizPlugin";
    private static final String CONTENT = "content";
    private static final String TASKTYPE = "task";
    private static final String TITLE = "title"; // 邮件标题或者短信模板标题
    private static final String TODOTITLE = "toDoTitle";
    private static final String TODOCONTENT = "toDoContent";
    private static final String ISTEMPLATE = "isTemplate";
    /**
     * APPTYPE carries the channel, both in params maps and as a transient variable on expression
     * scopes.
     */
    private static final String APPTYPE = "apptype";
    private static final String MSGID = "msgId";

    /**
     * 刷待办消息表待办内容,主要是支持模板
     *
     * @param config
     * @param messageInfo
     * @param taskMsg
     * @return
     */
    public static Map<String, Object> updateToDoMsgContent(MessageServiceConfig config, MessageInfo messageInfo, ITaskMsg taskMsg) {
        Map<String, Object> resultMap = new HashMap<>();
        boolean isTemplate = false;
        Object toDoTitle = null;
        Object toDoContent = null;
        // 查找模板
        if (messageInfo != null) {
            // Returns null when the message has neither a template number nor an entity number,
            // which sends control to the debug log below.
            Map<String, Object> tplMapData = getMessageTemplateData(config, messageInfo);
            if (tplMapData != null && !tplMapData.isEmpty()) {
                // 生成内容
                String entityNumber = messageInfo.getEntityNumber();
                Object bizPluginInfo = tplMapData.get(BIZPLUGIN);
                // A non-blank bizPlugin field is JSON whose own "bizPlugin" key names the plugin;
                // it takes precedence over any tplContent.
                if (StringUtils.isNotBlank(bizPluginInfo)) {
                    Map<String, String> bizPlugin = SerializationUtils.fromJsonString((String) bizPluginInfo, Map.class);
                    calculateMessageByBizPlugin(entityNumber, messageInfo, bizPlugin.get(BIZPLUGIN));
                } else {
                    Object tplContent = tplMapData.get(TPLCONTENT);
                    // tplContent stored as the literal text "null" (any case) is treated like no
                    // template content, and the existing content is wrapped with a link instead.
                    if (WfUtils.isNotEmptyString(tplContent) && !"null".equalsIgnoreCase((String) tplContent)) {
                        ILocaleString template = (ILocaleString) SerializationUtils.fromJsonString((String) tplContent, LocaleString.class);
                        calculateMessageByTemplate(template, messageInfo, entityNumber);
                    } else {
                        // The notify type serves as the channel here because this branch may run
                        // with a null config.
                        wrapMessageContent(messageInfo.getNotifyType(), messageInfo, taskMsg);
                    }
                }
            } else {
                // With a MessageInfo and no template, the message is left unchanged; unlike the
                // task branch, no link wrapping is applied.
                logger.debug("updateToDoMsgContent--find template is zero");
            }
        } else {
            // Without a MessageInfo the task message is evaluated as a wf_task: type "task", the
            // service key as channel and the task's biz type as scene, so config must be non-null
            // here.
            String entityNumber = "wf_task";
            Map<String, Object> tplMapData = MessageUtils.getMessageTemplateInfo(null, TASKTYPE, config.getServiceKey(), taskMsg.getBizType(), entityNumber);
            if (tplMapData != null && !tplMapData.isEmpty()) {
                Object bizPluginInfo = tplMapData.get(BIZPLUGIN);
                Map<String, Object> temMap = new HashMap<>();
                if (StringUtils.isNotBlank(bizPluginInfo)) {
                    Map<String, String> bizPlugin = SerializationUtils.fromJsonString((String) bizPluginInfo, Map.class);
                    temMap = calculateMessageByBizPlugin(entityNumber, taskMsg, bizPlugin.get(BIZPLUGIN));
                } else {
                    Object tplContent = tplMapData.get(TPLCONTENT);
                    if (WfUtils.isNotEmptyString(tplContent) && !"null".equalsIgnoreCase((String) tplContent)) {
                        ILocaleString template = (ILocaleString) SerializationUtils.fromJsonString((String) tplContent, LocaleString.class);
                        temMap = calculateMessageByTemplate(template, taskMsg, entityNumber, config.getServiceKey());
                    } else {
                        // messageInfo is null on this branch, so wrapMessageContent takes its
                        // taskMsg path.
                        wrapMessageContent(config.getServiceKey(), messageInfo, taskMsg);
                    }
                }
                // temMap stays empty when the fallback wrap ran, or when the plugin or template
                // produced neither title nor content.
                if (!temMap.isEmpty()) {
                    toDoTitle = temMap.get(TODOTITLE);
                    toDoContent = temMap.get(TODOCONTENT);
                    // Only non-empty content marks the result as template-driven; a title alone
                    // leaves isTemplate false.
                    if (WfUtils.isNotEmpty((LocaleString) toDoContent)) {
                        isTemplate = true;
                    }
                }
            } else {
                logger.debug("updateToDoMsgContent--find template is zero");
                // With no task template, the to-do content is still wrapped with the link hint for
                // SMS and email channels.
                wrapMessageContent(config.getServiceKey(), messageInfo, taskMsg);
            }
        }
        resultMap.put(ISTEMPLATE, isTemplate);
        resultMap.put(TODOTITLE, toDoTitle);
        return resultMap;
    }

    /**
     * Looks up a template by template number first, else by entity number with the message type,
     * channel and scene (tplScene, else bizType), and returns null if neither is set. Channel is
     * the config's service key, or the notify type when config is null. A template number found by
     * the entity lookup is stored on the message, except on the MC channel, so later lookups for
     * the same message can go by number.
     */
    private static Map<String, Object> getMessageTemplateData(MessageServiceConfig config, MessageInfo messageInfo) {
        Map<String, Object> tplMapData = null;
        String channel = config != null ? config.getServiceKey() : messageInfo.getNotifyType();
        // 1、有模板编码，直接根据模板编码取模板
        if (StringUtils.isNotBlank(messageInfo.getTemplateNumber())) {
            tplMapData = MessageUtils.getMessageTemplateLocalByNumber(messageInfo.getTemplateNumber());
        } else if (StringUtils.isNotBlank(messageInfo.getEntityNumber())) { // 2、未设置模板编码，存在消息实体，则走这里
            String scene = messageInfo.getTplScene() != null ?
                    messageInfo.getTplScene() : messageInfo.getBizType();
            String type = messageInfo.getType();
            tplMapData = MessageUtils.getMessageTemplateInfo(null, type, channel, scene, messageInfo.getEntityNumber());
            // The lookup result is read without a null check, so this path relies on
            // getMessageTemplateInfo returning a map.
            Object tplNumber = tplMapData.get("tplNumber");
            if (!WfUtils.isNullObject(tplNumber) && !MessageChannels.MC.getNumber().equals(channel)) {
                messageInfo.setTemplateNumber(String.valueOf(tplNumber));
            }
        } else {
            logger.debug("updateToDoMsgContent--消息实体or消息类型为kong，不能正常使用模板");
        }
        return tplMapData;
    }

    /**
     * 根据消息后端插件生成消息内容
     *
     * @param entityNumber
     * @param info
     * @param bizPlugin
     * @return
     */
    private static Map<String, Object> calculateMessageByBizPlugin(String entityNumber, Object info, String bizPlugin) {
        Map<String, Object> resultMap = new HashMap<>();
        logger.debug(String.format("calculateMessageByBizPlugin, and plugin is %s", bizPlugin));
        Long businessKey = 0L;
        if (info instanceof MessageInfo) {
            MessageInfo messageInfo = (MessageInfo) info;
            businessKey = messageInfo.getBizDataId();
        } else {
            ToDoInfo todoInfo = (ToDoInfo) info;
            businessKey = todoInfo.getTaskId();
        }

        Map<String, Object> params = new HashMap<>();
        params.put("entityNumber", entityNumber);
        params.put("businessKey", businessKey);
        // Plugin failures, including a null result map, are logged at info level and return
        // whatever was collected before the failure.
        try {
            Map<String, Object> calculateResult = MessageEventListenerUtils.calculateMessageContent(bizPlugin, params);
            if (StringUtils.isNotBlank(calculateResult.get(MESSAGETITLE))) {
                if (info instanceof MessageInfo) {
                    MessageInfo messageInfo = (MessageInfo) info;
                    // Plugin results are cast to LocaleString, so the plugin must return
                    // LocaleString values under these keys.
                    messageInfo.setMessageTitle((LocaleString) calculateResult.get(MESSAGETITLE));
                } else {
                    ToDoInfo todoInfo = (ToDoInfo) info;
                    todoInfo.setToDoTitle((LocaleString) calculateResult.get(MESSAGETITLE));
                    resultMap.put(TODOTITLE, calculateResult.get(MESSAGETITLE));
                }
            }
            if (StringUtils.isNotBlank(calculateResult.get(MESSAGECONTENT))) {
                if (info instanceof MessageInfo) {
                    MessageInfo messageInfo = (MessageInfo) info;
                    messageInfo.setMessageContent((LocaleString) calculateResult.get(MESSAGECONTENT));
                } else {
                    ToDoInfo todoInfo = (ToDoInfo) info;
                    todoInfo.setToDoContent((LocaleString) calculateResult.get(MESSAGECONTENT));
                    resultMap.put(TODOCONTENT, calculateResult.get(MESSAGECONTENT));
                }
            }
        } catch (Exception e) {
            logger.info("calculateMessageByBizPlugin-hasException:" + WfUtils.getExceptionStacktrace(e));
        }
        return resultMap;
    }

    /**
     * 根据消息模板生成消息内容
     *
     * @param template
     * @param messageInfo
     * @param entityNumber
     */
    private static void calculateMessageByTemplate(ILocaleString template, MessageInfo messageInfo, String entityNumber) {
        // The message's notify type is used as the channel for splitting the template and
        // evaluating its expressions.
        String channel = messageInfo.getNotifyType();
        if (template != null) {
            Map<String, ILocaleString> templateInfo = splitMessageTemplate(template, channel);
            try {
                DynamicObject bizEntityObject = null;
                // A serialized business object in params is parsed and used directly; otherwise
                // calcContent loads the object by bizDataId and entityNumber.
                if (messageInfo.getParams().get(BIZENTITYOBJECT) != null) {
                    String bizEntity = (String) messageInfo.getParams().get(BIZENTITYOBJECT);
                    bizEntityObject = DynamicObjectJsonSerializer.parseDynamicObjectJson(bizEntity, entityNumber);
                }
                if (WfUtils.isNotEmpty(templateInfo.get(CONTENT))) {
                    ILocaleString messageContent = null;
                    Map<String, Object> params = messageInfo.getParams();
                    // msgId and messageSenderId are written into the message's own params map,
                    // which calcContent then receives and which keeps these entries afterwards.
                    params.put(MSGID, messageInfo.getId());
                    params.put("messageSenderId", messageInfo.getSenderId());
                    if (bizEntityObject != null) {
                        messageContent = calcContent(bizEntityObject, templateInfo.get(CONTENT), params, channel, false);
                    } else {
                        messageContent = calcContent(messageInfo.getBizDataId(), entityNumber, templateInfo.get(CONTENT), params, channel, false);
                    }
                    // An empty evaluation, such as every language failing, falls back to wrapping
                    // the message's existing content with the link hint.
                    if (WfUtils.isNotEmpty(messageContent)) {
                        messageInfo.setMessageContent(messageContent);
                    } else {
                        wrapMessageContent(channel, messageInfo, null);
                    }
                } else {
                    wrapMessageContent(channel, messageInfo, null);
                }

                // The title is evaluated only when the template has one, and an empty result keeps
                // the existing title rather than clearing it.
                if (WfUtils.isNotEmpty(templateInfo.get(TITLE))) {
                    ILocaleString messageTitle = null;
                    if (bizEntityObject != null) {
                        messageTitle = calcContent(bizEntityObject, templateInfo.get(TITLE), messageInfo.getParams(), channel, true);
                    } else {
                        messageTitle = calcContent(messageInfo.getBizDataId(), entityNumber, templateInfo.get(TITLE), messageInfo.getParams(),
                                channel, true);
                    }
                    if (WfUtils.isNotEmpty(messageTitle)) {
                        messageInfo.setMessageTitle(messageTitle);
                    }
                }
            } catch (Exception e) {
                // An exception after the content was set leaves that content in place while the
                // title stays untouched.
                logger.error("updateTaskToDoMsgContentForEmail--解析模板内容异常，原因：" + WfUtils.getExceptionStacktrace(e));
            }
        } else {
            // A null template still gets the SMS or email link wrapping of its existing content.
            wrapMessageContent(channel, messageInfo, null);
        }
    }

    /**
     * 根据消息模板生成消息内容
     *
     * @param template
     * @param taskMsg
     * @param entityNumber
     * @param channel
     */
    private static Map<String, Object> calculateMessageByTemplate(ILocaleString template, ITaskMsg taskMsg, String entityNumber, String channel) {
        Map<String, Object> resultMap = new HashMap<>();
        if (template != null) {
            Map<String, ILocaleString> templateInfo = splitMessageTemplate(template, channel);
            try {
                LocaleString messageContent = (LocaleString) calcContent(taskMsg.getTaskId(), entityNumber, templateInfo.get(CONTENT), taskMsg.getParams(), channel, false);
                if (WfUtils.isNotEmpty(messageContent)) {
                    // The plain content receives the result's getLocaleValue(), and the full
                    // multi-language value is kept as the to-do content.
                    taskMsg.setContent(messageContent.getLocaleValue());
                    taskMsg.setToDoContent(messageContent);
                    resultMap.put(TODOCONTENT, messageContent);
                } else {
                    wrapMessageContent(channel, null, taskMsg);
                }

                LocaleString messageTitle = (LocaleString) calcContent(taskMsg.getTaskId(), entityNumber, templateInfo.get(TITLE), taskMsg.getParams(), channel, true);
                // An empty title result leaves the task's existing title unchanged.
                if (WfUtils.isNotEmpty(messageTitle)) {
                    taskMsg.setTitle(messageTitle.getLocaleValue());
                    taskMsg.setToDoTitle(messageTitle);
                    resultMap.put(TODOTITLE, messageTitle);
                }
            } catch (Exception e) {
                logger.error("updateTaskToDoMsgContentForEmail--解析模板内容异常，原因：" + WfUtils.getExceptionStacktrace(e));
                // On an exception the content is wrapped with the link hint; a content value
                // already set before the failure is wrapped rather than replaced.
                wrapMessageContent(channel, null, taskMsg);
            }
        } else {
            wrapMessageContent(channel, null, taskMsg);
        }
        return resultMap;
    }

    /**
     * 解析模板，获取多语言的标题和内容
     *
     * @param msgTemplate
     * @param channel
     * @return
     */
    private static Map<String, ILocaleString> splitMessageTemplate(ILocaleString msgTemplate, String channel) {
        // Each language value is JSON with title and content, with emailTitle and emailContent as
        // fallbacks, or plain text taken as content. Example: zh_CN = {"title":"A","content":"B"}
        // and en_US = "Hi" gives title {zh_CN:A} and content {zh_CN:B, en_US:Hi}. The map always
        // has both keys, possibly with empty LocaleStrings.
        Map<String, ILocaleString> templateInfo = new HashMap<>();
        ILocaleString titleLocalString = new LocaleString();
        ILocaleString contentLocalString = new LocaleString();
        for (Map.Entry<String, String> entry : msgTemplate.entrySet()) {
            String value = entry.getValue();
            if (WfUtils.isNotEmpty(value)) {
                Object title = null;
                Object content = null;
                try {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> template = SerializationUtils.fromJsonString(value, Map.class);
                    title = template.get(TITLE);
                    if (WfUtils.isEmptyString(title)) {
                        title = template.get("emailTitle");
                    }
                    content = template.get(CONTENT);
                    if (WfUtils.isEmptyString(content)) {
                        content = template.get("emailContent");
                    }
                } catch (Exception e) {//为了兼容，解析JSON异常时直接作为内容
                    content = value;
                }
                // Blank titles and contents are skipped, so a language appears only in the parts
                // it actually fills.
                if (title != null && StringUtils.isNotBlank(title)) {
                    titleLocalString.setItem(entry.getKey(), (String) title);
                }
                if (content != null && StringUtils.isNotBlank(content)) {
                    contentLocalString.setItem(entry.getKey(), (String) content);
                }
            }
        }
        templateInfo.put(TITLE, titleLocalString);
        templateInfo.put(CONTENT, contentLocalString);
        return templateInfo;
    }

    /**
     * 替换具体内容
     *
     * @param bizEntityObject
     * @param messageTemplate
     * @param param
     * @param channel
     * @param isTitle
     * @return
     */
    private static ILocaleString calcContent(DynamicObject bizEntityObject, ILocaleString messageTemplate, Map<String, Object> param,
                                             String channel, boolean isTitle) {
        // Evaluates each language against an already loaded business object, with a scope carrying
        // the channel and language as transient variables. Unlike the overload that takes a key,
        // it passes no params to the parser and does not put apptype into param. The first
        // exception ends the loop, keeps the languages already done, and records the failure for
        // sms through adornParams.
        ILocaleString resultContent = new LocaleString();
        // A null object yields an empty result, which callers treat as "no content" and answer
        // with link wrapping.
        if (bizEntityObject == null) {
            logger.debug(String.format("calcContent--dynamicEntityObject is null--tpl=%s", messageTemplate));
            return resultContent;
        }

        String key = null;
        String value = null;
        try {
            logger.debug(String.format("calcContent--inter--tpl=%s", messageTemplate));
            for (Map.Entry<String, String> entry : messageTemplate.entrySet()) {
                key = entry.getKey();
                // On the MC channel the "commonlang" entry is not evaluated and so never appears
                // in the result.
                if (MessageChannels.MC.getNumber().equals(channel) && "commonlang".equalsIgnoreCase(key)) {
                    continue;
                }
                value = entry.getValue();
                ExpressionParseResult parseResult = null;
                logger.debug(String.format("calcContent--forbefore--key=%s--value=%s", key, value));
                if (WfUtils.isNotEmpty(value)) {
                    WorkflowService service = (WorkflowService) ServiceFactory.getService("WorkflowService");
                    BusinessModelVariableScope scope = new BusinessModelVariableScope(bizEntityObject);
                    scope.setTransientVariable(APPTYPE, channel);
                    scope.setTransientVariable("lang", key);
                    parseResult = service.getRepositoryService().getMsgTemplateParseValuesCmd(value,
                            bizEntityObject, scope, null);
                }
                if (parseResult != null) {
                    resultContent.setItem(key, parseResult.getParsedContent());
                    // Per-language variables are recorded only for sms; adornParams returns early
                    // for every other channel.
                    adornParams(channel, param, key, null,
                            parseResult.getVariables(), isTitle);
                    continue;
                }
                logger.debug(String.format("calcContent--forafter--key=%s--tpl=%s--parseResult=null", key, value));
            }
        } catch (Exception e) {
            adornParams(channel, param, key, e.getMessage(),
                    new ArrayList<>(), isTitle);
            logger.debug(String.format("calcContent--catch--key=%s--value=%s--exception=%s", key, value,
                    WfUtils.getExceptionStacktrace(e)));
        }
        return resultContent;
    }

    /**
     * Evaluates each language expression of the template map against entityObject, with the
     * language as a transient variable and no channel. Every key yields an entry, and an empty
     * source value gives an empty string. Parse exceptions are not caught and propagate to the
     * caller. The parse result is used without a null check.
     */
    protected static ILocaleString calcMessageTemplate(DynamicObject entityObject, Map<String, String> template) {
        ILocaleString resultContent = new LocaleString();
        for (Map.Entry<String, String> entry : template.entrySet()) {
            String lang = entry.getKey();
            String value = entry.getValue();
            String content = "";
            // The id is read on each pass only for the debug log; entityObject must be non-null
            // even when every value is empty.
            long entityId = entityObject.getLong("id");
            logger.debug(String.format("calcContent--for--id=%s---key=%s--value=%s", entityId, lang, value));
            if (WfUtils.isNotEmpty(value)) {
                WorkflowService service = (WorkflowService) ServiceFactory.getService("WorkflowService");
                BusinessModelVariableScope scope = new BusinessModelVariableScope(entityObject);
                scope.setTransientVariable("lang", lang);
                ExpressionParseResult parseResult = service.getRepositoryService().getMsgTemplateParseValuesCmd(value,
                        entityObject, scope, null);
                content = parseResult.getParsedContent();
                logger.debug(String.format("calcContent--catch--id=%s--key=%s-", entityId, lang));
            }
            resultContent.setItem(lang, content);
        }
        return resultContent;
    }

    /**
     * 替换表达式逻辑
     *
     * @param bussinessKey
     * @param entityNumber
     * @param messageTemplate
     * @param param
     * @param channel
     * @param isTitle
     * @return
     */
    private static ILocaleString calcContent(Long bussinessKey, String entityNumber, ILocaleString messageTemplate, Map<String, Object> param,
                                             String channel, boolean isTitle) {
        // Loads the business object by key and entity, then evaluates each language entry. wf_task
        // ids are resolved through the task service. Results are collected per language, and sms
        // parse outcomes are recorded into param through adornParams.
        ILocaleString resultContent = new LocaleString();
        // Missing entity number or key returns an empty result without loading anything.
        if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(bussinessKey)) {
            logger.debug(String.format("calcContent--functionParamterError--id=%s--entity=%s--tpl=%s", bussinessKey, entityNumber, messageTemplate));
            return resultContent;
        }

        DynamicObject entityObject = null;
        String key = null;
        String value = null;
        try {
            logger.debug(String.format("calcContent--inter--id=%s--entity=%s--tpl=%s", bussinessKey, entityNumber, messageTemplate));
            try {
                // If loading a wf_task fails, the same id is retried as wf_hitaskinst; if both
                // fail, entityObject stays null and evaluation continues.
                entityObject = BusinessDataServiceHelper.loadSingle(bussinessKey, entityNumber);
            } catch (Exception e) {
                // 当加载异常时，如果是待办任务实体，则再加载已办任务实体
                if (entityObject == null && "wf_task".equalsIgnoreCase(entityNumber)) {
                    try {
                        entityObject = BusinessDataServiceHelper.loadSingle(bussinessKey, "wf_hitaskinst");
                    } catch (Exception e1) {
                        logger.warn(String.format("calcContent--loadEntityError-notfindhitask--id=%s--entity=%s-", bussinessKey, entityNumber));
                    }
                }
            }
            logger.debug(String.format("calcContent--loadover--id=%s--entity=%s", bussinessKey, entityNumber));
            // The channel is written into the caller's param map, so callers see apptype there
            // afterwards.
            param.put(APPTYPE, channel);
            for (Map.Entry<String, String> entry : messageTemplate.entrySet()) {
                key = entry.getKey();
                if (MessageChannels.MC.getNumber().equals(channel) && "commonlang".equalsIgnoreCase(key)) {
                    continue;
                }
                value = entry.getValue();
                logger.debug(String.format("calcContent--for--id=%s--entity=%s--key=%s--value=%s", bussinessKey, entityNumber, key, value));
                ExpressionParseResult parseResult = null;
                if (WfUtils.isNotEmpty(value)) {
                    WorkflowService service = (WorkflowService) ServiceFactory.getService("WorkflowService");
                    if ("wf_task".equalsIgnoreCase(entityNumber)) {
                        // The task service is queried again for every language entry; a found task
                        // decides the scope: a biz task is scoped on its data object, otherwise
                        // the TaskEntity itself is the scope.
                        TaskEntity entity = (TaskEntity) service.getTaskService().getTask(bussinessKey);
                        if (entity != null) {
                            if (entity.isBizTask()) {
                                BusinessModelVariableScope scope = new BusinessModelVariableScope(entity.getDynamicObject());
                                scope.setTransientVariable(APPTYPE, channel);
                                parseResult = service.getRepositoryService().getMsgTemplateParseValuesCmd(value,
                                        entity.getDynamicObject(), scope, wrapMessageParam(param, key));
                            } else {
                                parseResult = service.getRepositoryService().getMsgTemplateParseValuesCmd(value,
                                        entity.getDynamicObject(), entity, wrapMessageParam(param, key));
                            }
                        } else {
                            // No live task means the object loaded above is the scope, for
                            // instance a wf_hitaskinst record from the retry.
                            BusinessModelVariableScope scope = new BusinessModelVariableScope(entityObject);
                            scope.setTransientVariable(APPTYPE, channel);
                            parseResult = service.getRepositoryService().getMsgTemplateParseValuesCmd(value,
                                    entityObject, scope, wrapMessageParam(param, key));
                        }
                    } else {
                        BusinessModelVariableScope scope = new BusinessModelVariableScope(entityObject);
                        scope.setTransientVariable(APPTYPE, channel);
                        // Non-task entities are parsed by business key and entity number with the
                        // language set on the scope; param is not passed to this overload.
                        scope.setTransientVariable("lang", key);
                        parseResult = service.getRepositoryService().getMsgTemplateParseValuesCmd(String.valueOf(bussinessKey), entityNumber,
                                value, scope);
                    }
                }

                if (parseResult != null) {
                    adornParams(channel, param, key, null,
                            parseResult.getVariables(), isTitle);
                    resultContent.setItem(key, parseResult.getParsedContent());
                    continue;
                }
                logger.debug(String.format("calcContent--result--id=%s--entity=%s--key=%s--value=%s--praseResult=null", bussinessKey,
                        entityNumber, key, value));
            }
        } catch (Exception e) {
            logger.warn(String.format("calcContent--catch--id=%s--entity=%s--key=%s--value=%s--exception=%s", bussinessKey, entityNumber, key,
                    value, WfUtils.getExceptionStacktrace(e)));
        }
        return resultContent;
    }

    /**
     * 解析后变量数据装配
     *
     * @param channel
     * @param params
     * @param lang
     * @param failReason
     * @param variables
     * @param isTitle
     */
    private static void adornParams(String channel, Map<String, Object> params, String lang, String failReason,
                                    List<Map<String, String>> variables, boolean isTitle) {
        //短信的数据才装配
        if (!"sms".equalsIgnoreCase(channel) || "commonlang".equalsIgnoreCase(lang)) {
            // Parse details are kept only for the sms channel, and never for the "commonlang"
            // entry.
            return;
        }

        // Builds params["msgTplParser"] = {channel, titleParseResult, contentParseResult}, each
        // list holding entries {lang, success, failReason, variables}. The channel is set only
        // when the map is first created.
        Map<String, Object> msgTplParser = null;
        if (params.containsKey("msgTplParser")) {
            msgTplParser = (Map<String, Object>) params.get("msgTplParser");
        } else {
            msgTplParser = new HashMap<>();
            msgTplParser.put("channel", channel);
            params.put("msgTplParser", msgTplParser);
        }

        List<Map<String, Object>> parseResult = null;
        String parseResultKey = isTitle ? "titleParseResult" : "contentParseResult";
        Map<String, Object> result = null;
        if (msgTplParser.containsKey(parseResultKey)) {
            parseResult = (List<Map<String, Object>>) msgTplParser.get(parseResultKey);

            // An existing entry for the language is overwritten only if it had failed. Example:
            // zh_CN first succeeds and then fails; the failed call finds the success, leaves
            // result null and writes nothing.
            boolean isExistLang = false;
            for (int i = 0; i < parseResult.size(); i++) {
                Map<String, Object> temp = parseResult.get(i);
                String tLang = (String) temp.get("lang");
                // The unboxing needs every entry to carry a success flag, which every entry
                // written below always has.
                boolean tSuccess = (boolean) temp.get("success");
                if (lang.equals(tLang)) {
                    if (!tSuccess) {
                        result = temp;
                    }
                    isExistLang = true;
                    break;
                }
            }

            if (!isExistLang) {
                result = new HashMap<>(4);
                parseResult.add(result);
            }
        } else {
            parseResult = new ArrayList<>();
            msgTplParser.put(parseResultKey, parseResult);

            result = new HashMap<>(4);
            parseResult.add(result);
        }

        if (result != null) {
            result.put("lang", lang);
            // success is true exactly when failReason is empty; a null reason gives success = true
            // and failReason = null.
            result.put("success", WfUtils.isEmpty(failReason));
            result.put("failReason", failReason);
            result.put("variables", variables);
        }
    }

    /**
     * Copies param into a new map with every LocaleString reduced to the given language, and
     * parsesubject JSON is first read as a LocaleString. A blank value for the language falls back
     * to a non-blank "GLang" value. Example: subject {zh_CN:"", GLang:"Hi"} with lang zh_CN gives
     * subject "Hi". The "lang" key is added last, overriding any param of that name.
     */
    private static Map<String, Object> wrapMessageParam(Map<String, Object> param, String lang) {
        Map<String, Object> p = new HashMap<>();
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if ("parsesubject".equals(key) && StringUtils.isNotBlank(value)) {
                value = SerializationUtils.fromJsonString((String) value, LocaleString.class);
            }
            if (value instanceof LocaleString) {
                LocaleString pp = (LocaleString) value;
                if (StringUtils.isBlank((CharSequence) pp.getItem(lang)) &&
                        StringUtils.isNotBlank((CharSequence) pp.getItem("GLang"))) {
                    p.put(key, pp.getItem("GLang"));
                    continue;
                }
                p.put(key, pp.getItem(lang));
                continue;
            }
            p.put(key, value);
        }
        p.put("lang", lang);
        return p;
    }

    /**
     * 装配待办展示
     *
     * @param channel
     * @param messageInfo
     * @param taskMsg
     */
    private static void wrapMessageContent(String channel, MessageInfo messageInfo, ITaskMsg taskMsg) {
        // The task message wins when present; otherwise messageInfo must be non-null. SMS content
        // gets the link only when showurlinwfsms is absent or a Boolean true; email always gets
        // it, and any other channel is left unchanged.
        if (taskMsg != null) {
            Object showUrlInSms = taskMsg.getParams().get("showurlinwfsms");
            //showurlinwfsms不存在或者为true，则短信中展示url
            if (MessageChannels.SMS.getNumber().equals(channel) && (showUrlInSms == null || (boolean) showUrlInSms)) {
                wrapMessageContent(taskMsg, taskMsg.getToDoContent());
            }
            if (MessageChannels.EMAIL.getNumber().equals(channel)) {
                wrapMessageContent(taskMsg, taskMsg.getToDoContent());
            }
        } else {
            Object showUrlInSms = messageInfo.getParams().get("showurlinwfsms");
            //showurlinwfsms不存在或者为true，则短信中展示url
            if (MessageChannels.SMS.getNumber().equals(channel) && (showUrlInSms == null || (boolean) showUrlInSms)) {
                wrapMessageContent(messageInfo, messageInfo.getMessageContent());
            }
            if (MessageChannels.EMAIL.getNumber().equals(channel)) {
                wrapMessageContent(messageInfo, messageInfo.getMessageContent());
            }
        }
    }

    /**
     * 装配待办展示
     *
     * @param taskMsg
     * @param content
     */
    private static void wrapMessageContent(ITaskMsg taskMsg, LocaleString content) {
        // Appends a localized "open the link below" hint and the URL to the content and stores the
        // result as the to-do content; with no URL the content is stored as is. When a URL is
        // present, content must be non-null because its Simplified Chinese value is read.
        String url = taskMsg.getUrl();
        ILocaleString tips = new LocaleString();
        if (WfUtils.isNotEmpty(url)) {
            String valueCN = content.getLocaleValue_zh_CN();
            // Chinese content ending in a full-width full stop or exclamation mark gets the hint
            // alone; any other ending, or no Chinese value, gets the variant opening with a
            // full-width semicolon, e.g. "请审批" picks the MessageServiceUtil_2 wording.
            if (WfUtils.isNotEmpty(valueCN) && (valueCN.endsWith("。") || valueCN.endsWith("！"))) {
                tips = WfUtils.getPromptWordLocaleString("可以打开下面链接处理 ", "MessageServiceUtil_3",
                        "bos-wf-engine");
            } else {
                tips = WfUtils.getPromptWordLocaleString("；可以打开下面链接处理 ", "MessageServiceUtil_2",
                        "bos-wf-engine");
            }
            taskMsg.setToDoContent((LocaleString) WfMultiLangUtils.getMessageContentMultiLangValue(content, tips, url));
        } else {
            taskMsg.setToDoContent(content);
        }
    }

    /**
     * Same link wrapping for a MessageInfo, using its mobile content URL and writing the result
     * back as the message content; content must be non-null when that URL is present.
     */
    private static void wrapMessageContent(MessageInfo messageInfo, ILocaleString content) {
        String url = messageInfo.getMobContentUrl();
        ILocaleString tips = new LocaleString();
        if (WfUtils.isNotEmpty(url)) {
            String valueCN = content.getLocaleValue_zh_CN();
            if (WfUtils.isNotEmpty(valueCN) && (valueCN.endsWith("。") || valueCN.endsWith("！"))) {
                tips = WfUtils.getPromptWordLocaleString("可以打开下面链接处理 ", "MessageServiceUtil_3",
                        "bos-wf-engine");
            } else {
                tips = WfUtils.getPromptWordLocaleString("；可以打开下面链接处理 ", "MessageServiceUtil_2",
                        "bos-wf-engine");
            }
            messageInfo.setMessageContent(WfMultiLangUtils.getMessageContentMultiLangValue(content, tips, url));
        } else {
            messageInfo.setMessageContent(content);
        }
    }
}
