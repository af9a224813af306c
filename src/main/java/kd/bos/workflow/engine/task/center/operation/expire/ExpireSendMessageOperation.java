/*
 * Sends a timeout warning or alarm message for a task whose expiry rule has fired. execute loads
 * the task and finds the matching time control on the user task's expire model by comparing its
 * notify type and message content with the params. It then builds per-language content and title,
 * either from a config whose msgContent holds per-language objects or from the process's
 * multi-language value for that config. Receivers come from getUserId, the message type from
 * getMsgType and the channels from getMsgchannel, and the message is sent through
 * WFMessageServiceHelper. For a parallel-audit Yunzhijia node, a cache flag keyed by the parent
 * task id records that the message has been sent.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.bpmn.model.TimeControl;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;
import kd.bos.workflow.message.api.MsgTypeEnum;

/**
 * @Description: 超时操作-发送消息
 */
public class ExpireSendMessageOperation implements IExpireOperation {
    private static Log logger = LogFactory.getLog(ExpireSendMessageOperation.class);
    
    /**
     * Keys read both from params and from the stored operation config JSON.
     */
    public static final String MSGCONTENT = "msgContent";
    public static final String NOTIFYTYPE = "notifyType";
    public static final String MSGCHANNEL = "msgChannel";
    public static final String MSGRECEIVER = "msgReceiver";
    public static final String MSGRECEIVERPLUGIN = "msgReceiverPlugin";
    
    @Override
    public void execute(OperationContext context, Map<String, Object> params) {
        // With no params nothing is sent.
        if (params == null) {
            return;
        }
    
        // params must contain msgContent and notifyType, because toString is called on them
        // directly.
        String msgContent = params.get(MSGCONTENT).toString();
        String notifyType = params.get(NOTIFYTYPE).toString();
        // templateNumber may be absent, in which case null is passed on to the send call.
        String templateNumber = (String) params.get("templateNumber");
        
        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(context.getTaskId());
        if (null == task) {
            return;
        }
        // A Yunzhijia task with no parent task id sends nothing, so only its child tasks go on.
        if (task.getCategory().equals("YunzhijiaTask")
                && WfUtils.isEmpty(task.getParentTaskId())) {
            return;
        }
        
        TimeControl tc;
        // The cast requires the flow element to be a UserTask; a Yunzhijia node is also cast to
        // YunzhijiaTask further down.
        UserTask userTask = (UserTask) ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
                task.getProcessInstanceId(), task.getTaskDefinitionKey());
        List<TimeControl> tcs = userTask.getExpireModel().getTimeControls();
        //多语种需要的参数
        String id = "";
        String cfg = "";
        if (tcs != null && !tcs.isEmpty()) {
            // Takes the first sendMessageExpire control whose config matches both notifyType and
            // msgContent of params. If none matches, id and cfg stay empty strings and the
            // multi-language branch below runs with them.
            for (TimeControl item : tcs) {
                tc = item;
                ExpireOperation op = tc.getOperation();
                if (op != null) {
                    if ("sendMessageExpire".equals(op.getOperationNumber())) {
                        if (WfUtils.isNotEmpty(op.getConfig())) {
                            Map<String, String> config = (Map<String, String>) SerializationUtils
                                    .fromJsonString(op.getConfig(), Map.class);
                            if (StringUtils.isNotBlank(notifyType) && StringUtils.isNotBlank(msgContent)) {
                                if (notifyType.equals(config.get(NOTIFYTYPE)) && config.get(MSGCONTENT)
                                        .equals(params.get(MSGCONTENT))) {
                                    id = tc.getId();
                                    cfg = op.getConfig();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    
        // Stores the task's participants, joined with commas, in a transient local variable before
        // any content is parsed against the task.
        task.setTransientVariableLocal("currentParticipant",
                WfUtils.listToString(new ArrayList<>(task.getParticipants()), ","));

        ILocaleString parsedMsgContent = new LocaleString();
        ILocaleString parsedMsgTitle = new LocaleString();
        
        // True when cfg's msgContent is an object whose content or title is itself an object keyed
        // by language, e.g. {"msgContent":{"content":{"L1":"text"}}}.
        boolean isTplNewMutil = Boolean.FALSE;
        JSONObject msgContentObj = new JSONObject();
        if(WfUtils.isNotEmpty(cfg)){
            JSONObject mObject = JSONObject.parseObject(cfg);
            if (WfUtils.isNotEmptyForMap(mObject) && WfUtils.isJSONFormat(mObject.get(MSGCONTENT))) {
                msgContentObj = mObject.getJSONObject(MSGCONTENT);
                if (msgContentObj.get("content") instanceof JSONObject || msgContentObj.get("title") instanceof JSONObject) {
                    isTplNewMutil = Boolean.TRUE;
                }
            }
        }
    
        if (isTplNewMutil) {
            JSONObject contentObj = msgContentObj.getJSONObject("content");
            // Merges content and title by language, e.g. content {A:"x"} with title {A:"t", B:"u"}
            // gives A:{content:"x",title:"t"} and B:{title:"u"}.
            Map<String, Map<String, Object>> wrapMsg = new HashMap<>();

            // A missing content or title object is replaced by an empty set, so its loop simply
            // does nothing.
            Set<Map.Entry<String, Object>> entryContent = contentObj == null
                    ? new HashSet<Map.Entry<String, Object>>() : contentObj.entrySet();
            for (Map.Entry<String, Object> entry : entryContent) {
                Map<String, Object> msgLang = new HashMap<>();
                msgLang.put("content", entry.getValue());
                wrapMsg.put(entry.getKey(), msgLang);
            }

            JSONObject titleObj = msgContentObj.getJSONObject("title");
            Set<Map.Entry<String, Object>> entryTitle = titleObj == null
                    ? new HashSet<Map.Entry<String, Object>>() : titleObj.entrySet();
            for (Map.Entry<String, Object> entry : entryTitle) {
                Map<String, Object> msgLang = null;
                // Reuses the map that the content loop created for this language, so the title
                // joins its content.
                if(wrapMsg.get(entry.getKey()) != null){
                    msgLang = wrapMsg.get(entry.getKey());
                }else{
                    msgLang = new HashMap<>();
                }
                msgLang.put("title", entry.getValue());
                wrapMsg.put(entry.getKey(), msgLang);
            }

            if(!wrapMsg.isEmpty()){
                Set<Map.Entry<String, Map<String, Object>>> entryWrapMsg = wrapMsg.entrySet();
                for (Map.Entry<String, Map<String, Object>> entry : entryWrapMsg) {
                    Map<String, Object> msgLang = entry.getValue();
                    String lang = entry.getKey();
                    Object content = msgLang.get("content");
                    // Only non-empty string values are parsed, each against the task's business
                    // key and entity number in that language.
                    if(WfUtils.isNotEmptyString(content)){
                        parsedMsgContent.put(lang, ExpressionCalculatorUtil.contentParser((String) content, task.getBusinessKey(), task.getEntityNumber(),
                                task, lang, true));
                    }
                    Object title = msgLang.get("title");
                    if(WfUtils.isNotEmptyString(title)){
                        parsedMsgTitle.put(lang, ExpressionCalculatorUtil.contentParser((String) title, task.getBusinessKey(), task.getEntityNumber(),
                                task, lang, true));
                    }
                }
            }
        } else {
            // Builds a key such as "userTask1.expireModel.timeControls.[tc1].operation.config"
            // from the node key and the matched time control id, and looks up its per-language
            // values, passing cfg along.
            String configMultiKey = String.format("%s.expireModel.timeControls.[%s].operation.config",
                    task.getTaskDefinitionKey(), id);
            ILocaleString info = BpmnModelUtil
                    .getMultiLangFieldValue(task.getProcessInstanceId(), configMultiKey, cfg);
            if (WfUtils.isNotEmpty(info)) {
                for (Map.Entry<String, String> entry : info.entrySet()) {
                    String data = entry.getValue();
                    if (WfUtils.isNotEmpty(data)) {
                        // Each language value is a full config JSON, and its msgContent is either
                        // a JSON string holding content and title or plain text.
                        Map<String, Object> msg = (Map<String, Object>) SerializationUtils
                                .fromJsonString(data, Map.class);
            
                        String msgInfo = (String) msg.get(MSGCONTENT);
                        if (WfUtils.isNotEmpty(msgInfo)) {
                            String content = null;
                            String title = null;
                            // Blank content or title becomes null and is skipped. If msgContent is
                            // not JSON, the catch uses the whole text as content with no title.
                            try {
                                Map<String, Object> mct = (Map<String, Object>) SerializationUtils
                                        .fromJsonString(msgInfo, Map.class);
                                content = StringUtils.isNotBlank(mct.get("content")) ? (String) mct.get("content") : null;
                                title = StringUtils.isNotBlank(mct.get("title")) ? (String) mct.get("title") : null;
                            } catch (Exception e) {
                                content = msgInfo;
                            }
                            if (WfUtils.isNotEmpty(content)) {
                                parsedMsgContent.put(entry.getKey(), ExpressionCalculatorUtil.contentParser(content, task.getBusinessKey(), task.getEntityNumber(),
                                        task, entry.getKey(), true));
                            }
                            if (WfUtils.isNotEmpty(title)) {
                                parsedMsgTitle.put(entry.getKey(), ExpressionCalculatorUtil.contentParser(title, task.getBusinessKey(), task.getEntityNumber(),
                                        task, entry.getKey(), true));
                            }
                        }
                    }
                }
            }
        }
        
        //并行审批节点仅给一次待审核人
        boolean isYunzhijiaNodeAndeParallel = task.getCategory().equals("YunzhijiaTask") &&
                YunzhijiaTask.PARALLEL_AUDIT.equalsIgnoreCase(((YunzhijiaTask) userTask).getSignType());
        Long taskId = context.getTaskId();
        // Becomes true only for a parallel-audit Yunzhijia node whose parent task already has the
        // cache flag. getUserId then removes calculated receivers instead of adding them.
        boolean onlyCalculatorParticipant = false;
        //判断是否已经发过该类消息
        if (isYunzhijiaNodeAndeParallel) {
            onlyCalculatorParticipant = WfCacheHelper.getSendExpireMessage(String.valueOf(task.getParentTaskId()));
        }
        
        //发送消息
        List<Long> userIds = getUserId(params, onlyCalculatorParticipant, task).stream().distinct().collect(Collectors.toList());
        // The notify type decides alarm or warning, and that type also picks the default channels.
        String type = getMsgType(notifyType);
        String channelInfos = getMsgchannel(params.get(MSGCHANNEL), type);
        logger.debug(
                "send Message type :" + type + "channelInfo:" + channelInfos + "userId :" + WfUtils.listToString(userIds, ","));
        // A configuration switch decides whether the sent message carries a URL.
        boolean carryUrl = WfConfigurationUtil.expireSendMsgCarryUrl();
        WFMessageServiceHelper
                .sendMessageForWarning(taskId, parsedMsgContent, parsedMsgTitle, userIds, null, channelInfos, type, templateNumber, carryUrl);
        // The flag is set only after sending, so later child tasks of the same parent see it.
        if (isYunzhijiaNodeAndeParallel) {
            WfCacheHelper.putSendExpireMessage(String.valueOf(task.getParentTaskId()));
        }
    }
    
    /**
     * With no channels in params, the channels configured for the message type are used. Otherwise
     * the value is cast to String.
     */
    private String getMsgchannel(Object channels, String type) {
        if (channels == null) {
            return MessageCenterServiceHelper.getChannelsOfMsgType(type);
        }
        return (String) channels;
    }
    
    /**
     * "afterDuration" maps to ALARM, and any other value, including null, maps to WARNING.
     */
    private String getMsgType(String notifyType) {
        //消息超时为告警消息
        if ("afterDuration".equals(notifyType)) {
            return MsgTypeEnum.ALARM.getNumber();
        }
        //其余为预警消息
        return MsgTypeEnum.WARNING.getNumber();
    }
    
    /**
     * With no msgReceiver, returns all task participants and ignores onlyCalculatorParticipant.
     * Otherwise msgReceiver is a comma list: "plugin" and "processstart" become participant models
     * resolved together, "curparticipant" adds participants directly, and empty or unknown entries
     * are skipped. For example, with participants {1,2} and initiator {2},
     * "curparticipant,processstart" gives {1,2}, or {1} when the flag is set.
     */
    private List<Long> getUserId(Map<String, Object> params, boolean onlyCalculatorParticipant, TaskEntity task) {
        Object userType = params.get(MSGRECEIVER);
        Set<Long> userIds = new HashSet<>();
        if (userType == null) {
           return TaskUtils.getParticipantIdsByTaskIdWithoutYzj(task.getId());
        }
        String[] types = ((String) userType).split(",");
        List<ParticipantModelEntityImpl> pmes = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            if (types[i].isEmpty()) {
                continue;
            }
            ParticipantModelEntityImpl p = new ParticipantModelEntityImpl();
            if ("plugin".equals(types[i])) {
                p.setType("plugin");
                p.setValue((String) params.get(MSGRECEIVERPLUGIN));
                pmes.add(p);
                continue;
                
            } else if ("processstart".equals(types[i])) {
                p.setRelationType("person");
                p.setPersonRelation("self");
                p.setReportType("admin_org");
                p.setReferenceOrg("ENTI_orgfield");
                p.setType("relation");
                p.setReferencePerson("PROC_initiator");
                // Display text for the model; the initiator is resolved from the relation fields
                // set above.
                p.setValue(ResManager.loadKDString("流程-发起人本人", "ExpireSendMessageOperation_4", "bos-wf-engine"));
                pmes.add(p);
                
            } else if ("curparticipant".equals(types[i])) {
                userIds.addAll(TaskUtils.getParticipantIdsByTaskIdWithoutYzj(task.getId()));
            }
        }
        if (pmes.size() > 0) {
            ParticipantCalculator participantCalculator = Context.getProcessEngineConfiguration()
                    .getParticipantCalculator();
            List<Long> participants = participantCalculator
                    .getUserIds(task.getBusinessKey(), task.getExecution(), pmes);
            if (participants.size() > 0) {
                if (onlyCalculatorParticipant) {
                    for (Long id : participants) {
                        userIds.remove(id);
                    }
                } else {
                    userIds.addAll(participants);
                }
            }
        }
        // The set drops duplicate ids, and the list order is not fixed.
        return new ArrayList<>(userIds);
    }
    
    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> meta = new HashMap<>();
        meta.put("value", "sendMessageExpire");
        meta.put("name", ResManager.loadKDString("发送预警消息", "ExpireSendMessageOperation_1", "bos-wf-engine"));
        meta.put("formId", "wf_sendmsgoperation");
        return meta;
    }
}
