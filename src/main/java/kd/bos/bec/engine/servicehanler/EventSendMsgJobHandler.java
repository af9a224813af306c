/*
 * Runs a background job that sends notification messages for a business event subscription, then
 * records a progress log. execute restores the dispatch context, collects the business keys and
 * computes participants for each key. It then builds one MessageInfo per key in batch mode, or
 * only for the first key otherwise, and sends them all in one message center call.
 * buildMessageInfo picks the title and content for the channel, substitutes navigation links and
 * renders the templates. It reads the parsed message parts that execute leaves in a shared map.
 * Progress text gathers in one StringBuilder and is saved in finally, once the event log has been
 * built.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtConfigurationUtil;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.exception.EVTIgnoreRetryException;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.utils.BecUtils;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.EventParticipantCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 业务事件后台服务中用于发送消息的作业类型
 */
public class EventSendMsgJobHandler extends AbstractEventServiceJobHandler {

    /**
     * The email title and content keys are written into cfgCollection by execute and read back by
     * buildMessageInfo when the channel is email only.
     */
    private static final String EMAIL_CONTENT = "emailContent";
    private static final String EMAIL_TITLE = "emailTitle";
    public static final String TYPE = "event-send-message";
    public static final String CFG_TITLE = "title";
    public static final String CFG_CONTENT = "content";
    public static final String CFG_RECEIVER = "receivervalue";
    public static final String CFG_NOTIFYTYPE = "notifytype";
    public static final String ERROR = "bos.wf.Event.sendMsgService.error";
    public static final String ERRORMESSAGE = "can not build messageinfo .";
    /**
     * This subscription key holds a JSON navigation config; when it has a "class" entry, a plugin
     * computes one link per business key instead of the per-bill URL builder.
     */
    public static final String URLVALUE = "urlvalue";
    public static final String CLASS = "class";

    public EventSendMsgJobHandler() {
    }

    public String getType() {
        return TYPE;
    }

    public String getName() {
        return "execute event operation service";
    }


    /**
     * Failures are rethrown after an error message is sent, so the job framework can retry, except
     * for duplicate messages, which raise a no-retry exception.
     */
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        long begin = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("执行EventSendMsgJobHandler，时间：%s。", "EventSendMsgJobHandler_15", "bos-wf-engine"), begin));

        // Restoring the context runs before the try, so if it throws, no error message is sent and
        // no log is saved.
        EventDispatchContext edContext = restoreEventContext(configuration);
        sb.append(ResManager.loadKDString("开始执行发送消息服务。", "EventSendMsgJobHandler_0","bos-wf-engine"));
        EventLogEntity evtLog = null;
        List<String> businesskeys = new ArrayList<>();
        try {
            if (WfUtils.isNotEmpty(configuration)) {
                this.changeContext(configuration, edContext);
            }
            // The log entity is built here; if changeContext or this call throws, evtLog stays
            // null and finally saves nothing.
            evtLog = buildEventLog(edContext, job);
            long beginSendMessage = System.currentTimeMillis();
            sb.append(String.format(ResManager.loadKDString("调用发送消息接口，时间：%s。", "EventSendMsgJobHandler_16", "bos-wf-engine"), beginSendMessage));
            KDBizEvent event = edContext.getEvent();
            String entityNumber = "";
            // An entity event supplies the entity number and keys directly; other events take
            // their keys from the source job's event JSON, and the entity number stays empty for
            // participant calculation.
            if (event instanceof EntityEvent){
                EntityEvent entityEvent=(EntityEvent)edContext.getEvent();
                entityNumber = entityEvent.getEntityNumber();
                businesskeys = entityEvent.getBusinesskeys();
            } else {
                String json = EventJobHandlerUtil.getJsonEventSrcByJobId(job.getSrcJobId());
                // 自定义事件模型
                buildBusinesskeys(json, businesskeys);
            }
            // Both flags default to false when the subscription config has no entry for them.
            boolean isBatch = false;
            /**标识是否为单邮件独发**/
            boolean signleEmail = false;
            Map<String, Object> subscriptionConfig = (Map<String, Object>) SerializationUtils.fromJsonString(edContext.getSubscriptionConfig(), Map.class);
            if (subscriptionConfig.get("batch") != null) {
                isBatch = (Boolean) subscriptionConfig.get("batch");
            }
            if (subscriptionConfig.get("signalemail") != null) {
                signleEmail = (Boolean) subscriptionConfig.get("signalemail");
            }
            Integer maxcount = EvtConfigurationUtil.getBatchSendMessageMaxCount();
            // cfgCollection is a shared bag handed to buildMessageInfo: parseMessage puts "msgMap"
            // in it, and the email title and content are added below.
            Map<String, Object> cfgCollection= new HashMap<>();
            //计算参与者
            String receiver = (String) subscriptionConfig.get(CFG_RECEIVER);
            // The participant map is keyed by business key; buildMessageInfo later looks up the
            // recipients of each key in it.
            Map<String, List<Long>> participantMap = EventParticipantCalculatorUtil.participantCalculator(receiver,event, businesskeys, entityNumber, edContext);//计算参与人
            //解析消息标题和内容（可能为多语言）
            Map<String, Object> msgMap = parseMessage(cfgCollection, subscriptionConfig);
            Map<String, String> billUrlCollection = null;
            String emailTitle="";
            String emailContent="";
            //未配置邮件标题和内容时，使用消息标题和内容
            if(msgMap.get(EMAIL_TITLE)==null&&msgMap.get(CFG_TITLE)!=null
                    && msgMap.get(EMAIL_CONTENT)==null&&msgMap.get(CFG_CONTENT)!=null){
                emailTitle=WfUtils.mapToStr(msgMap.get(CFG_TITLE));
                emailContent=WfUtils.mapToStr(msgMap.get(CFG_CONTENT));
            }else{
                emailTitle=WfUtils.mapToStr(msgMap.get(EMAIL_TITLE));
                emailContent=WfUtils.mapToStr(msgMap.get(EMAIL_CONTENT));
            }
            cfgCollection.put(EMAIL_TITLE,emailTitle);
            cfgCollection.put(EMAIL_CONTENT,emailContent);
            String url = (String) subscriptionConfig.get(URLVALUE);
            // billUrlCollection is filled only when a plugin class is configured; otherwise it
            // stays null and urlInfoBuild never reads it.
            if (!StringUtils.isBlank(url) && url != null) {
                sb.append(String.format(ResManager.loadKDString("文本中包含链接:%s", "EventSendMsgJobHandler_17", "bos-wf-engine"), emailContent));
                Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(url, Map.class);
                // 配置了插件类时，由插件计算各单据的链接
                if (configMap.get(CLASS) != null) {
                    billUrlCollection = BecUtils.pluginCalculator(configMap, edContext, businesskeys); //全量获取 billurl 地址
                }
            }
            // infos collects the messages for one combined send call.
            List<MessageInfo> infos = new ArrayList<>(businesskeys.size());
            if (isBatch) {
                //超过批量发送上限时只取前 maxcount 个
                if (businesskeys.size() > maxcount) {
                    businesskeys = businesskeys.subList(0, maxcount);
                }
                StringBuilder busSb = new StringBuilder();
                List<String> copyBusinesskeys = new ArrayList<>(businesskeys);
                for (String businesskey : copyBusinesskeys) {
                    try{
                        MessageInfo info = buildMessageInfo(edContext, job, businesskey, participantMap, billUrlCollection, cfgCollection, signleEmail);
                        // A null result means the subscription config is empty or the bill could
                        // not be loaded; the key is skipped and noted in the log.
                        if(info == null){
                            busSb.append(String.format(ResManager.loadKDString("EventSendMsgJobHandler-batch单据businesskey-%s可能已被删除。", "EventSendMsgJobHandler_19", "bos-wf-engine"), businesskey));
                            continue;
                        }
                        infos.add(info);
                        busSb.append(businesskey).append(",");
                    }catch (Exception e){
                        busSb.append(String.format(ResManager.loadKDString("单据“%1$s”发送消息失败，原因：%2$s。", "EventSendMsgJobHandler_13", "bos-wf-engine"),businesskey, e.getMessage()));
                    }
                }
                // The logged count is the size after truncation, so it includes keys that were
                // skipped or failed.
                sb.append(String.format(ResManager.loadKDString("进行批量消息的发送，发送数量为：%1$s。发送消息的单据：%2$s。", "EventSendMsgJobHandler_11", "bos-wf-engine"), businesskeys.size(), busSb));
            } else {
                // Without batch mode only the first key is used, or an empty key when there are
                // none, which then also becomes the participant lookup key.
                String businesskey = "";
                if (!businesskeys.isEmpty()) {
                    businesskey = businesskeys.get(0);
                }
                sb.append(String.format(ResManager.loadKDString("不批量发送消息,拿到的businesskey为：%s。", "EventSendMsgJobHandler_18", "bos-wf-engine"), businesskey));
                MessageInfo info = buildMessageInfo(edContext, job, businesskey, participantMap, billUrlCollection, cfgCollection, signleEmail);
                if(info == null){
                    sb.append(String.format(ResManager.loadKDString("EventSendMsgJobHandler-batch单据businesskey-%s可能已被删除。", "EventSendMsgJobHandler_19", "bos-wf-engine"), businesskey));
                    // Returning inside the try still runs finally, so the log is saved, but
                    // nothing is sent and no error is raised.
                    return;
                }
                infos.add(info);
            }
            // When every key was skipped or failed, no send is attempted and the job completes
            // without an exception.
            if (!infos.isEmpty()) {
                Map<String, Object> resultMap = MessageCenterServiceHelper.batchSendMessages(infos);
                // 如果返回是false,需要把消息报错重新抛出,以重试、异常消息的方式体现
                if (resultMap == null || !(Boolean) resultMap.get("success")) {
                    StringBuilder message = new StringBuilder();
                    message.append(ResManager.loadKDString("调用发送消息接口失败。", "EventSendMsgJobHandler_21", "bos-wf-engine"));
                    if (resultMap != null) {
                        Map<String, Object> dataMap = (Map<String, Object>) resultMap.get("data");
                        if (dataMap != null && dataMap.get("failMsgs")!=null) {
                            message.append(String.format(ResManager.loadKDString("失败原因[%s]。", "EventSendMsgJobHandler_23", "bos-wf-engine"), dataMap.get("failMsgs").toString()));
                        }
                        //消息中心消息短时间内重复发送标识,不需要重试
                        if (dataMap != null && "messageDuplication".equalsIgnoreCase(String.valueOf(dataMap.get("error")))) {
                            //消息短时间内重复发送，发送失败，并不再重试。
                            throw new EVTIgnoreRetryException(true, new KDBizException(ResManager.loadKDString("消息短时间内重复发送，发送失败，并不再重试。", "EventSendMsgJobHandler_22", "bos-wf-engine")),
                                    new ErrorCode("", ResManager.loadKDString("消息短时间内重复发送，发送失败，并不再重试。", "EventSendMsgJobHandler_22", "bos-wf-engine")));
                        }
                    }
                    throw new KDBizException(message.toString());
                }
            }
            long endSendMessage = System.currentTimeMillis();

            sb.append(ResManager.loadKDString("发送信息耗时", "EventSendMsgJobHandler_9", "bos-wf-engine")).append(endSendMessage - beginSendMessage).append("ms。");
        } catch (Exception e) {
            sb.append(String.format(ResManager.loadKDString("事件“发送信息%1$s”执行失败，原因：%2$s", "EventSendMsgJobHandler_5", "bos-wf-engine"), job.getId(), e.getMessage()));
            String errorMsg = formatExecptionMsg(job, edContext, e);
            try {
                sendEventErrorMsg(edContext, errorMsg, job);
            } catch (Exception se) {
                sb.append(ResManager.loadKDString("发送异常消息失败，详细信息：%s。", "EventSendMsgJobHandler_7", "bos-wf-engine")).append(WfUtils.getExceptionStacktrace(se));
            }
            throw e;
        } finally {
            // Total time and queue name are always appended, but the log is written only when
            // evtLog was built.
            long end = System.currentTimeMillis();
            sb.append(String.format(ResManager.loadKDString("执行sendmessagejobhandler耗时：%dms，执行队列：%s。", "EventSendMsgJobHandler_10", "bos-wf-engine"), end - begin, job.getQueueName()));
            if (evtLog != null) {
                evtLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }
    }

    /**
     * @Description 解析订阅配置中的消息标题和内容，可能为多语言
     * @param cfgCollection 消息中消息体和内容合集
     * @param cfg 订阅配置合集
     * @return msgMap 消息体和内容可能涉及国际化的消息封装
     */
    private Map<String, Object> parseMessage(Map<String, Object> cfgCollection, Map<String, Object> cfg) {
        // The content entry is expected to be a JSON map holding title, content and the email
        // fields; if parsing throws, a map is built from the raw content and the configured title.
        String content = (String) cfg.get(CFG_CONTENT);
        Map<String, Object> msgMap = new HashMap<>();
        try {
            msgMap = (Map<String, Object>) SerializationUtils.fromJsonString(content, Map.class);
        } catch (Exception e) {
            msgMap.put(CFG_CONTENT, content);
            msgMap.put(CFG_TITLE, (String) cfg.get(CFG_TITLE));
        }
        // The parsed map is stored under "msgMap" because buildMessageInfo reads the message title
        // and content from there for channels other than email only.
        cfgCollection.put("msgMap", msgMap);
        return msgMap;
    }

    /**
     * @Description entityEvent or usermodeNoEvent
     * @param url 所需拼接的导航URL
     * @param vs 变量作用域
     * @param obj 单据动态对象
     * @param businesskey 单据业务标识
     * @param billUrlCollection 动态导航URL合集
     * @return String 返回各模型能拼接的导航url
     */
    private String urlInfoBuild(String url, VariableScope vs, DynamicObject obj, String businesskey, Map<String, String> billUrlCollection) {
        // With a plugin class, the link precomputed for this key is returned as it is, which may
        // be null if the plugin produced none for the key.
        Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(url, Map.class);
        if(configMap != null && configMap.get(CLASS)!=null){
            return billUrlCollection.get(businesskey);
        }
        // Otherwise the link is built from the bill and variable scope; with no config or no scope
        // the result is an empty string.
        if (configMap != null && vs != null) {
            //按导航配置拼接单据链接
            return WfUtils.buildUrlInfo(obj, vs, configMap,businesskey);
        } else {
            return "";
        }
    }

    /**
     * @Description 将消息内容中的{billformUrl}替换为导航URL
     * @param content 所需消息内容
     * @param buildUrlInfo 导航URL
     * @return String 替换后的消息内容
     */
    private String setContent(String content, String buildUrlInfo) {
            log.debug(String.format("替换{billformUrl}前内容为：%s", content));
            if (content.startsWith("{") && content.endsWith("}")) {
                return content.replaceAll("href.*?\"\\{billformUrl\\}\\\\\"", String.format("href='%s'", buildUrlInfo));
            } else {
                return content.replaceAll("(<a.+?href=)\".*?\\{billformUrl\\}.*?\"", String.format("$1\"%s\"", buildUrlInfo));
            }
    }

    /**
     * Returns null when the subscription config is empty or the entity bill cannot be loaded;
     * execute treats null as a deleted bill.
     */
    private MessageInfo buildMessageInfo(EventDispatchContext edContext, EvtJobEntity job, String businesskey, Map<String, List<Long>> participantMap, Map<String, String> billUrlCollection, Map<String, Object> cfgCollection, boolean signleEmail) {
        String subscriptionCfg = edContext.getSubscriptionConfig();
        String lang = RequestContext.get().getLang().toString();
        if (WfUtils.isEmpty(subscriptionCfg)) {
            return null;
        }
        MessageInfo info = new MessageInfo();
        Map<String, Object> cfg = (Map<String, Object>) SerializationUtils.fromJsonString(subscriptionCfg, Map.class);
        KDBizEvent event = edContext.getEvent();
        String channel = (String) cfg.get(CFG_NOTIFYTYPE);
        log.debug(String.format("选择的消息渠道为:%s", channel));
        // An email-only channel takes the email title and content prepared by execute; any other
        // channel takes the message title and content from msgMap.
        boolean isSingleEmialCharrnal = MessageChannelUtils.isOnlyEmailChannel(channel);
        String entityNumber = "";
        String url = (String) cfg.get(URLVALUE);
        String title =null;
        String content =null;
        if(isSingleEmialCharrnal){
            title = (String) cfgCollection.get(EMAIL_TITLE);
            content = (String) cfgCollection.get(EMAIL_CONTENT);
        }else{
            Map<String,Object> msgMap= (Map<String, Object>) cfgCollection.get("msgMap");
            title = WfUtils.mapToStr(msgMap.get(CFG_TITLE));
            content = WfUtils.mapToStr(msgMap.get(CFG_CONTENT));
        }
        if (event instanceof EntityEvent) {
            EntityEvent entityEvent=(EntityEvent) event;
            entityNumber = entityEvent.getEntityNumber();
            BusinessModelVariableScope bvs = new BusinessModelVariableScope(businesskey, entityNumber);
            DynamicObject obj = null;
            try {
                // A load failure is taken as a deleted bill: it is logged and null is returned, so
                // no message is built for this key.
                obj = BusinessDataServiceHelper.loadSingle(businesskey, entityNumber);
            } catch (Exception exception) {
                log.error(String.format("EventSendMsgJobHandler单据可能已被删除-%s", businesskey));
                return null;
            }
            // For email, a {billformUrl} placeholder in the content is replaced inline; without
            // the placeholder the link becomes the content URL instead. This runs before
            // rendering, so the rendered text already holds the link.
            if(isSingleEmialCharrnal&&!StringUtils.isBlank(url)&&url!=null){
                String buildUrlInfo = urlInfoBuild(url, bvs, obj, businesskey, billUrlCollection);
                //邮件通道下，跳转、查看单据都是使用导航URL
                log.debug(String.format("富文本中包含链接:%s", content));
                if (content.contains("{billformUrl}")) {
                    content= setContent(content, buildUrlInfo);
                    log.debug(String.format("替换{billformUrl}后内容为：%s", content));
                } else {
                    info.setContentUrl(buildUrlInfo);
                    info.setMobContentUrl(buildUrlInfo);
                }
            }
            // Renders the title and content templates against the loaded bill, per language.
            wrapMessageInfoMutil(title, content, businesskey, entityNumber, bvs, info);
            //非邮件通道下，跳转、查看单据都是使用导航URL
            if (!isSingleEmialCharrnal && !StringUtils.isBlank(url) && url != null) {
                String buildUrlInfo = urlInfoBuild(url, bvs, obj, businesskey, billUrlCollection);
                info.setContentUrl(buildUrlInfo);
                info.setMobContentUrl(buildUrlInfo);
            }
            info.setOperation(entityEvent.getOperation());
        } else {
            // Without an entity, the event source JSON of the source job becomes the variable
            // scope, and the request language is set as a transient variable for rendering.
            String json = EventJobHandlerUtil.getJsonEventSrcByJobId(job.getSrcJobId());
            VariableScope vs = new EventModelVariableScope(json);
            vs.setTransientVariable("lang", lang);
            if (isSingleEmialCharrnal && !StringUtils.isBlank(url)) {
                log.debug(String.format("富文本中包含链接:%s", content));
                String buildUrlInfo = urlInfoBuild(url, vs, null, businesskey, billUrlCollection);
                if (content.contains("{billformUrl}")) {
                    // The entity number is taken from the built link only when a placeholder is
                    // replaced, so in other cases it stays empty and the message source falls back
                    // to bec.
                    entityNumber = getEntityNumberFromUrl(buildUrlInfo);
                    content= setContent(content, buildUrlInfo);
                    log.debug(String.format("替换{billformUrl}后内容为：%s", content));
                } else {
                    info.setContentUrl(buildUrlInfo);
                    info.setMobContentUrl(buildUrlInfo);
                }
            }
            WfUtils.wrapMessageInfoMutil(title, content, vs,info);
            //非邮件通道下，跳转、查看单据都是使用导航URL
            if (!isSingleEmialCharrnal && !StringUtils.isBlank(url)) {
                String buildUrlInfo = urlInfoBuild(url, vs, null, businesskey, billUrlCollection);
                info.setContentUrl(buildUrlInfo);
                info.setMobContentUrl(buildUrlInfo);
            }
        }
        // With no channel configured the message goes to the message center.
        if (channel == null){
            info.setNotifyType("mcenter");
        }
        else{
            info.setNotifyType(channel);
        }
        info.setType("message");
        info.setMessageTag(ResManager.getLocaleString("业务事件中心","EventSendMsgJobHandler_8","bos-wf-engine"));
        // Recipients are the enabled participants computed for this business key.
        List<Long> users=new ArrayList<>();
        getEnableUserId(businesskey,participantMap,users);
        info.setUserIds(users);
        info.setSignleEmail(signleEmail);
        // entitynumber 标明消息代办来源是哪个实体
        info.setEntityNumber(entityNumber);
        info.setMessageSenderName(ResManager.getLocaleString("业务事件中心","EventSendMsgJobHandler_8","bos-wf-engine"));

        // Without an entity number the source is set to "bec"; otherwise the business key is
        // stored as the business data id.
        if(WfUtils.isEmpty(info.getEntityNumber())){
            //来源实体编码为空时，来源设为bec
            info.setSource("bec");
        }else{
            // 业务数据id取单据业务标识
            info.setBizDataId(formatLong(businesskey));
        }

        // 无实体时设置应用编号（默认bec），有实体时设置单据id
        info.setNestEntityNumber(entityNumber);
        // Nested messages without an entity use the job's sub-app number, or "bec" when it has
        // none; with an entity they carry the bill id.
        if(WfUtils.isEmpty(info.getNestEntityNumber())){
            info.setNestAppid(WfUtils.isNotEmpty(job.getAppNumForSubApp())?job.getAppNumForSubApp():"bec");
        }else{
            info.setNestBillId(formatLong(businesskey));
        }
        // 如果messageTitle为空，则使用messageContent
        if(WfUtils.isEmpty(info.getMessageTitle())){
            info.setMessageTitle(info.getMessageContent());
        }
        return info;
    }

    /**
    *bizDataId、nestBillId需要long类型，非数字的业务标识取其哈希值
     */
    private Long formatLong(String str) {
        // Null stays null, "123" becomes 123, and "abc" becomes its String hash 96354, so two
        // different non-numeric keys can share a value.
        if(str==null){
            return null;
        }
        try{
            return Long.valueOf(str);
        }catch (Exception e){
            return (long) str.hashCode();
        }
    }

    private void getEnableUserId(String businesskey,Map<String, List<Long>> participantMap,List<Long> users) {
        // Only users flagged true by the enable check are added, in the order the returned map
        // iterates.
        Map<Long, Boolean> userEnable = UserServiceHelper.isUserEnable(participantMap.get(businesskey));
        Iterator<Map.Entry<Long, Boolean>> entrieIter = userEnable.entrySet().iterator();
        while(entrieIter.hasNext()){
            Map.Entry<Long, Boolean> entry = entrieIter.next();
            if(entry.getValue()){
                users.add(entry.getKey());
            }
        }
    }

    /**
     * If either the title or the content is a JSON language map, each language entry is rendered
     * with its own lang parameter. Otherwise both are rendered once under the request language.
     */
    private static void wrapMessageInfoMutil(String title, String content, String busineseeKey, String entityNumber,
                                             BusinessModelVariableScope bvs,MessageInfo messageInfo) {
        String lang = RequestContext.get().getLang().toString();
        ILocaleString emailContentLocales = new LocaleString();
        ILocaleString emailTitleLocales = new LocaleString();
        WorkflowService service = (WorkflowService) ServiceFactory.getService("WorkflowService");
        RepositoryService repositoryService = service.getRepositoryService();
        DynamicObject dynamicObject = WfUtils.findBusinessObject(busineseeKey, entityNumber);
        // Example: content {"zh_CN":"A","en_US":"B"} with plain title "T" and request language
        // zh_CN gives content items for both languages and a title item for zh_CN only.
        if (WfUtils.isJSONObject(title) || WfUtils.isJSONObject(content)) {
            JSONObject contentObj = perLanguage(content, lang);
            Set<Map.Entry<String, Object>> entrySetContent = contentObj.entrySet();
            for (Map.Entry<String, Object> entry : entrySetContent) {
                Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
                param.put("lang", entry.getKey());
                emailContentLocales.setItem(entry.getKey(), repositoryService.getMsgTemplateParseValuesCmd((String) entry.getValue(), dynamicObject, bvs, param, false).getParsedContent());
            }
            JSONObject titleObj = perLanguage(title, lang);
            Set<Map.Entry<String, Object>> entrySetTitle = titleObj.entrySet();
            for (Map.Entry<String, Object> entry : entrySetTitle) {
                Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
                param.put("lang", entry.getKey());
                emailTitleLocales.setItem(entry.getKey(), repositoryService.getMsgTemplateParseValuesCmd((String) entry.getValue(), dynamicObject, bvs, param, false).getParsedContent());
            }
        } else {
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
            param.put("lang", lang);
            emailContentLocales.setItem(lang, repositoryService.getMsgTemplateParseValuesCmd(content, dynamicObject, bvs, param, false).getParsedContent());
            emailTitleLocales.setItem(lang, repositoryService.getMsgTemplateParseValuesCmd(title, dynamicObject, bvs, param, false).getParsedContent());
        }
        messageInfo.setMessageContent(emailContentLocales);
        messageInfo.setMessageTitle(emailTitleLocales);
    }

    /** The text's per-language map: a JSON text as it is, a plain text as the entry of the language. */
    private static JSONObject perLanguage(String text, String lang) {
        // Empty or null plain text gives an empty map, so that text adds no locale item; "Hi" with
        // lang en_US gives {"en_US":"Hi"}.
        JSONObject obj = WfUtils.isJSONObject(text) ? JSONObject.parseObject(text) : new JSONObject();
        if (!WfUtils.isJSONObject(text) && WfUtils.isNotEmpty(text)) {
            obj.put(lang, text);
        }
        return obj;
    }
}
