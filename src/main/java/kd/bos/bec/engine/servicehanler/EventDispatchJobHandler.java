/*
 * Consumes an asynchronous dispatch job for one event. It restores the event payload from the job
 * configuration and checks the chain of business keys that led to this event, stopping when the
 * current key already appears in it. It then loads the event's active subscriptions, from cache or
 * else from the database (which refills the cache), and tests each subscription's condition
 * against the event variables. Each matching subscription yields either one service job or one job
 * per batch of business keys; all of them are sent to the queue in one call and reported as
 * indicators. Jobs for suspended subscriptions or disabled apps are diverted instead, and one log
 * entry, built up in a single StringBuilder, is saved on every exit path.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.EventConstants;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.eventauxiliary.EventAuxiliaryFactory;
import kd.bos.bec.engine.eventauxiliary.IEventAuxiliary;
import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManager;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.AbstractJobHandler;
import kd.bos.workflow.engine.impl.log.entity.EventLogEsEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogConstants;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.WFConditionParseException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * <pre>消息消费分发，在线程中真实发生</pre>
 * <pre>
 *      计算每个订阅是否符合，符合则生成job，发送
 * </pre>
 */
public class EventDispatchJobHandler extends AbstractJobHandler {

    /**
     * Job type returned by getType, which ties queued dispatch jobs to this handler.
     */
    public static final String TYPE = "async-event-dispatch";
    public static final String SERVICEID = "serviceId";
    public static final String EVENTID = "eventId";
    public static final String EXPRESSION = "expression";
    public static final String SUBSCRIPTIONNUMBER = "subscriptionNumber";
    public static final String SUBSCRIPTIONID = "subscriptionId";
    public static final String SUBSCRIPTIONCONFIG = "subscriptionConfig";
    public static final String SERVICENUMBER = "serviceNumber";
    public static final String SERVICEIMPL = "serviceImpl";
    public static final String ERRORNOTIFY = "errorNotify";
    public static final String ERRORSTRATEGY = "errorStrategy";
    public static final String EXECUTORVALUE = "executorvalue";
    public static final String ERROR_EVENTSHOWERERROR = "eventShowerError";
    /**
     * Event numbers for which subscriptions whose service number is sendMsg are excluded from the
     * subscription query in getSubscriptionsFromDb.
     */
    private final static List<String> MESSAGE_EVENTS = Arrays.asList(
            "wf.AfterCreateMessageEvent", "wf.AfterChangeMessageStateEvent", "wf.AfterDeleteMessageEvent");
    public static final String EVENTSOURCE = "eventSource";
    public static final String EVENTENTITY = "eventEntity";
    public static final String APPID = "appId";
    public static final String OPERATEPARAMSCONF = "operateparamsconf";
    public static final String OPTYPE = "optype";
    public static final String INNERSERVICE = "innerService";
    public static final String EVENTSPLITCONF = "eventSplitConfig";
    public static final String EXECUTIONSTRATEGY = "executionStrategy";
    public static final String SPLITSIZE = "splitsize";
    /**
     * Accepts whole numbers from 1 to 1000 with no leading zero: "1" to "999", or exactly "1000".
     * Values such as "0", "050" or "1500" fail, and the batch size stays at 100.
     */
    public static final String SPLITSIZE_REGULAR = "^([1-9][0-9]{0,2}|1000)$";
    /**
     * Used in two ways: as the default JSON field read for business keys of custom events, and as
     * the single placeholder entry that buildBks adds when no keys are found.
     */
    private static final String BUSINESSKEY = "businesskey";
    public static final String SPLITTYPE = "splittype";
    public static final String SPLITWORD = "splitword";
    public static final String SUBSCRIPAPPID = "subscripAppId";

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Runs the whole dispatch: builds the log, repairs the bizKey, checks for an event cycle,
     * loads and filters subscriptions, creates the service jobs, sends them and records
     * indicators. Any RuntimeException is appended with its stack trace to the log and rethrown.
     * The finally block always adds the elapsed time and saves the log, including on the early
     * returns.
     */
    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        StringBuilder sb = new StringBuilder();
        EventLogEntity evtLog = null;
        long begin = System.currentTimeMillis();
        try {
            // The log is created first so that the finally block can save whatever was collected,
            // even when payload parsing fails later.
            evtLog = EventLogEsEntityImpl.create();
            evtLog.setScene(EventLogConstants.SCENE_DISPATCHEVENTJOB);
            evtLog.setJobid(job.getId());
            evtLog.setEntitynumber(job.getEntityNumber());
            evtLog.setBusinesskey(job.getBusinessKey());
            evtLog.setEventid(job.getProcessInstanceId());
            // The payload holds at least eventNumber and eventType, the raw params JSON and, for
            // platform events, the business key list and operation params used further on.
            Map<String, Object> payload = restoreContext(configuration);
            String evtNumber = (String) payload.get("eventNumber");
            evtLog.setEventnumber(evtNumber);
            sb.append(String.format(
                    ResManager.loadKDString("开始执行事件[%s]job分析与分发:", "EventDispatchJobHandler_0", "bos-wf-engine", new Object[0]),
                    evtNumber));
            String eventType = (String) payload.get("eventType");
            // The auxiliary is picked by event type and knows how to read bizKey, variables and
            // business keys from that kind of payload.
            IEventAuxiliary eventAuxiliary = EventAuxiliaryFactory.getEventAuxiliary(eventType);
            String eventBizKey = job.getBizKey();
            if (WfUtils.isEmpty(eventBizKey)) {
                // job未带业务标识时，从事件内容中重新获取
                sb.append(String.format("job%s bizKey,", job.getId()));
                // The recovered key is written back onto the job, so that fixJobAndDealEvtCycle
                // and the child jobs built in createEventJob (which copy srcJob.getBizKey()) see
                // it.
                eventBizKey = eventAuxiliary.getEventBizKey(payload);
                job.setBizKey(eventBizKey);
            }
            List<String> eventBizKeyLine = new ArrayList<String>(16);
            String eventBizKeyLineInfo = "";
            try {
                // Returns the chain of business keys ending with this event's key. For example, a
                // parent chain "A,B" and key "C" gives [A,B,C], which is stored as "A,B,C" on
                // every child job.
                eventBizKeyLine = fixJobAndDealEvtCycle(job, sb, commandContext.getEvtJobEntityManager());
                eventBizKeyLineInfo = WfUtils.listToString(eventBizKeyLine, ",");
            } catch (KDException e) {
                // 形成风暴退出，不向下执行
                if (e.getErrorCode().getCode().equals(ERROR_EVENTSHOWERERROR)) {
                    return;
                }
                throw e;
            }
            List<Map<String, Object>> subscriptions = getSubscriptions(evtNumber);
            if (subscriptions.isEmpty()) {
                log.debug("消费分发job时订阅为空，但是一般不会到这里，在创建分发job的时候已经判断存在性了。");
                return;
            }
            sb.append(String.format(
                    ResManager.loadKDString("找到订阅%d个；", "EventDispatchJobHandler_2", "bos-wf-engine", new Object[0]),
                    subscriptions.size()));
            KDBizEvent event = null;
            // One event id, read from the first subscription, is stamped on every non-split event.
            // The value may be a Long from the database or a String from the cache, so it goes
            // through toString first.
            Long evtId = Long.valueOf(subscriptions.get(0).get(EVENTID).toString());
            // A null scope means conditions cannot be evaluated, and every subscription then
            // counts as matching.
            VariableScope variableScope = eventAuxiliary.getVariableScope(payload);
            List<EvtJobEntity> evtJobs = new ArrayList<>();
            String json = (String) payload.get(EventConstants.EVENT_PARAMS_JSON);

            for (Map<String, Object> subscription : subscriptions) {
                String expression = (String) subscription.get(EXPRESSION);
                sb.append(String
                        .format(ResManager.loadKDString("%1$s判断订阅【%2$s】条件【%3$s】", "EventDispatchJobHandler_5", "bos-wf-engine", new Object[0]), "\r\n",
                                subscription.get(SUBSCRIPTIONNUMBER), expression));
                // A subscription passes without evaluation when there is no variable scope or its
                // expression is empty. Otherwise ifHashCondition decides.
                boolean meetCondition = variableScope == null || (WfUtils.isEmpty(expression));
                if (!meetCondition && !ifHashCondition(expression, variableScope, sb)) {
                    continue;
                }
                // The parsed config is stored on the subscription map so that createEventJob can
                // build operation params without parsing it again. The app map is stored likewise
                // for the app-disabled check.
                JSONObject jsonObject = getSubscriptionJson(subscription);
                Map<String, String> appMap = getAppNumAndId(subscription, jsonObject);
                subscription.put("eventBizKeyLineInfo", eventBizKeyLineInfo);
                if (jsonObject != null) {
                    subscription.put("jsonObject", jsonObject);
                }
                if (appMap != null) {
                    subscription.put("appMap", appMap);
                }
                // Returns a non-null, non-empty list only when splitting applies and produced
                // jobs. Otherwise one job is made below for the whole event.
                List<EvtJobEntity> jobs = createEvtJobs(job, eventAuxiliary, subscription, json, sb, payload);
                if (jobs != null && !jobs.isEmpty()) {
                    evtJobs.addAll(jobs);
                } else {
                    // One event object is shared across subscriptions until setOperParam writes
                    // variables into it. After that a fresh event is built, so one subscription's
                    // operation params never leak into the next subscription's job.
                    if (event == null || event.getVariables() != null && event.getVariables().trim().length() > 0) {
                        event = eventAuxiliary.createBizEvent(payload);
                    }
                    event.setEventId(evtId);
                    // The source job's business key is copied onto the new job. addListIfNotNull
                    // drops a null job, which happens when the app is disabled and the job went to
                    // the dead-letter store.
                    addListIfNotNull(evtJobs, job.getBusinessKey(), createEventJob(job, event, subscription, json, sb, payload));
                }
            }
            if (evtJobs.isEmpty()) {
                return;
            }
            sb.append(String.format(ResManager.loadKDString("生成serviceJob：%s个，发送MQ。", "EventDispatchJobHandler_8", "bos-wf-engine", new Object[0]),
                    evtJobs.size()));
            // All collected jobs are sent in one call. Indicators are recorded only after a send
            // that did not throw.
            commandContext.getEvtJobManager().eventSendMqdirct(evtJobs);
            collectEvtJobs(evtJobs);
        } catch (RuntimeException e) {
            sb.append(String.format(
                    ResManager.loadKDString("分发出错，原因：%1$s%2$s。%1$s", "EventDispatchJobHandler_10", "bos-wf-engine", new Object[0]), "\r\n",
                    WfUtils.getExceptionStacktrace(e)));
            throw e;
        } finally {
            long end = System.currentTimeMillis();
            sb.append(String.format(ResManager.loadKDString("耗时：%dms，执行队列：%s。", "EventDispatchJobHandler_24", "bos-wf-engine", new Object[0]),
                    (end - begin), job.getQueueName()));
            if (evtLog != null) {
                evtLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }
    }

    /**
     * Returns true when the condition holds or cannot be parsed for any reason other than a
     * missing object. It returns false when it is not met or when the referenced bill no longer
     * exists. Other runtime errors propagate to execute, which logs and rethrows them.
     */
    private boolean ifHashCondition(String expression, VariableScope variableScope, StringBuilder sb) {
        try {
            if (ConditionUtil.hasTrueCondition(expression, variableScope, null)) {
                return true;
            }
            // 当前订阅条件不满足，直接返回
            sb.append(ResManager.loadKDString("不满足。", "EventDispatchJobHandler_7", "bos-wf-engine", new Object[0]));
            return false;
        } catch (WFConditionParseException e) {
            // A parse failure caused by WFObjectNotFoundException means the bill the condition
            // reads is gone, so the subscription is skipped rather than run against missing data.
            if (e.getCause() instanceof WFObjectNotFoundException) {
                sb.append(ResManager.loadKDString("单据已经不存在。", "EventDispatchJobHandler_32", "bos-wf-engine", new Object[0]));
                return false;
            } else {
                // 其他条件解析异常按满足处理
                return true;
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Splits the event's business keys into batches and returns one job per batch. It returns
     * null, meaning one unsplit job, when the strategy is not "1", when the key list is null, or
     * when the count does not exceed the batch size.
     */
    private List<EvtJobEntity> createEvtJobs(EvtJobEntity srcJob, IEventAuxiliary eventAuxiliary, Map<String, Object> subscription, String json,
                                             StringBuilder sb, Map<String, Object> payload) {
        if (!"1".equalsIgnoreCase((String) subscription.get(EXECUTIONSTRATEGY))) {
            // 未开启拆分
            return null;
        }
        // Only events of type jsonEvent read keys from their JSON params. All other events take
        // the key list from the payload.
        boolean isCostom = "jsonEvent".equals((String) payload.get("eventType"));
        String splitType = BUSINESSKEY;
        List<String> businesskeys = new ArrayList<>();
        int splitSize = 100;
        String eventsplitconf = (String) subscription.get(EVENTSPLITCONF);
        if (WfUtils.isNotEmpty(eventsplitconf)) {
            Map<String, Object> eventsplitconfMap = SerializationUtils.fromJsonString(eventsplitconf, Map.class);
            String size = (String) eventsplitconfMap.get(SPLITSIZE);
            // An invalid or missing size leaves the default of 100.
            if (WfUtils.isNotEmpty(size) && matchPattern(SPLITSIZE_REGULAR, size)) {
                splitSize = Integer.parseInt(size);
            }
            if (isCostom) {
                String type = (String) eventsplitconfMap.get(SPLITTYPE);
                String word = (String) eventsplitconfMap.get(SPLITWORD);
                // Custom events may name the JSON field holding the keys, using type eventparam
                // and a non-empty word. Otherwise the field name "businesskey" is read.
                if ("eventparam".equalsIgnoreCase(type) && WfUtils.isNotEmpty(word)) {
                    splitType = word;
                }
            }
        }
        if (isCostom) {
            sb.append(String.format(ResManager.loadKDString("事件拆分，自定义事件，job-%1$s-splitType-%2$s", "EventDispatchJobHandler_28", "bos-wf-engine", new Object[0]),
                    srcJob.getId(), splitType));
            // buildBks fills businesskeys in place and guarantees at least one entry.
            buildBks(json, businesskeys, splitType);
        } else {
            sb.append(String
                    .format(ResManager.loadKDString("事件拆分，苍穹事件，job-%s", "EventDispatchJobHandler_29", "bos-wf-engine", new Object[0]), srcJob.getId()));
            businesskeys = (List<String>) payload.get(EventConstants.EVENT_PARAMS_BUSINESSKEYS);
        }
        List<EvtJobEntity> evtJobList = new ArrayList<>(0);
        if (businesskeys == null) {
            sb.append(ResManager.loadKDString("事件拆分，传入的pk是null", "EventDispatchJobHandler_30", "bos-wf-engine", new Object[0]));
            return null;
        }
        int size = businesskeys.size();
        // Splitting happens only when the count is greater than the batch size. With 100 keys and
        // a size of 100 it returns null, and a single job carries all of them.
        if (size >= 2 && size > splitSize) {
            List<List<String>> businesskeysList = new ArrayList<>(0);
            List<String> tem = new ArrayList<>(size);
            for (int i = 1; i <= size; i++) {
                String businesskey = businesskeys.get(i - 1);
                tem.add(businesskey);
                // A batch is closed every splitSize keys and at the last key. For example, 250
                // keys with a size of 100 close at i=100, i=200 and i=250, giving batches of 100,
                // 100 and 50.
                if (i % splitSize == 0 || i == size) {
                    // A copy is added because tem is cleared and reused for the next batch.
                    List<String> item = new ArrayList<>(0);
                    item.addAll(tem);
                    businesskeysList.add(item);
                    tem.clear();
                }
            }
            int eventSize = businesskeysList.size();
            sb.append(
                    String.format(ResManager.loadKDString("共分-%s批", "EventDispatchJobHandler_26", "bos-wf-engine", new Object[0]), eventSize));
            for (int i = 0; i < eventSize; i++) {
                sb.append(String.format(ResManager.loadKDString("第-%s批创建job", "EventDispatchJobHandler_27", "bos-wf-engine", new Object[0]), (i + 1)));
                String batchJson = json;
                if (isCostom) {
                    // 自定义事件将本批的业务主键写回json
                    batchJson = buildJson(json, businesskeysList.get(i), splitType);
                }
                KDBizEvent event = eventAuxiliary.createBizEvent(payload, businesskeysList.get(i), batchJson);
                event.setEventId(Long.valueOf(subscription.get(EVENTID).toString()));
                // A null business key means the batch jobs keep whatever key getEventJobEntity
                // set, which is the first key of their batch.
                addListIfNotNull(evtJobList, null, createEventJob(srcJob, event, subscription, batchJson, sb, payload));
            }
            return evtJobList;
        } else {
            sb.append(String
                    .format(ResManager.loadKDString("事件拆分，传入的pk-size:%s", "EventDispatchJobHandler_31", "bos-wf-engine", new Object[0]), size));
            return null;
        }
    }

    private boolean matchPattern(String patternStr, String value) {
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(value);
        // find() is used, but the pattern's ^ and $ anchors make it a full match of the whole
        // string.
        return matcher.find();
    }

    /**
     * Adds the job to the send list unless its subscription is suspended. In that case the job is
     * handed to eventSuspend at once and is never sent with the others.
     */
    private void addListIfNotNull(List<EvtJobEntity> list, String businessKey, EvtJobEntity job) {
        if (list == null || job == null) {
            // 如果不满足，不加入。
            return;
        }
        // An empty key leaves the key already set on the job unchanged.
        if (WfUtils.isNotEmpty(businessKey)) {
            job.setBusinessKey(businessKey);
        }
        if (EvtJobUtil.subscriptionIsSuspend(Context.getCommandContext(), job.getSubscriptionId())) {
            List<EvtJobEntity> jobs = new ArrayList<>(1);
            jobs.add(job);
            Context.getCommandContext().getEvtJobManager().eventSuspend(jobs);
        } else {
            list.add(job);
        }
    }

    /**
     * Returns the input unchanged when the JSON or the key list is empty. Otherwise it overwrites
     * the splitType field with the comma-joined keys, for example ["1","2"] gives "1,2".
     */
    private String buildJson(String json, List<String> businesskeys, String splitType) {
        if (json == null || json.trim().equals("") || businesskeys == null || businesskeys.isEmpty()) {
            return json;
        }
        String businesskeyStr = String.join(",", businesskeys);
        JSONObject obj = JSON.parseObject(json);
        obj.put(splitType, businesskeyStr);
        return obj.toJSONString();
    }

    /**
     * Reads the splitType field of the JSON as a comma-separated list, dropping empty parts. For
     * example "1,,2" gives [1,2].
     */
    private void buildBks(String json, List<String> businesskeys, String splitType) {
        if (json != null && !json.trim().equals("")) {
            JSONObject obj = JSON.parseObject(json);
            String businesskey = obj.getString(splitType);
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

        // When nothing is found, the placeholder "businesskey" is added. The list then has size 1,
        // so createEvtJobs never splits it but still has a non-null list.
        if (businesskeys.isEmpty()) {
            businesskeys.add(BUSINESSKEY);
        }
    }

    /**
     * Packs "serviceId,eventId,subscriptionId;" triples into chunks and flushes each chunk as one
     * indicator once it reaches 600 characters, or at the last job. Each chunk takes the
     * createDate of the job that closed it, and all indicators are sent in one batch call.
     */
    private void collectEvtJobs(List<EvtJobEntity> evtJobs) {
        StringBuilder config = new StringBuilder();
        List<IndicatorInfo> infos = new ArrayList<>();
        int len = evtJobs.size();
        for (int i = 0; i < len; i++) {
            EvtJobEntity job = evtJobs.get(i);
            config.append(job.getServiceId()).append(",").append(job.getEventId()).append(",")
                    .append(job.getSubscriptionId()).append(";");
            if (config.length() >= 600 || i == len - 1) {
                IndicatorInfo info = new IndicatorInfo("businessEventJobByEvent", null);
                info.addToSpecialProperty("evtSubServiceIds", config.toString());
                info.addToSpecialProperty("createDate", job.getCreateDate());
                infos.add(info);
                config = new StringBuilder();
            }
        }
        WorkflowDevopsService.create().batchExceutionDataCollection(infos);
    }

    /**
     * 成功返回当前事件的事件链路，失败抛出异常。
     */
    private List<String> fixJobAndDealEvtCycle(EvtJobEntity job, StringBuilder sb, EvtJobEntityManager evtJobMgr) {
        String eventBizKey = job.getBizKey();
        List<String> eventBizKeyLine = new ArrayList<String>(16);
        String srcTraceId = job.getSrcTraceId();
        job.setRootEventInstId(job.getRootJobId());
        if (WfUtils.isEmpty(srcTraceId)) {
            // 没有srcTraceId，按起始事件处理
            sb.append(
                    String.format(
                            ResManager.loadKDString("job[%s]没有srcTraceId，也很稀奇呢，当成起始事件处理。", "EventDispatchJobHandler_23", "bos-wf-engine", new Object[0]),
                            job.getId()));
            eventBizKeyLine.add(eventBizKey);
            return eventBizKeyLine;
        }
        // The parent is found by the trace id that was recorded when the parent created this job,
        // as in createEventJob.
        EvtJobEntity srcJob = evtJobMgr.findByTraceId(srcTraceId);
        if (srcJob == null) {
            // 没有父事件，按起始事件处理
            sb.append(String.format(ResManager.loadKDString("job[%s]为源头事件;", "EventDispatchJobHandler_16", "bos-wf-engine", new Object[0]),
                    job.getRootJobId()));
            eventBizKeyLine.add(eventBizKey);
            return eventBizKeyLine;
        }
        // The parent's configuration stores its own chain under EVENT_PARAMS_EVENTBIZKEYLINE. If
        // that cannot be read, a KDException is only logged, and the chain starts fresh with this
        // key alone.
        String jobHandlerConfiguration = srcJob.getJobHandlerConfiguration();
        try {
            if (jobHandlerConfiguration != null) {
                Map<String, Object> jobHandlerConfigurationMap = SerializationUtils.fromJsonString(jobHandlerConfiguration, Map.class);
                if (jobHandlerConfigurationMap != null) {
                    String eventBizKeyLineStr = (String) jobHandlerConfigurationMap.get(EventConstants.EVENT_PARAMS_EVENTBIZKEYLINE);
                    if (WfUtils.isNotEmpty(eventBizKeyLineStr)) {
                        sb.append(String.format(
                                ResManager.loadKDString("从缓存中获取事件链路[%s];", "EventDispatchJobHandler_13", "bos-wf-engine", new Object[0]), eventBizKeyLineStr));
                        // 将链路字符串还原为列表
                        eventBizKeyLine = new ArrayList<>(Arrays.asList(eventBizKeyLineStr.split(",")));
                    }
                }
            }
        } catch (KDException e) {
            log.warn(WfUtils.getExceptionStacktrace(e));
        }
        // 事件风暴退出
        if (eventBizKeyLine.contains(eventBizKey)) {
            String infoMsg = String.format(ResManager.loadKDString(
                    "形成事件风暴，即存在环形的事件调用链，当前事件标志%1$s，事件链%2$s",
                    "EventDispatchJobHandler_22", "bos-wf-engine", new Object[0]),
                    eventBizKey, WfUtils.listToString(eventBizKeyLine, ","));
            // The message is also stored on the job so that the reason is kept with the job
            // itself, not only in the event log.
            job.setExceptionMessage(infoMsg);
            sb.append(infoMsg);
            throw new KDException(new ErrorCode(ERROR_EVENTSHOWERERROR, infoMsg), new Object[]{""});
        }
        eventBizKeyLine.add(eventBizKey);
        return eventBizKeyLine;
    }

    /**
     * Builds the dispatch context from the subscription row and creates the service job through
     * getEventJobEntity. It links the job to its source job, records the subscription's app id if
     * missing, and returns null when the job was moved to the dead-letter store because its app is
     * disabled.
     */
    private EvtJobEntity createEventJob(EvtJobEntity srcJob, KDBizEvent event, Map<String, Object> subscription, String json,
                                        StringBuilder sb, Map<String, Object> payload) {
        EventDispatchContext context = new EventDispatchContext();
        String serviceImpl = (String) subscription.get(SERVICEIMPL);
        Object jsonObject = subscription.get("jsonObject");
        if (jsonObject != null) {
            // Operation params are written into the event before the context takes it, so the job
            // is created with those variables.
            setOperParam(event, (JSONObject) jsonObject, serviceImpl, payload);
        }
        Map<String, String> appMap = (Map<String, String>) subscription.get("appMap");
        context.setEvent(event);
        context.setJson(json);
        context.setSubscriptionId(Long.valueOf(subscription.get(SUBSCRIPTIONID).toString()));
        context.setSubscriptionNumber((String) subscription.get(SUBSCRIPTIONNUMBER));
        context.setSubscriptionConfig((String) subscription.get(SUBSCRIPTIONCONFIG));
        context.setServiceId(Long.valueOf(subscription.get(SERVICEID).toString()));
        context.setServiceNumber((String) subscription.get(SERVICENUMBER));
        context.setEventBizkeyLine((String) subscription.get("eventBizKeyLineInfo"));
        context.setErrorNotify((String) subscription.get(ERRORNOTIFY));
        context.setExecutorvalue((String) subscription.get(EXECUTORVALUE));
        context.setErrorStrategy((String) subscription.get(ERRORSTRATEGY));
        String appId = appMap != null ? appMap.get(APPID) : null, appNum = appMap != null ? appMap.get("appNum") : null;
        sb.append("appId[").append(appId).append("],appNum[").append(appNum).append("]");
        if (WfUtils.isNotEmpty(appNum)) {
            context.setAppNumForSubApp(appNum);
        }
        // The caller's language and trace id are carried over, and the trace id later lets
        // fixJobAndDealEvtCycle find this job as the parent.
        context.setSrcLang(RequestContext.get().getLang().toString());
        StringBuilder param = new StringBuilder();
        EvtJobEntity evtJob = getEventJobEntity(serviceImpl, context, param);
        evtJob.setSrcJobId(srcJob.getId());
        evtJob.setRootEventInstId(srcJob.getRootEventInstId());
        evtJob.setBizKey(srcJob.getBizKey());
        evtJob.setSrcTraceId(RequestContext.get().getTraceId());
        if (WfUtils.isNotEmpty(appNum)) {
            evtJob.setAppNumForSubApp(appNum);
        }
        sb.append(String.format(ResManager.loadKDString("满足，创建服务Job【%1$s-%2$d】", "EventDispatchJobHandler_11", "bos-wf-engine", new Object[0])
                , param, evtJob.getId()));
        // When the subscription row has no app id but one was resolved, it is written back, and
        // later loads of the row then carry it.
        if (WfUtils.isEmpty((String) subscription.get(SUBSCRIPAPPID))
                && WfUtils.isNotEmpty(appId)) {
            updateEvtSubscription(Long.valueOf(subscription.get(SUBSCRIPTIONID).toString()), appId);
        }
        // 判断应用是否禁用，如果禁用，直接将服务JOB挂起不执行了。
        if (ifSuspendDueToAppDisabled(appNum, appId, sb, evtJob)) {
            List<EvtJobEntity> evtJobs = new ArrayList<>(1);
            evtJobs.add(evtJob);
            collectEvtJobs(evtJobs);
            return null;
        } else {
            return evtJob;
        }
    }

    private void updateEvtSubscription(Long id, String appId) {
        String sql = "update  t_evt_subscription set FAPPID = ? where FID = ?";
        // The update runs in its own new transaction, so a failure rolls back only this update and
        // is logged without affecting the dispatch.
        TXHandle h = TX.requiresNew();
        try {
            DB.execute(DBRoute.workflow, sql, new Object[]{appId, id});
        } catch (Exception e) {
            h.markRollback();
            log.warn(String.format("更新订阅[%1$s]的appid失败，失败原因：[%2$s]", id, e.getMessage()));
        } finally {
            h.close();
        }
    }

    /**
     * 服务所在应用被禁用时，将服务JOB转为死信挂起，挂起成功返回true。
     */
    private boolean ifSuspendDueToAppDisabled(String appNum, String appId, StringBuilder sb, EvtJobEntity evtJob) {
        // An empty app number, or any of the five listed app numbers, is never checked for being
        // disabled.
        if (appNum == null || appNum.trim().length() <= 0 || appNum.equalsIgnoreCase("wf")
                || appNum.equalsIgnoreCase("bec")
                || appNum.equalsIgnoreCase("wfs")
                || appNum.equalsIgnoreCase("wftask")
                || appNum.equalsIgnoreCase("bpm")) {
            return false;
        }
        try {
            Set<String> disabledSet = ManageServiceHelper.getDisabledAppIds();
            if (disabledSet == null || !disabledSet.contains(appId)) {
                return false;
            }
            String info = String.format(
                    ResManager.loadKDString("因为%s-应用被禁用，直接挂起服务JOB", "EventDispatchJobHandler_25", "bos-wf-engine", new Object[0]), appId);
            log.debug(String.format("%s-应用被禁用，直接挂起", appId));
            // The exception type appDisableSuspend marks why the job went to the dead-letter
            // store.
            WFEngineException e = new WFEngineException("", new Exception(info));
            e.setType("appDisableSuspend");
            EvtDeadLetterJobEntity deadletterJob = Context.getCommandContext().getEvtJobManager()
                    .moveEvtJobToDeadLetterJob(evtJob, e);
            // If the move returns null, the job is treated as not suspended and goes on to be
            // sent.
            if (deadletterJob == null) {
                return false;
            }
            sb.append(info);
            log.debug(String.format("直接挂起成功：id:【%s】", deadletterJob.getId()));
            return true;
        } catch (Throwable exp) {
            log.warn(WfUtils.getExceptionStacktrace(exp));
            return false;
        }
    }

    /**
     * Builds the event variables from a comma-separated list of "{type/key[/value]}" entries. For
     * example "{0/mode/fast},{1/billno}" gives mode=fast and billno taken from the payload's
     * operation params. Any exception is logged at debug level and leaves the variables as they
     * were.
     */
    private void setOperParam(KDBizEvent event, JSONObject jsonObject, String serviceImpl,
                              Map<String, Object> payload) {
        try {
            String operateparamsconf = null;
            // For plugin services the param list sits inside a nested JSON string under "value".
            // For operation services it sits directly in the config.
            if ("kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler".equalsIgnoreCase(serviceImpl)) {
                String value = jsonObject.getString("value");
                if (WfUtils.isNotEmpty(value)) {
                    JSONObject valueObject = JSON.parseObject(value);
                    if (valueObject != null) {
                        operateparamsconf = valueObject.getString(OPERATEPARAMSCONF);
                    }
                }
            }
            if ("kd.bos.bec.engine.servicehanler.ExecuteOperationJobHandler".equalsIgnoreCase(serviceImpl)) {
                operateparamsconf = jsonObject.getString(OPERATEPARAMSCONF);
            }
            if (WfUtils.isEmpty(operateparamsconf)) {
                return;
            }
            String[] operateparamsconfArr = null;
            operateparamsconfArr = operateparamsconf.split(",");
            if (operateparamsconfArr == null || operateparamsconfArr.length < 1) {
                return;
            }
            Map<String, Object> operationParamsMap = (Map<String, Object>) payload.get("becEventOperationParams");
            JSONObject paramJson = new JSONObject();
            for (int i = 0; i < operateparamsconfArr.length; i++) {
                String paramsconf = operateparamsconfArr[i];
                // 截掉首尾的{}
                paramsconf = paramsconf.substring(1, paramsconf.length() - 1);
                String[] operateparamArr = paramsconf.split("/");
                if (operateparamArr == null || operateparamArr.length < 2) {
                    continue;
                }
                String type = operateparamArr[0], key = operateparamArr[1];
                if (type == null || key == null) {
                    continue;
                }
                // Type "0" with a third part is a constant value. Any other type is looked up in
                // the operation params the event carried.
                if ("0".equalsIgnoreCase(type) && operateparamArr.length > 2) {
                    paramJson.put(key, operateparamArr[2]);
                } else {
                    if (operationParamsMap != null) {
                        // 先按原键匹配，没有再按小写键匹配
                        if (operationParamsMap.containsKey(key)) {
                            paramJson.put(key, (String) operationParamsMap.get(key));
                        } else if (operationParamsMap.containsKey(key.toLowerCase())) {
                            paramJson.put(key, (String) operationParamsMap.get(key.toLowerCase()));
                        }
                    }
                }
            }
            // Variables are set only when at least one param was resolved, which also decides
            // whether execute builds a fresh event for the next subscription.
            if (!paramJson.isEmpty()) {
                event.setVariables(paramJson.toJSONString());
            }
        } catch (Exception se) {
            log.debug("操作参数加载失败。");
        }
    }

    /**
     * Parses the subscription config only for plugin and operation services, the two kinds whose
     * config setOperParam reads. It returns null otherwise or when the config is null.
     */
    private JSONObject getSubscriptionJson(Map<String, Object> subscription) {
        String impl = (String) subscription.get(SERVICEIMPL);
        if (("kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler").equalsIgnoreCase(impl)
                || ("kd.bos.bec.engine.servicehanler.ExecuteOperationJobHandler".equalsIgnoreCase(impl))) {

            String subscriptionConfig = (String) subscription.get(SUBSCRIPTIONCONFIG);
            if (subscriptionConfig != null) {
                return JSON.parseObject(subscriptionConfig);
            }
        }
        return null;
    }

    /**
     * Finds the app that owns the subscribed service, returned as a map holding appId and appNum,
     * or null. Non-inner services (innerService "0") use the service's own app id. Inner services
     * decide by implementation class. Any exception, including the one a null impl raises in the
     * switch, is logged and gives null.
     */
    private Map<String, String> getAppNumAndId(Map<String, Object> subscription, JSONObject jsonObject) {
        String subscriptionConfig = (String) subscription.get(SUBSCRIPTIONCONFIG);
        String impl = (String) subscription.get(SERVICEIMPL);
        try {
            if ("0".equalsIgnoreCase((String) subscription.get(INNERSERVICE))) {
                String appId = (String) subscription.get(APPID);
                if (appId != null) {
                    return createAppMap(appId, BizAppServiceHelp.getAppNumByAppId(appId));
                } else {
                    return null;
                }
            }
            switch (impl) {
                case "kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler":
                    JSONObject jsonObjectPlugin = jsonObject == null ? JSON.parseObject(subscriptionConfig) : jsonObject;
                    if (jsonObjectPlugin != null) {
                        String value = jsonObjectPlugin.getString("value");
                        if (WfUtils.isNotEmpty(value)) {
                            JSONObject valueObject = JSON.parseObject(value);
                            // The plugin config stores an app number under "appid", so it is
                            // resolved to an id through the number.
                            return getAppNumAndIdByAppNum(valueObject.getString("appid"));
                        }
                    }
                    return null;

                case "kd.bos.bec.engine.servicehanler.ExecuteOperationJobHandler":
                    JSONObject jsonObjectOperation = jsonObject == null ? JSON.parseObject(subscriptionConfig) : jsonObject;
                    if (jsonObjectOperation != null) {
                        String optype = jsonObjectOperation.getString("optype");
                        String targetentity = jsonObjectOperation.getString("targetentity");
                        if ("custom".equalsIgnoreCase(optype)) {
                            // For custom operations, targetentity holds a metadata id, which is
                            // first turned into an entity number.
                            return getAppNumAndIdByEntityNumber(MetadataDao.getNumberById(targetentity));
                        } else {
                            // 首选目标实体对应的应用，其次事件实体对应的应用
                            return WfUtils.isNotEmpty(targetentity) ? getAppNumAndIdByEntityNumber(targetentity)
                                    : getAppNumAndIdByEntityNumber(jsonObjectOperation.getString("evententity"));
                        }
                    }
                    return null;

                case "kd.bos.bec.engine.servicehanler.EventMicroServiceJobHandler":
                    JSONObject jsonObjectMicro = JSON.parseObject(subscriptionConfig);
                    if (jsonObjectMicro != null) {
                        // The microservice config's "appid" is likewise treated as an app number.
                        return getAppNumAndIdByAppNum(jsonObjectMicro.getString("appid"));
                    }
                    return null;

                case "kd.bos.bec.engine.servicehanler.EventExecuteRPAJobHandler":
                    String appId = (String) subscription.get(APPID);
                    if (appId != null) {
                        return createAppMap(appId, BizAppServiceHelp.getAppNumByAppId(appId));
                    } else {
                        return null;
                    }
                default:
                    return null;
            }
        } catch (Exception e) {
            log.warn("服务job获取apppid失败:" + WfUtils.getExceptionStacktrace(e));
            return null;
        }
    }

    /*
    根据实体编码获取所在应用的appId与appNum
     */
    private Map<String, String> getAppNumAndIdByEntityNumber(String entityNumber) {
        // Resolves entity number to app id through the cache, then to app number. It returns null
        // when any step yields nothing.
        if (WfUtils.isEmpty(entityNumber)) {
            return null;
        }
        String appId = WfCacheHelper.getAppIdByEntityNumber(entityNumber);
        if (WfUtils.isEmpty(appId)) {
            return null;
        }
        return createAppMap(appId, BizAppServiceHelp.getAppNumByAppId(appId));
    }

    private Map<String, String> getAppNumAndIdByAppNum(String appNum) {
        if (WfUtils.isEmpty(appNum)) {
            return null;
        }
        // Unlike the entity path, the number is kept as given and only the id is looked up.
        String appId = BizAppServiceHelp.getAppIdByAppNumber(appNum);
        if (WfUtils.isEmpty(appId)) {
            return null;
        }
        return createAppMap(appId, appNum);
    }

    /**
     * The keys match those read in createEventJob: APPID and "appNum".
     */
    private Map<String, String> createAppMap(String appId, String appNum) {
        Map<String, String> appMap = new HashMap<>();
        appMap.put(APPID, appId);
        appMap.put("appNum", appNum);
        return appMap;
    }

    /**
     * Loads subscriptions of the event number with subscription, service and event all in status
     * '1', one map per row keyed by the constants. The result is then cached, so later dispatches
     * of the same event read the cache in getSubscriptions.
     */
    private List<Map<String, Object>> getSubscriptionsFromDb(String evtNumber) {
        StringBuilder sbs = new StringBuilder();
        sbs.append("SELECT ").append("a.fappid subscripAppId, ").append("a.fexecutionstrategy executionStrategy, ")
                .append("a.feventsplitconfig eventsplitconfig, ").append("c.fsource eventSource, ")
                .append("c.fentity eventEntity, ").append("c.ftype optype, ").append("b.fapp appId, ")
                .append("b.finnerservice innerService, ").append("a.fevent eventId, ")
                .append("a.fid subscriptionId, ").append("a.fnumber subscriptionNumber, ")
                .append("a.fserviceconfig subscriptionConfig, ").append("a.fservice serviceId, ")
                .append("b.fimplementation serviceImpl, ").append("a.fservicenumber serviceNumber, ")
                .append("a.ferrorstrategy errorStrategy, ").append("a.ferrornotify errorNotify, ")
                .append("a.fexecutorvalue executorvalue, ").append("a.fexpression expression ")
                .append("FROM ").append("t_evt_subscription a ")
                .append("LEFT JOIN t_evt_service b ON a.FSERVICE = b.fid ")
                .append("LEFT JOIN t_evt_event c ON a.fevent = c.fid ").append("WHERE a.feventnumber = ? ")
                .append("and a.fstatus = '1' ").append("and b.fstatus = '1'")
                .append("and c.fstatus = '1'");
        if (MESSAGE_EVENTS.contains(evtNumber)) {
            sbs.append(" and b.fnumber != 'sendMsg' ");
        }
        List<Map<String, Object>> subscriptions = new ArrayList<>();
        // The DataSet is closed by try-with-resources after all rows are copied into plain maps.
        try (DataSet ds = DB.queryDataSet("be.subscription", DBRoute.workflow, sbs.toString(), new Object[]{evtNumber});) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                Map<String, Object> tmp = new HashMap<>(32);
                tmp.put(EVENTID, row.getLong(EVENTID));
                tmp.put(SUBSCRIPTIONID, row.getLong(SUBSCRIPTIONID));
                tmp.put(SUBSCRIPTIONNUMBER, row.get(SUBSCRIPTIONNUMBER));
                tmp.put(SUBSCRIPTIONCONFIG, row.get(SUBSCRIPTIONCONFIG));
                tmp.put(SERVICEID, row.getLong(SERVICEID));
                tmp.put(SERVICENUMBER, row.get(SERVICENUMBER));
                tmp.put(SERVICEIMPL, row.getString(SERVICEIMPL));
                tmp.put(ERRORNOTIFY, row.get(ERRORNOTIFY));
                tmp.put(ERRORSTRATEGY, row.get(ERRORSTRATEGY));
                tmp.put(EXPRESSION, row.get(EXPRESSION));
                tmp.put(EXECUTORVALUE, row.get(EXECUTORVALUE));
                tmp.put(EVENTSOURCE, row.get(EVENTSOURCE));
                tmp.put(EVENTENTITY, row.get(EVENTENTITY));
                tmp.put(APPID, row.get(APPID));
                tmp.put(OPTYPE, row.get(OPTYPE));
                tmp.put(INNERSERVICE, row.get(INNERSERVICE));
                tmp.put(EXECUTIONSTRATEGY, row.get(EXECUTIONSTRATEGY));
                tmp.put(EVENTSPLITCONF, row.get(EVENTSPLITCONF));
                tmp.put(SUBSCRIPAPPID, row.get(SUBSCRIPAPPID));
                subscriptions.add(tmp);
            }
        }
        // 开始缓存。
        cacheTheList(subscriptions, evtNumber);
        return subscriptions;
    }

    /**
     * Flattens the list into one string map with keys "field-index". For example eventId of the
     * second row becomes "eventId-1", and values are stored via toString. An empty list is not
     * cached, so the next call queries the database again.
     */
    private void cacheTheList(List<Map<String, Object>> list, String evtNumber) {
        if (list == null || list.size() < 1) {
            // 没有不进行缓存
            return;
        }
        try {
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> eventParams = list.get(i);
                for (Map.Entry<String, Object> entry : eventParams.entrySet()) {
                    String key = entry.getKey();
                    String kkey = String.format("%1$s-%2$s", key, i);
                    map.put(kkey, entry.getValue() == null ? null : entry.getValue().toString());
                }
            }
            if (map.size() > 0) {
                EvtCacheHelper.addCacheSubscriptionMap(evtNumber, map);
            }
        } catch (KDException e) {
            log.warn(WfUtils.getExceptionStacktrace(e));
        }

    }

    /**
     * Rebuilds subscriptions from the cache by grouping on the index after "-" and falls back to
     * the database when the cache is empty or fails. Cached values come back as strings, and the
     * list order follows the HashMap, not the original row order.
     */
    private List<Map<String, Object>> getSubscriptions(String evtNumber) {
        try {
            Map<String, String> eventParams = EvtCacheHelper.getCacheSubscriptionMap(evtNumber);
            if (eventParams != null && !eventParams.isEmpty()) {
                Map<String, Map<String, Object>> mapGroup = new HashMap<>(32);
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<String, String> entry : eventParams.entrySet()) {
                    String key = entry.getKey();
                    // This relies on field names containing no "-", which holds for every constant
                    // used as a key.
                    String kkey = key.split("-")[1];
                    if (mapGroup.containsKey(kkey)) {
                        map = mapGroup.get(kkey);
                    } else {
                        map = new HashMap<>();
                    }
                    map.put(key.split("-")[0], entry.getValue());
                    mapGroup.put(kkey, map);
                }
                if (!mapGroup.isEmpty()) {
                    return new ArrayList<Map<String, Object>>(mapGroup.values());
                }
            }
        } catch (KDException e) {
            log.warn(WfUtils.getExceptionStacktrace(e));
        }
        return getSubscriptionsFromDb(evtNumber);
    }

    /**
     * Maps the service implementation class to a job type and creates the job, with unknown
     * classes getting execute-ext-event. The job's process instance, definition and execution ids
     * are set to the event, service and subscription ids.
     */
    private EvtJobEntity getEventJobEntity(String impl, EventDispatchContext ctx, StringBuilder sb) {
        EvtJobManager jobMgr = Context.getCommandContext().getEvtJobManager();
        EvtJobEntity job = null;
        // 按服务实现类选择对应类型的job
        switch (impl) {
            case "kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler":
                job = jobMgr.createCommonEvtJob(ctx, "event-execute-plugin");
                break;
            case "kd.bos.bec.engine.servicehanler.ExecuteOperationJobHandler":
                job = jobMgr.createCommonEvtJob(ctx, "event-execute-operation");
                break;
            case "kd.bos.bec.engine.servicehanler.EventSendMsgJobHandler":
                job = jobMgr.createCommonEvtJob(ctx, "event-send-message");
                break;
            case "kd.bos.bec.engine.servicehanler.TriggerHttpApiJobHandler":
                job = jobMgr.createCommonEvtJob(ctx, "trigger-http-api");
                break;
            case "kd.bos.bec.engine.servicehanler.ExeCustomEvtOperationJobHandler":
                job = jobMgr.createCommonEvtJob(ctx, "customevent-execute-operation");
                break;
            case "kd.bos.bec.engine.servicehanler.EventStartProcessJobHandler":
                job = jobMgr.createCommonEvtJob(ctx, "event-start-process");
                break;
            case "kd.bos.bec.engine.servicehanler.EventMicroServiceJobHandler":
                job = jobMgr.createCommonEvtJob(ctx, "event-execute-microservice");
                break;
            case "kd.bos.bec.engine.servicehanler.TryCloseBizFlowEventHandler":
                job = jobMgr.createCommonEvtJob(ctx, "tryCloseBizFlow");
                break;
            case "kd.bos.bec.engine.servicehanler.EventExecuteRPAJobHandler":
                job = jobMgr.createCommonEvtJob(ctx, "event-execute-rpa");
                break;
            case "kd.bos.bec.engine.servicehanler.UpdateRPAStatusJobHandler":
                job = jobMgr.createCommonEvtJob(ctx, "update-RPA-status");
                break;
            default:
                job = jobMgr.createCommonEvtJob(ctx, "execute-ext-event");
                break;
        }
        sb.append(impl);
        KDBizEvent event = ctx.getEvent();
        // 消息的实体Number以及业务主键
        if (event instanceof EntityEvent) {
            List<String> businesskeys = ((EntityEvent) event).getBusinesskeys();
            String entityNumber = ((EntityEvent) event).getEntityNumber();
            if (businesskeys != null && !businesskeys.isEmpty()) {
                job.setBusinessKey(businesskeys.get(0));
                job.setEntityNumber(entityNumber);
            }
        }
        job.setProcessInstanceId(event.getEventId());
        job.setProcessDefinitionId(ctx.getServiceId());
        job.setExecutionId(ctx.getSubscriptionId());
        return job;
    }

}
