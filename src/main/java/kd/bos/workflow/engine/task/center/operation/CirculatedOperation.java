/*
 * Runs the task-center circulate action. execute parses the JSON "params" string into recipient
 * user ids and a message. For business tasks it sends them to the message center service. For any
 * other task, or a task id that is not found, it runs a TaskCirculationCmd in a new transaction.
 * getOperationMeta describes the client form: a user picker under "personIds" and a text field
 * under "message", the same keys execute reads back.
 */
package kd.bos.workflow.engine.task.center.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.TransactionPropagation;
import kd.bos.workflow.engine.impl.cmd.task.TaskCirculationCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;
import kd.bos.workflow.engine.task.operation.CirculateOperationParam;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 传阅操作
 */
public class CirculatedOperation implements ITaskCenterOperation {

    /**
     * This key names the recipient list both in the form metadata and in the parsed params.
     */
    public static final String VALUENUMBER = "personIds";

    public static final String MSGVALUENUMBER = "message";

    private static final String VALUE = "value";

    @Override
    public void execute(OperationContext context, Map<String, Object> params) {
        // taskId and userId must be Long values. userId becomes the operator id on both
        // circulation paths.
        Long taskId = (Long) params.get("taskId");
        Long taskOwnerId = (Long) params.get("userId");
        Object param = params.get("params");
        if (WfUtils.isNotEmptyString(param)) {
            Map<String,Object> paramMap = SerializationUtils.fromJsonString(param.toString(),Map.class);
            // JSON that parses to null or to an empty map ends the operation without doing
            // anything.
            if(paramMap == null || paramMap.size() < 1 ){
                return;
            }
            Object msgObj = paramMap.get(MSGVALUENUMBER);
            // A missing message becomes an empty string before it is converted to a multi-language
            // value.
            String msg = msgObj == null ? "" : msgObj.toString();
            Object paramVal = paramMap.get(VALUENUMBER);
            // Nothing happens unless personIds is a non-empty list. Each element is a map whose
            // "value" entry holds a user id.
            if (paramVal instanceof List && ((List) paramVal).size() > 0) {
                List<Map<String, Object>> paramVals = (List<Map<String, Object>>) paramVal;
                List<Long> userIds = new ArrayList<>(paramVals.size());
                for (int i = 0; i < paramVals.size(); i++) {
                    // For example, [{"value":"101"}, null, {"value":""}] yields [101]. Null
                    // elements and blank values are skipped, but a non-numeric value makes
                    // Long.valueOf throw.
                    if(paramVals.get(i) != null && StringUtils.isNotBlank(paramVals.get(i).get(VALUE))){
                        userIds.add(Long.valueOf(paramVals.get(i).get(VALUE).toString()));
                    }
                }
                CommandContext commandContext = Context.getCommandContext();
                CommandExecutor commandExecutor = commandContext.getProcessEngineConfiguration().getCommandExecutor();
                ILocaleString message  = WfUtils.getMultiLangValue(msg);
                // A null result here fails the business-task check below, so the command path is
                // taken.
                TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
                //若是业务任务，处理方式差异化
                if(taskEntity != null && taskEntity.isBizTask()){
                    //业务参数
                    CirculateOperationParam circulateOperationParam = new CirculateOperationParam();
                    List<Long> taskIds = new ArrayList<>();
                    taskIds.add(taskId);
                    circulateOperationParam.setTaskIds(taskIds);
                    circulateOperationParam.setOperaterId(taskOwnerId);
                    circulateOperationParam.setCirculateMsg(message);
                    circulateOperationParam.setCirculateUserIds(userIds);
                    //传阅业务操作
                    IMessageCenterService messageService = (IMessageCenterService) ServiceFactory.getService("MessageCenterService");
                    messageService.circulateBizTask(circulateOperationParam);
                } else {
                    // REQUIRES_NEW runs the circulation command in its own transaction, separate
                    // from the caller's command context.
                    CommandConfig commandConfig = new CommandConfig(false, TransactionPropagation.REQUIRES_NEW);
                    commandExecutor.execute(commandConfig, new TaskCirculationCmd(taskId, userIds, message, taskOwnerId,true));
                }
            }
        }

    }

    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> operation = new HashMap<String, Object>();
        // The caption is the localized template with the configured circulation name put in place
        // of %s.
        operation.put("fieldCaption", String.format(ResManager.loadKDString("将任务%s给","CirculatedOperation_1","bos-wf-engine" ,new Object[0]) , WfConfigurationUtil.getCirculationName()));
        operation.put("fieldName", OperationKeys.CIRCULATED_PERATION);
        // The client receives the fields in this order: the user picker first, then the message
        // text.
        List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
        Map<String, Object> circulatedUserMap = new HashMap<String, Object>();
        circulatedUserMap.put("number", VALUENUMBER);
        circulatedUserMap.put("type", "user");
        circulatedUserMap.put("entityId", "bos_user");
        values.add(circulatedUserMap);
        Map<String, Object> circulatedMsgMap = new HashMap<String, Object>();
        circulatedMsgMap.put("number", MSGVALUENUMBER);
        circulatedMsgMap.put("placeholder",ResManager.loadKDString("消息内容" ,"CirculatedOperation_2","bos-wf-engine" ,new Object[0]));
        circulatedMsgMap.put("type", "text");
        values.add(circulatedMsgMap);
        operation.put("value", values);
        return operation;
    }
}
