/*
 * Provides shared helpers for workflow and business-event job handlers, and sends error
 * notifications when an event service job fails. The main path is sendEventErrorMsg. It reads the
 * notify configuration from the dispatch context, finds the recipients and the message text,
 * substitutes the error message and bill URL placeholders, and passes a MessageInfo to the message
 * center. Entity events take their business keys and bill data from the event itself. Other events
 * rebuild their business keys and variables from the source job's serialized payload, using
 * restoreContext and buildBusinesskeys. The remaining methods format failure text, build event log
 * entries, check that an execution still exists, and invoke plugin methods by reflection.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventConstants;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.servicehanler.EvtJobHandler;
import kd.bos.bec.engine.utils.BecUtils;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.EventParticipantCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.log.entity.EventLogEsEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogConstants;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WfTraceType;

import org.apache.commons.beanutils.MethodUtils;

/**
 * Implements both the workflow job handler contract and the event job handler contract, so the
 * helpers below serve both kinds of job.
 */
public abstract class AbstractJobHandler implements JobHandler, EvtJobHandler {
    private static final String BUSINESSKEY = "businesskey";
    private static final String EMAIL_CONTENT = "emailContent";
    private static final String EMAIL_TITLE = "emailTitle";
    /**
     * Placeholder inside configured titles and contents; sendEventErrorMsg replaces it with the
     * actual error text.
     */
    public static final String ERRMSG = "{errmsg}";//错误消息占位符
    public static final String CLASS = "class";
    public static final String CONTENT = "content";
    public static final String URLVALUE = "urlvalue";
    public static final String TITLE = "title";
    /**
     * Created through getClass(), so log output is attributed to the concrete subclass rather than
     * to this base class.
     */
    protected Log log = LogFactory.getLog(getClass());

    /**
     * Reads the bill number from the trace info bound to the current thread, and returns an empty
     * string when no trace or job info is set.
     */
    protected String getBillNo() {

        if (WfTraceType.get() != null && WfTraceType.get().getJobInfo() != null) {
            return WfTraceType.get().getJobInfo().getBillNo();
        }
        return "";
    }

    /**
     * Deserializes a job configuration into a map and drops the "_requestContext_" entry, so
     * callers see only the job parameters; a null parse result is returned as is.
     */
    protected Map<String, Object> restoreContext(String configuration) {
        Map<String, Object> payload;
        payload = SerializationUtils.fromJsonString(configuration, Map.class);
        if (payload != null && payload.get("_requestContext_") != null) {
            payload.remove("_requestContext_");
        }
        return payload;
    }

    /**
     * Returns true only when the execution is non-null and a wf_execution row with its id still
     * exists. Otherwise it stores a localized message naming the job id, execution id and element
     * id on the job and returns false; saving the job is left to the caller.
     */
    protected boolean executionExist(ExecutionEntity execution, JobEntity job) {
        if (execution != null && QueryServiceHelper.exists("wf_execution", execution.getId())) {
            return true;
        }
        String msg = String.format(
                ResManager.loadKDString("消息“%1$s”对应的执行实例“%2$s”已不存在，节点可能已从“%3$s”流转出。",
                        "AsyncContinuationJobHandler_3", "bos-wf-engine", new Object[0]),
                job.getId(), job.getExecutionId(), job.getElementId());
        job.setExceptionMessage(msg);
        return false;
    }

    /**
     * Builds the failure text from getType() and the job id. A null context means the event
     * context could not be formed, and then the exception is not consulted; otherwise the event
     * number and the exception message are appended.
     */
    public String formatExecptionMsg(EvtJobEntity job, EventDispatchContext edContext, Exception e) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(
                ResManager.loadKDString("执行[%1$s]失败，事件运行期Id[%2$s]；",
                        "AbstractJobHandler_2", "bos-wf-engine", new Object[0]),
                getType(), job.getId()));
        if (edContext == null) {
            sb.append(ResManager.loadKDString("形成事件上下文失败。",
                    "AbstractJobHandler_4", "bos-wf-engine", new Object[0]));
        } else {
            sb.append(String.format(ResManager.loadKDString("编码[%1$s],失败原因:[%2$s],详细失败原因可以查看事件日志。",
                            "AbstractJobHandler_5", "bos-wf-engine", new Object[0]),
                    edContext.getEvent().getEventNumber(), e.getMessage()));
        }
        return sb.toString();
    }

    /**
     * Requires a non-null context, because its event is read right away. The business key and
     * entity number are only recorded for entity events; other events get just job, event, service
     * and subscription ids.
     */
    public EventLogEntity buildEventLog(EventDispatchContext edContext, EvtJobEntity job) {
        EventLogEntity evtLog = EventLogEsEntityImpl.create();
        evtLog.setJobid(job.getId());
        KDBizEvent event = edContext.getEvent();
        //基础属性
        // 事件编码
        String evtNumber = event.getEventNumber();
        evtLog.setEventnumber(evtNumber);
        // 事件运行期场景
        evtLog.setScene(EventLogConstants.SCENE_EXCUTESERVICE);
        String businesskey = job.getBusinessKey();
        evtLog.setEventid(event.getEventId());
        evtLog.setServiceid(edContext.getServiceId());
        evtLog.setSubscribeid(edContext.getSubscriptionId());
        if (event instanceof EntityEvent) {
            EntityEvent ee = (EntityEvent) event;
            evtLog.setBusinesskey(businesskey);
            evtLog.setEntitynumber(ee.getEntityNumber());
        }
        return evtLog;
    }

    /**
     * Maps are serialized to JSON and anything else is stringified and trimmed, so " abc " becomes
     * "abc"; null stays null.
     */
    public String getStringVal(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Map) {
            return SerializationUtils.toJsonString(obj);
        } else {
            return String.valueOf(obj).trim();
        }
    }

    /**
     * Sends nothing unless the context carries a non-empty error-notify configuration. The job's
     * business key is used as the primary key when bill URLs are built.
     */
    protected void sendEventErrorMsg(EventDispatchContext edContext, String errorMsg, EvtJobEntity job) {
        String pkId = job.getBusinessKey();
        String notifyValue = edContext.getErrorNotify();
        // Read up front but used only by the non-entity branch, where it becomes a transient
        // variable of the event scope.
        String lang = RequestContext.get().getLang().toString();
        if (WfUtils.isNotEmpty(notifyValue)) {
            MessageInfo info = new MessageInfo();
            // The configuration keys read below are notifytype, receivervalue, content, title and
            // urlvalue.
            Map<String, Object> cfg = SerializationUtils.fromJsonString(notifyValue, Map.class);
            KDBizEvent event = edContext.getEvent();
            String entityNumber = "";
            List<String> businesskeys = new ArrayList<>();
            // 计算消息中心和邮件的内容
            String channel = (String) cfg.get("notifytype");
            // Stays empty when notifytype is blank; for example, "mcenter,email" splits into two
            // entries.
            String[] channelArray = new String[0];
            if (StringUtils.isNotBlank(channel)) {
                channelArray = channel.split(",");
            }
            Map<String, String> billUrlCollection = null;
            if (event instanceof EntityEvent) {
                EntityEvent entityEvent = (EntityEvent) event;
                entityNumber = entityEvent.getEntityNumber();
                businesskeys = entityEvent.getBusinesskeys();
                // Only the first business key drives the variable scope, the loaded bill, the URL
                // lookup and the recipient list, even when the event carries several keys.
                String busineseeKey = businesskeys.get(0);
                String receiver = (String) cfg.get("receivervalue");
                BusinessModelVariableScope bvs = new BusinessModelVariableScope(busineseeKey, entityNumber);
                Map<String, List<Long>> participantMap = EventParticipantCalculatorUtil.participantCalculator(receiver, event, businesskeys, entityNumber, edContext);
                String content = (String) cfg.get(CONTENT);
                Map<String, Object> mapData = new HashMap<>();
                // Content that parses as JSON supplies its own title and content keys. If parsing
                // throws, the raw content becomes the body and the title comes from the
                // configuration.
                try {//单据模式下，content字段存储的消息实体更符合,符合json结构
                    mapData = SerializationUtils.fromJsonString(content, Map.class);
                } catch (Exception e) {//通用模式下，content字段为普通字符串，标题取title配置
                    mapData.put(CONTENT, content);
                    mapData.put(TITLE, (String) cfg.get(TITLE));
                }
                // The bill is loaded here so that URL building without a plugin can read its
                // fields.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(busineseeKey, entityNumber);
                //邮件或者邮件+消息中心选项
                if (StringUtils.isNotBlank(channel) && WfUtils.isEmailChannel(channelArray[channelArray.length - 1]) && channelArray.length < 3) {
                    String emailTitle = "";
                    String emailContent = "";
                    // Generic mode applies only when neither email-specific key is present but
                    // both a title and a content are; any other combination reads the email keys.
                    if (mapData.get(EMAIL_TITLE) == null && mapData.get(TITLE) != null && mapData.get(EMAIL_CONTENT) == null && mapData.get(CONTENT) != null) { //通用模式
                        emailTitle = WfUtils.mapToStr(mapData.get(TITLE));
                        emailContent = WfUtils.mapToStr(mapData.get(CONTENT));
                    } else {  //单据模式
                        emailTitle = WfUtils.mapToStr(mapData.get(EMAIL_TITLE));
                        emailContent = WfUtils.mapToStr(mapData.get(EMAIL_CONTENT));
                    }

                    // String.replace throws on a null argument. That exception is caught, so the
                    // text keeps its placeholder and sending continues.
                    try {
                        emailTitle = emailTitle.replace(ERRMSG, errorMsg);
                        emailContent = emailContent.replace(ERRMSG, errorMsg);
                    } catch (Exception e) {}
                    //业务事件发消息增加自定义Url
                    if (emailContent.contains("{billformUrl}")) {//是否含有单据Url占位符
                        // 获取业务事件中心配置的自定义Url配置
                        String url = (String) cfg.get(URLVALUE);
                        if (StringUtils.isBlank(url) || url == null) {
                            //NOP
                        } else {
                            Map<String, Object> configMap = SerializationUtils.fromJsonString(url, Map.class);
                            String buildUrlInfo = null;
                            // When the URL configuration names a class, a plugin computes URLs for
                            // all business keys and the entry for this bill is used. Otherwise the
                            // URL is built from the bill, its scope and the primary key.
                            if (configMap.get(CLASS) != null) {//自定义Url
                                billUrlCollection = BecUtils.pluginCalculator(configMap, edContext, businesskeys);
                                buildUrlInfo = billUrlCollection.get(busineseeKey);
                            } else {
                                buildUrlInfo = WfUtils.buildUrlInfo(obj, bvs, configMap, pkId);
                            }
                            log.debug(String.format("替换{billformUrl}前内容为：%s", emailContent));
                            // A body wrapped in braces is treated as a form message, where the
                            // href before the escaped placeholder becomes href='url'. Otherwise
                            // the first group keeps "<a ... href=" and replaces the whole quoted
                            // value, so <a class="x" href="base/{billformUrl}"> becomes <a
                            // class="x" href="url">.
                            if (emailContent.startsWith("{") && emailContent.endsWith("}")) {//表单消息体
                                emailContent = emailContent.replaceAll("href.*?\"\\{billformUrl\\}\\\\\"", String.format("href='%s'", buildUrlInfo));
                            } else {//富文本消息体
                                emailContent = emailContent.replaceAll("(<a.+?href=)\".*?\\{billformUrl\\}.*?\"", String.format("$1\"%s\"", buildUrlInfo));
                            }
                            log.debug(String.format("替换{billformUrl}后内容为：%s", emailContent));
                        }
                    }
                    // Passes the substituted title and content to MessageInfo together with the
                    // bill key, entity and scope, so further variables can be resolved against the
                    // bill.
                    WfUtils.wrapMessageInfoMutil(emailTitle, emailContent, busineseeKey, entityNumber, bvs, info);
                } else { // 消息中心选项
                    // In the message-center branch the URL is not spliced into the text. It is
                    // attached as the content and mobile URL whenever urlvalue is set.
                    String msgTitle = WfUtils.mapToStr(mapData.get(TITLE));
                    String msgContent = WfUtils.mapToStr(mapData.get(CONTENT));
                    try {
                        msgTitle = msgTitle.replace(ERRMSG, errorMsg);
                        msgContent = msgContent.replace(ERRMSG, errorMsg);
                    } catch (Exception e) {}
                    WfUtils.wrapMessageInfoMutil(msgTitle, msgContent, busineseeKey, entityNumber, bvs, info);
                    String url = (String) cfg.get(URLVALUE);
                    if (StringUtils.isBlank(url) || url == null) {
                        //NOP
                    } else {
                        Map<String, Object> configMap = SerializationUtils.fromJsonString(url, Map.class);
                        String buildUrlInfo = null;
                        if (configMap.get(CLASS) != null) {//自定义Url
                            billUrlCollection = BecUtils.pluginCalculator(configMap, edContext, businesskeys);
                            buildUrlInfo = billUrlCollection.get(busineseeKey);
                        } else {
                            buildUrlInfo = WfUtils.buildUrlInfo(obj, bvs, configMap, pkId);
                        }
                        info.setContentUrl(buildUrlInfo);
                        info.setMobContentUrl(buildUrlInfo);
                    }
                }
                // An absent notifytype falls back to the message center; a present but blank value
                // is passed through as it is.
                if (channel == null) {
                    info.setNotifyType("mcenter");
                } else {
                    info.setNotifyType(channel);
                }
                info.setType("message");
                info.setTag(ResManager.loadKDString("业务事件中心",
                        "AbstractJobHandler_1", "bos-wf-engine"));
                List<Long> users = new ArrayList<>();
                // Recipients are taken from the participant map for the first business key only.
                users.addAll(participantMap.get(businesskeys.get(0)));
                info.setUserIds(users);
                info.setEntityNumber(entityNumber);
            } else { //非单据事件
                // Non-entity events have no bill on the event, so their parameters are recovered
                // from the source job's stored configuration.
                Long srcJobId = job.getSrcJobId();
                EvtJobEntity srcJob = Context.getCommandContext().getEvtJobEntityManager().findBothJobById(srcJobId);
                // A missing source job stops the whole notification with a KDException before any
                // recipients or content are computed.
                if (srcJob == null) {
                    log.debug(String.format("sendErrorMsg没有查询到jobId：%s", srcJobId));
                    throw new KDException(WFErrorCode.bizEventError(),
                            String.format(ResManager.loadKDString("sendErrorMsg没有查询到jobId：%s",
                                    "AbstractJobHandler_8", "bos-wf-engine", new Object[0]), srcJobId)
                    );
                }
                String configuration = srcJob.getJobHandlerConfiguration();
                Map<String, Object> payload = restoreContext(configuration);
                String json = (String) payload.get(EventConstants.EVENT_PARAMS_JSON);
                // The entity number is still empty here; it is only filled in later from a
                // computed email URL's formId.
                buildBusinesskeys(json, businesskeys);
                VariableScope vs = new EventModelVariableScope(json);
                // Exposes the request language to expressions evaluated against the event
                // parameters.
                vs.setTransientVariable("lang", lang);
                String receiver = (String) cfg.get("receivervalue");
                Map<String, List<Long>> participantMap = EventParticipantCalculatorUtil.participantCalculator(receiver, event, businesskeys, entityNumber, edContext);
                String content = (String) cfg.get(CONTENT);
                Map<String, Object> mapData = new HashMap<>();
                try {//单据模式下，content字段存储的消息实体更符合,符合json结构
                    mapData = SerializationUtils.fromJsonString(content, Map.class);
                } catch (Exception e) {//通用模式下，content字段为普通字符串，标题取title配置
                    mapData.put(CONTENT, content);
                    mapData.put(TITLE, (String) cfg.get(TITLE));
                }
                //邮件或者邮件+消息中心选项
                if (StringUtils.isNotBlank(channel) && WfUtils.isEmailChannel(channelArray[channelArray.length - 1]) && channelArray.length < 3) {
                    String emailTitle = "";
                    String emailContent = "";
                    if (mapData.get(EMAIL_TITLE) == null && mapData.get(TITLE) != null && mapData.get(EMAIL_CONTENT) == null && mapData.get(CONTENT) != null) { //通用模式
                        emailTitle = WfUtils.mapToStr(mapData.get(TITLE));
                        emailContent = WfUtils.mapToStr(mapData.get(CONTENT));
                    } else {  //单据模式
                        emailTitle = WfUtils.mapToStr(mapData.get(EMAIL_TITLE));
                        emailContent = WfUtils.mapToStr(mapData.get(EMAIL_CONTENT));
                    }

                    try {
                        emailTitle = emailTitle.replace(ERRMSG, errorMsg);
                        emailContent = emailContent.replace(ERRMSG, errorMsg);
                    } catch (Exception e) {}
                    //业务事件发消息增加自定义Url
                    if (emailContent.contains("{billformUrl}")) {//是否含有单据Url占位符
                        // 获取业务事件中心配置的自定义Url配置
                        String url = (String) cfg.get(URLVALUE);
                        if (StringUtils.isBlank(url) || url == null) {
                            //NOP
                        } else {
                            Map<String, Object> configMap = SerializationUtils.fromJsonString(url, Map.class);
                            String buildUrlInfo = null;
                            if (configMap.get(CLASS) != null) {//自定义Url
                                billUrlCollection = BecUtils.pluginCalculator(configMap, edContext, businesskeys);
                                // No single bill key exists here, so the plugin result is read
                                // under the first parsed business key, which may be the literal
                                // "businesskey" fallback.
                                buildUrlInfo = billUrlCollection.get(businesskeys.get(0));
                            } else {
                                // No bill object is available, so the URL is built from the
                                // event-parameter scope alone.
                                buildUrlInfo = WfUtils.buildUrlInfo(null, vs, configMap, pkId);
                            }
                            // The URL's formId becomes the message entity number; it is null when
                            // the URL cannot be parsed or has no formId.
                            entityNumber = getEntityNumberFromUrl(buildUrlInfo);
                            log.debug(String.format("替换{billformUrl}前内容为：%s", emailContent));
                            if (emailContent.startsWith("{") && emailContent.endsWith("}")) {//表单消息体
                                emailContent = emailContent.replaceAll("href.*?\"\\{billformUrl\\}\\\\\"", String.format("href='%s'", buildUrlInfo));
                            } else {//富文本消息体
                                emailContent = emailContent.replaceAll("(<a.+?href=)\".*?\\{billformUrl\\}.*?\"", String.format("$1\"%s\"", buildUrlInfo));
                            }
                            log.debug(String.format("替换{billformUrl}后内容为：%s", emailContent));
                        }
                    }
                    // This overload gets no bill key or entity, so variables resolve only against
                    // the event-parameter scope.
                    WfUtils.wrapMessageInfoMutil(emailTitle, emailContent, vs, info);
                } else { // 消息中心选项
                    // 计算消息中心和邮件的内容
                    String msgTitle = WfUtils.mapToStr(mapData.get(TITLE));
                    String msgContent = WfUtils.mapToStr(mapData.get(CONTENT));
                    try {
                        msgTitle = msgTitle.replace(ERRMSG, errorMsg);
                        msgContent = msgContent.replace(ERRMSG, errorMsg);
                    } catch (Exception e) {}
                    // As in the entity branch, the URL is attached separately below rather than
                    // substituted into the text.
                    WfUtils.wrapMessageInfoMutil(msgTitle, msgContent, vs, info);
                    String url = (String) cfg.get(URLVALUE);
                    if (StringUtils.isBlank(url) || url == null) {
                        //NOP
                    } else {
                        Map<String, Object> configMap = SerializationUtils.fromJsonString(url, Map.class);
                        String buildUrlInfo = null;
                        if (configMap.get(CLASS) != null) {//自定义Url
                            billUrlCollection = BecUtils.pluginCalculator(configMap, edContext, businesskeys);
                            buildUrlInfo = billUrlCollection.get(businesskeys.get(0));
                        } else {
                            buildUrlInfo = WfUtils.buildUrlInfo(null, vs, configMap, pkId);
                        }
                        info.setContentUrl(buildUrlInfo);
                        info.setMobContentUrl(buildUrlInfo);
                    }
                }
                if (channel == null) {
                    info.setNotifyType("mcenter");
                } else {
                    info.setNotifyType(channel);
                }
                info.setType("message");
                info.setTag(ResManager.loadKDString("业务事件中心",
                        "AbstractJobHandler_1", "bos-wf-engine"));
                List<Long> users = new ArrayList<>();
                users.addAll(participantMap.get(businesskeys.get(0)));
                info.setUserIds(users);
                info.setEntityNumber(entityNumber);
            }
            // The timestamps logged before and after the send show how long the message center
            // call takes.
            long beginSendMessage = System.currentTimeMillis();
            log.debug(String.format("sendErrorMsg调用发送消息接口：%s", beginSendMessage));
            MessageCenterServiceHelper.sendMessage(info);
            long endSendMessage = System.currentTimeMillis();
            log.debug(String.format("sendErrorMsg发送消息接口调用完成：%s", endSendMessage));
        }
    }

    /**
     * Takes everything after the first '?' (the whole string when there is none, since indexOf
     * gives -1) and splits it into key=value pairs. For example, "...?formId=bill_a&pkId=1" gives
     * "bill_a". Guava's splitter throws on a pair without '=' or on a repeated key, which is
     * caught, logged and turned into null.
     */
    public String getEntityNumberFromUrl(String url) {
        if (null != url) {
            try {
                String params = url.substring(url.indexOf('?') + 1, url.length());
                Map<String, String> split = Splitter.on("&").withKeyValueSeparator("=").split(params);
                return split.get("formId");
            } catch (Exception e) {
                log.warn("自定义Url参数解析失败");
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 反射调用类的方法，没有返回值
     *
     * @param className 类名
     * @param methodName 方法名
     * @param params 参数
     */
    public void invokeMethod(String className, String methodName, Object[] params) {
        Class<?> cls = ReflectUtil.loadClassForEvent(className);
        try {
            // Needs a no-argument constructor; a fresh instance is created on every call. Any
            // failure in lookup, construction or invocation is wrapped in a KDException that
            // carries the plugin error code and the stack trace.
            Constructor<?> cst = cls.getDeclaredConstructor();
            MethodUtils.invokeMethod(cst.newInstance(), methodName, params);
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("bos.wf.Event.pluginService.error",
                    e.getMessage()), (Object) WfUtils.getExceptionStacktrace(e), e);
        }
    }

    /**
     * Appends to the caller's list instead of replacing it. A comma-separated businesskey such as
     * "1001,,1002" adds 1001 and 1002 and skips the blank part.
     */
    public void buildBusinesskeys(String json, List<String> businesskeys) {
        if (json != null && !json.trim().equals("")) {
            JSONObject obj = JSON.parseObject(json);
            String businesskey = obj.getString(BUSINESSKEY);
            if (WfUtils.isNotEmpty(businesskey)) {
                if (businesskey.contains(",")) {
                    String[] pk = businesskey.split("\\,");
                    for (String p : pk) {
                        if (WfUtils.isNotEmpty(p)) {
                            businesskeys.add(p);
                        }
                    }
                } else {
                    businesskeys.add(businesskey);
                }
            }
        }
        // Guarantees at least one entry, the literal key name, so callers can always call get(0)
        // on the list.
        if (businesskeys.isEmpty()) {
            businesskeys.add(BUSINESSKEY);
        }
    }

    /**
     * For an execution whose parent is a multi-instance root, the root's activity id is returned,
     * so all instances report the same activity; null input gives null.
     */
    public String getCurrentActivityId(ExecutionEntity execution) {
        if (execution == null) {
            return null;
        }
        if (execution.getParent() != null && execution.getParent().isMultiInstanceRoot()) {
            return execution.getParent().getCurrentActivityId();
        } else {
            return execution.getCurrentActivityId();
        }

    }
}
