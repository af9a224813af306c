/*
 * Loads the enabled message channels from msg_channel records and turns each one into a handler
 * instance kept in a map keyed by channel number. It also sends workflow to-do, message and
 * node-notification requests to command objects that run in the current engine command context.
 * For most command-building methods, test mode (WfUtils.isTesting) skips the work, and async
 * defaults to true. getCacheConfigValue reads per-public-account settings from a channel's
 * mobileappconfig JSON and memoises them locally until the next reload. For process-instance
 * events, the code looks up the channels configured for the "task" message type and either calls
 * each registered handler directly or schedules one async to-do job per channel.
 */
package kd.bos.workflow.engine.msg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.engine.msg.cmd.CoordinateRecordToDoCmd;
import kd.bos.workflow.engine.msg.cmd.CreateToDoCmd;
import kd.bos.workflow.engine.msg.cmd.DealMessageCmd;
import kd.bos.workflow.engine.msg.cmd.DealToDoCmd;
import kd.bos.workflow.engine.msg.cmd.DeleteDealToDoAndCreateToDoCmd;
import kd.bos.workflow.engine.msg.cmd.DeleteToDoCmd;
import kd.bos.workflow.engine.msg.cmd.NoCodeSendTextMessageForNodeCmd;
import kd.bos.workflow.engine.msg.cmd.SendMessageCmd;
import kd.bos.workflow.engine.msg.cmd.SendTextMessageForNodeCmd;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * All state is per instance. initMessageServiceConfig rebuilds the config list, hashTag and the
 * local config cache, and register fills the handler map.
 */
public class MessageServiceImpl implements MessageService {
    private static Log logger = LogFactory.getLog(MessageServiceImpl.class);

    /**
     * Fallback public-account number, used when the caller gives none or when no mobileappconfig
     * entry matches the requested account.
     */
    public static final String SYSTEMPUBACC = "systempubacc";
    /**
     * Field inside each mobileappconfig JSON object that names the public account the object
     * configures.
     */
    public static final String PUBACCNUMBER = "pubaccnumber";

    /**
     * Handlers keyed by the msg_channel "number". Only register adds entries, so getService
     * returns null for any channel that was never registered.
     */
    private final Map<String, AbstractMessageServiceHandler> services = new HashMap<String, AbstractMessageServiceHandler>();
    /**
     * Async mode passed to commands whenever the caller gives no mode of its own.
     */
    private final boolean DEFAULT_ASYNC = true;

    /**
     * Set only by the two-argument constructor; with the other constructor it stays null.
     */
    private String accountId;

    /**
     * Null until initMessageServiceConfig first runs. getMessageServiceConfigs returns this same
     * list object, so holders of it see it refilled on every reload.
     */
    private List<MessageServiceConfig> messageServiceConfigs;

    private ProcessEngineConfigurationImpl processEngineConfiguration = null;

    /**
     * Captured from WfCacheHelper.getMsgConfig on each successful reload and returned unchanged by
     * getHashTag.
     */
    private String hashTag;

    /**
     * Memo for getCacheConfigValue. Keys are channel type, public-account number and config name
     * joined with no separator. Reloading clears it.
     */
    private Map<String, String> cacheConfigValue = new HashMap<String, String>();


    public MessageServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    public MessageServiceImpl(ProcessEngineConfigurationImpl processEngineConfigurationImpl,
                              String accountId) {
        this.accountId = accountId;

        this.processEngineConfiguration = processEngineConfigurationImpl;
    }

    public void initMessageServiceConfig() {
        if (messageServiceConfigs == null) {
            messageServiceConfigs = new ArrayList<MessageServiceConfig>();
        }

        try {
            // Clearing rather than replacing keeps the list identity that earlier callers of
            // getMessageServiceConfigs still hold.
            messageServiceConfigs.clear();

            // 查询所有消息通道
            // 查询出 消息通道编码 !=sysnotice, enable为 ==true
            DynamicObject[] objs = BusinessDataServiceHelper.load("msg_channel",
                    "id,enable,number,name,serviceclass,mobileappconfig,createDate,modifyDate",
                    null);
            // The query has no filter, so the loop itself drops disabled channels and the
            // sysnotice channel.
            for (DynamicObject obj : objs) {

                boolean avaliable = obj.getBoolean("enable");

                // Only enabled rows become configs, so every config in the list has avaliable set
                // to true.
                if (avaliable) {
                    // sysnotice is excluded even when enabled, so no handler is ever registered
                    // under that key.
                    if ("sysnotice".equals(obj.get("number"))) {
                        continue;
                    }
                    MessageServiceConfig config = new MessageServiceConfig();

                    config.setAvaliable(avaliable);
                    config.setId(obj.get("id").toString());

                    config.setMessageServiceName(obj.getLocaleString("name"));
                    config.setServiceKey(obj.getString("number"));
                    config.setServiceClass(obj.getString("serviceclass"));
                    config.setMobileappconfig(obj.getString("mobileappconfig"));
                    messageServiceConfigs.add(config);
                }

            }

            // 每次重新加载以后，清除本地跟通道有关的所有缓存
            hashTag = WfCacheHelper.getMsgConfig();
            // 删除缓存当中的消息通道数据
            WfCacheHelper.removeDefaultNotifyType("message");
            WfCacheHelper.removeDefaultNotifyType("task");
            WfCacheHelper.removeDefaultNotifyType("alarm");
            WfCacheHelper.removeDefaultNotifyType("warning");
            // Forces getCacheConfigValue to re-read mobileappconfig from the freshly loaded
            // configs.
            cacheConfigValue.clear();
        } catch (Exception e) {
            logger.error(String.format("获取消息服务配置信息发生异常，异常信息如下：%s", e.getMessage()));

        }

    }

    @Override
    public void init() {
        // The reload must come first, because register walks the list it fills. The services map
        // is never cleared here, so a re-registered key replaces its handler while handlers for
        // channels now missing from the list stay in the map.
        initMessageServiceConfig();
        for (MessageServiceConfig config : messageServiceConfigs) {
            register(config);
        }
    }


    @Override
    public List<MessageServiceConfig> getMessageServiceConfigs() {
        return messageServiceConfigs;
    }

    /**
     * Skips configs that are unavailable or lack a key or class. Otherwise it instantiates the
     * class by reflection; a class that cannot be created or cast to AbstractMessageServiceHandler
     * is logged and left out.
     */
    private void register(MessageServiceConfig config) {
        if (!config.isAvaliable()) {
            logger.warn(String.format("消息服务配置为不可用，无需注册该服务。具体配置信息如下：%s", config));
            return;
        }

        String serviceKey = config.getServiceKey();
        String serviceClass = config.getServiceClass();
        if (WfUtils.isEmpty(serviceKey) || WfUtils.isEmpty(serviceClass)) {
            logger.warn(String.format("消息服务注册失败，serviceKey或serviceClass未找到，具体配置信息如下：%s", config));
            return;
        }

        try {
            AbstractMessageServiceHandler serviceHandler = (AbstractMessageServiceHandler) ReflectUtil
                    .instantiate(serviceClass);
            // The config is attached before the put, so a handler in the map always carries its
            // config.
            serviceHandler.setConfig(config);
            services.put(serviceKey, serviceHandler);
        } catch (Exception e) {
            logger.warn(String.format("消息服务注册失败，实例化消息服务处理器发生异常，具体配置信息如下：%1$s \n具体的异常信息如下：%2$s", config,
                    e.getMessage()));
            return;
        }

    }


    @Override
    public void createToDo(Long taskId) {
        // In test mode no to-do is created. Otherwise the command runs against
        // Context.getCommandContext(), so callers must already be inside an engine command.
        if (WfUtils.isTesting()) {
            return;
        }
        // Passes the task id with a null entity. The TaskEntity overload below does the reverse.
        new CreateToDoCmd(taskId, null, DEFAULT_ASYNC).execute(Context.getCommandContext());
    }

    @Override
    public void createToDo(Long taskId, List<Long> userIds) {
        if (WfUtils.isTesting()) {
            return;
        }
        new CreateToDoCmd(taskId, null, DEFAULT_ASYNC, null, userIds).execute(Context.getCommandContext());
    }

    @Override
    public void createTransferToDo(Long taskId) {
        if (WfUtils.isTesting()) {
            return;
        }
        // The TRANSFER message-type number tells the command to build a transfer to-do instead of
        // a plain one.
        new CreateToDoCmd(taskId, null, DEFAULT_ASYNC, MessageTypeEnum.TRANSFER.getNumber()).execute(Context.getCommandContext());
    }

    @Override
    public void createTransferToDo(Long taskId, List<Long> userIds) {
        if (WfUtils.isTesting()) {
            return;
        }
        new CreateToDoCmd(taskId, null, DEFAULT_ASYNC, MessageTypeEnum.TRANSFER.getNumber(), userIds).execute(Context.getCommandContext());
    }

    @Override
    public void createWithdrawTransferToDo(Long taskId, List<Long> userIds) {
        if (WfUtils.isTesting()) {
            return;
        }
        // The message type here is the literal "withdrawTansferTask" rather than a MessageTypeEnum
        // number; other code that matches on it must use this exact spelling.
        new CreateToDoCmd(taskId, null, DEFAULT_ASYNC,
                "withdrawTansferTask", userIds).execute(Context.getCommandContext());
    }

    @Override
    public void createCoordinateToDo(Long taskId, List<Long> userIds) {
        if (WfUtils.isTesting()) {
            return;
        }
        new CreateToDoCmd(taskId, null, DEFAULT_ASYNC, MessageTypeEnum.COORDINATE.getNumber(), userIds).execute(Context.getCommandContext());
    }

    @Override
    public void createToDo(TaskEntity task) {
        if (WfUtils.isTesting()) {
            return;
        }
        new CreateToDoCmd(null, task, DEFAULT_ASYNC).execute(Context.getCommandContext());
    }

    @Override
    public void dealCoordinateRecordToDo(Long taskId, List<Long> userIds) {
        if (WfUtils.isTesting()) {
            return;
        }
        // async is fixed at the default and the last flag is always true.
        new CoordinateRecordToDoCmd(taskId, userIds,DEFAULT_ASYNC,true).execute(Context.getCommandContext());
    }

    @Override
    public void deleteToDo(Long taskId, List<Long> userIds) {
        if (WfUtils.isTesting()) {
            return;
        }
        // This overload always passes check as true; the other overloads let the caller choose.
        new DeleteToDoCmd(taskId, userIds, DEFAULT_ASYNC, true).execute(Context.getCommandContext());
    }

    @Override
    public void deleteToDo(Long taskId, List<Long> userIds, boolean async, boolean check){
        if (WfUtils.isTesting()) {
            return;
        }
        new DeleteToDoCmd(taskId, userIds, async, check).execute(Context.getCommandContext());
    }

    @Override
    public void deleteToDo(Long taskId, List<Long> userIds, boolean check) {
        if (WfUtils.isTesting()) {
            return;
        }
        new DeleteToDoCmd(taskId, userIds, DEFAULT_ASYNC, check).execute(Context.getCommandContext());
    }

    @Override
    public void dealToDo(TaskInfo task, Long userId, boolean async, boolean check) {
        if (WfUtils.isTesting()) {
            return;
        }
        new DealToDoCmd(task, userId, async, check).execute(Context.getCommandContext());
    }

    @Override
    public void dealToDo(TaskInfo task, Long userId, boolean async, boolean check,
                         boolean onlySync) {
        if (WfUtils.isTesting()) {
            return;
        }
        new DealToDoCmd(task, userId, async, check, onlySync).execute(Context.getCommandContext());
    }

    @Override
    public void dealToDo(TaskInfo task, Long userId, boolean async) {
        if (WfUtils.isTesting()) {
            return;
        }
        // Like the four-argument form, with check fixed to true.
        new DealToDoCmd(task, userId, async, true).execute(Context.getCommandContext());
    }

    @Override
    public void batchDealToDo(List<TaskEntity> tasks, Long userId, boolean async) {
        if (WfUtils.isTesting()) {
            return;
        }
        // The whole task list goes to a single DealToDoCmd instead of one command per task.
        new DealToDoCmd(tasks, userId, async, true).execute(Context.getCommandContext());
    }


    @Override
    public void deleteDealToDoAndCreateToDo(Long taskId) {
        if (WfUtils.isTesting()) {
            return;
        }

        // Unlike the other methods, this one goes through the engine's command executor rather
        // than executing directly against Context.getCommandContext().
        processEngineConfiguration.getCommandExecutor()
                .execute(new DeleteDealToDoAndCreateToDoCmd(taskId, DEFAULT_ASYNC));
    }

    @Override
    public void sendMessage(MessageContext ctx, MessageInfo msg) {
        if (WfUtils.isTesting()) {
            return;
        }
        // Async is hard-coded true here instead of using DEFAULT_ASYNC.
        new SendMessageCmd(ctx, msg, true).execute(Context.getCommandContext());
    }


    /**
     * Returns the live handler map, so changes made by callers affect later getService lookups.
     */
    public Map<String, AbstractMessageServiceHandler> getServcies() {
        return services;
    }


    public AbstractMessageServiceHandler getService(String key) {
        return services.get(key);
    }

    @Override
    public void sendMessageForNode(DelegateExecution execution, String activityId,
                                   List<MessageSendModel> ret, String sentevtOut) {
        if (WfUtils.isTesting()) {
            return;
        }
        // Only an ExecutionEntity whose process type is NoCodeFlow takes the no-code command.
        // Every other execution, including other DelegateExecution implementations, takes the
        // standard one.
        if (execution instanceof ExecutionEntity
                && ModelType.NoCodeFlow.name().equals(((ExecutionEntity) execution).getProcessType())) {
            new NoCodeSendTextMessageForNodeCmd(execution, activityId, ret, sentevtOut,
                    DEFAULT_ASYNC).execute(Context.getCommandContext());
        } else {
            new SendTextMessageForNodeCmd(execution, activityId, ret, sentevtOut, DEFAULT_ASYNC)
                    .execute(Context.getCommandContext());
        }

    }

    @Override
    public void sendMessageForNode(TaskEntity taskEntity, String taskModelNumber,
                                   List<MessageSendModel> ret, String eventName) {
        if (WfUtils.isTesting()) {
            return;
        }

        // The task-based overload has no NoCodeFlow check and always uses the standard
        // node-message command.
        new SendTextMessageForNodeCmd(taskEntity, taskModelNumber, ret, eventName, DEFAULT_ASYNC)
                .execute(Context.getCommandContext());

    }

    public String getAccountId() {
        return accountId;
    }


    @Override
    public String getDefaultNotifyType(String type) {
        // Delegates on every call with nothing cached here. The result is the comma-separated
        // channel list that the process-instance methods split.
        return MessageServiceHelper.getChannelsByMsgTypeNum(type);
    }

    @Override
    public String getHashTag() {
        return hashTag;
    }

    /*
     * 返回消息通道配置中指定公共号的配置值，pubaccNumber 为公共号编码
     * 如果查询的公共号配置不存在，则取系统公共号的配置
     */
    @Override
    public String getCacheConfigValue(String type, String configName, String pubaccNumber, String entityNumber) {
        // After this line pubaccNumber is never null or blank: null, "" or "  " all become
        // "systempubacc".
        pubaccNumber = (pubaccNumber == null || StringUtils.isBlank(pubaccNumber.trim()))
                ? SYSTEMPUBACC
                : pubaccNumber;

        // Example: type "chA", account "systempubacc", configName "appkey" gives the key
        // "chAsystempubaccappkey".
        String key = String.format("%s%s%s", type, pubaccNumber, configName);
        String value = cacheConfigValue.get(key);
        // WfUtils.isEmpty treats an empty or missing value as a miss, so a value cached as null or
        // empty is searched for again on every call. With no configs loaded the method returns "".
        if (WfUtils.isEmpty(value) && messageServiceConfigs != null && messageServiceConfigs
                .size() > 0) {
            // 未从缓存中获取到配置值，则从配置项中去找
            for (MessageServiceConfig config : messageServiceConfigs) {
                // Channel numbers are compared case-insensitively. The loop does not stop at the
                // first match, so a later matching config overwrites the value.
                if (config.getServiceKey().equalsIgnoreCase(type)) {
                    String mobileappconfig = config.getMobileappconfig();
                    if (StringUtils.isNotEmpty(mobileappconfig)) {
                        // mobileappconfig is parsed as a JSON array of objects, each tagged with a
                        // pubaccnumber field.
                        JSONArray configArray = JSONArray.parseArray(mobileappconfig);
                        String targetKey = null;
                        JSONObject targetConfigObject = null;
                        JSONObject systemConfigObject = null;
                        if (StringUtils.isNotBlank(pubaccNumber)) { // 优先使用用户配置的公共号

                            targetKey = pubaccNumber;
                        } else {// 未配置公共号则从实体所属应用上面取

                            targetKey = MetadataServiceHelper.getDataEntityType(entityNumber).getAppId();
                            if (StringUtils.isBlank(targetKey)) {
                                targetKey = SYSTEMPUBACC;
                            }
                        }
                        // Both matches are tracked in one pass. If several entries share a
                        // pubaccnumber, the last one wins.
                        for (int i = 0; i < configArray.size(); i++) {
                            JSONObject configObject = configArray.getJSONObject(i);
                            if (targetKey.equalsIgnoreCase(configObject.getString(PUBACCNUMBER))) {
                                targetConfigObject = configObject;
                            }
                            if (SYSTEMPUBACC.equalsIgnoreCase(configObject.getString(PUBACCNUMBER))) {
                                systemConfigObject = configObject;
                            }
                        }
                        // Falls back to the system account's entry. Example: account "hr" has no
                        // entry but "systempubacc" does, so the system entry's values are used.
                        targetConfigObject = (targetConfigObject == null)
                                ? systemConfigObject
                                : targetConfigObject;
                        if (targetConfigObject != null) {
                            value = targetConfigObject.getString(configName);
                            // 保存节点下所有的配置值，便于之后从缓存中读取，这里的type为消息通道编码
                            Set<String> keys = targetConfigObject.keySet();
                            for (String tmp : keys) {
                                String tempKey = String.format("%s%s%s", type, pubaccNumber, tmp);
                                cacheConfigValue.put(tempKey, targetConfigObject.getString(tmp));
                            }

                        } else {
                            logger.debug("targetConfigObject is null!");
                        }

                        // Stored even when no object matched and value is null. Per the emptiness
                        // check above, that entry still counts as a miss.
                        cacheConfigValue.put(key, value);
                    }
                }
            }
        }
        // 如果配置为空则返回空字符串
        value = (value == null) ? "" : value;
        return value;
    }


    @Override
    public void deleteProcessIntacne(Long processInstId) {

        // Needs an active command context. The method does nothing when no execution exists with
        // this id.
        ExecutionEntity processInstance = Context.getCommandContext().getExecutionEntityManager()
                .findById(processInstId);

        if (processInstance != null) {
            MessageContext ctx = new MessageContext();
            ctx.setProcessInstanceId(processInstId);
            ctx.setBusinessKey(processInstance.getBusinessKey());
            ctx.setEntityNumber(processInstance.getEntityNumber());
            ctx.setStartUserId(processInstance.getStartUserId());
            ctx.setBillNo(processInstance.getBillNo());

            // Each non-empty channel configured for the "task" type gets deleteProcessInstance
            // from its registered handler. Channels without a handler are skipped with no log.
            String notify = MessageServiceHelper.getChannelsByMsgTypeNum("task");
            if (StringUtils.isNotBlank(notify)) {
                String[] notifyArr = notify.split(",");
                for (int i = 0; i < notifyArr.length; i++) {
                    String channel = notifyArr[i];
                    if (WfUtils.isNotEmpty(channel)) {
                        AbstractMessageServiceHandler service = this.getService(channel);
                        if (service != null) {
                            service.deleteProcessInstance(ctx,processInstId);
                        }

                    }
                }

            }
        }
    }

    @Override
    public void sendProcessInstanceAsync(Long processInstId, String processInstState) {
        // A null or empty id returns before any lookup.
        if (WfUtils.isEmpty(processInstId)) {
            return;
        }

        CommandContext commandContext = Context.getCommandContext();

        ExecutionEntity processInstance = commandContext.getExecutionEntityManager()
                .findById(processInstId);

        // BizFlow process instances produce no process-level to-do notifications.
        if (ProcessType.BizFlow.name().equals(processInstance.getProcessType())) {
            return;
        }

        String elementId = "";
        // The element id is the id of the first StartEvent found in the main process. It stays ""
        // if the model is missing or has no start event.
        BpmnModel bpmnModel = ProcessDefinitionUtil
                .getBpmnModel(processInstance.getProcessDefinitionId(), processInstId);
        if (bpmnModel != null) {
            List<StartEvent> startEvents = bpmnModel.getMainProcess()
                    .findFlowElementsOfType(StartEvent.class);
            if (startEvents != null && !startEvents.isEmpty()) {
                StartEvent startEvent = startEvents.get(0);
                elementId = startEvent.getId();
            }
        }

        // 消息上下文信息
        MessageContext ctx = new MessageContext();
        ctx.setElementId(elementId);
        ctx.setProcessInstanceId(processInstId);
        ctx.setProcessDefinitionId(processInstance.getProcessDefinitionId());
        ctx.setBusinessKey(processInstance.getBusinessKey());
        ctx.setEntityNumber(processInstance.getEntityNumber());
        ctx.setExecutionId(processInstance.getId());
        ctx.setCreateDate(processInstance.getCreateDate());
        ctx.setStartUserId(processInstance.getStartUserId());
        ctx.setEntityName(processInstance.getEntraBillName().getLocaleValue());
        ctx.setBillNo(processInstance.getBillNo());
        // 参数： processInstState：start、end、processrestart、terminate
        ctx.getParams().put("processInstState", processInstState);


        ToDoInfo model = new ToDoInfo();
        // processInstState must be non-null, because a String switch calls hashCode on it. "end"
        // and any unrecognised value both map to COMPLETE.
        switch (processInstState) {
            case "start":
                model.setState(ToDoInfo.State.START);
                break;
            case "processrestart":
                model.setState(ToDoInfo.State.PROCESSRESTART);
                break;
            case "terminate":
                model.setState(ToDoInfo.State.TERMINATE);
                break;
            case "end":
                model.setState(ToDoInfo.State.COMPLETE);
                break;
            default:
                model.setState(ToDoInfo.State.COMPLETE);
        }


        // 获取通道信息
        String notify = MessageServiceHelper.getChannelsByMsgTypeNum("task");
        if (WfUtils.isEmpty(notify)) {
            return;
        }
        String[] notifies = notify.split(",");

        for (String channel : notifies) {
            if (WfUtils.isNotEmpty(channel)) {
                // Each channel gets its own async job, and all the jobs share the same ctx and
                // model objects.
                JobEntity job = commandContext.getJobManager()
                        .createToDoJob(ctx, model, channel);
                commandContext.getJobManager().scheduleAsyncJob(job);
            }
        }

    }

    @Override
    public void createCoordinateToDo(Long taskId, List<Long> userIds, LocaleString taskSubject) {
        // This overload has no test-mode check, so it creates the coordinate to-do even when
        // WfUtils.isTesting() is true, passing the localized task subject on to the command.
        new CreateToDoCmd(taskId, null, DEFAULT_ASYNC, MessageTypeEnum.COORDINATE.getNumber(), userIds, taskSubject).execute(Context.getCommandContext());
    }

    @Override
    public ILocaleString calcMessageTemplate(DynamicObject entityObject, Map<String, String> messageTemplate) {
        // Returns null without calculating when there is no entity or the template map is empty.
        if(entityObject == null || messageTemplate.isEmpty()){
            return null;
        }
        return MessageTemplateCalculate.calcMessageTemplate(entityObject, messageTemplate);
    }

    @Override
    public void dealMessage(List<Long> messageIds, String channel, Long userId, Boolean isResend) {
        // Runs with no test-mode check. isResend is forwarded unchanged and may be null.
        new DealMessageCmd(messageIds, channel, userId, isResend).execute(Context.getCommandContext());
    }

}
