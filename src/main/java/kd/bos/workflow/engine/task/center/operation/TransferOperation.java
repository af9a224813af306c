/*
 * Turns an automatic transfer rule into a transfer of one workflow task to another user, and
 * describes the form fields that collect that rule. execute reads a JSON string under "params".
 * Its "Transfer" list and "transferMsg" text come from the two fields built by getOperationMeta.
 * It then runs a chain of guards before issuing the transfer: business task, existing delegation,
 * empty config, disabled user, user already a participant, and an earlier transfer followed by a
 * withdrawal. Each guard ends the call by returning, so a skipped transfer leaves at most a log
 * line.
 */
package kd.bos.workflow.engine.task.center.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskTransferCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;
import kd.bos.workflow.engine.task.operation.TransferOperationParam;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class TransferOperation implements ITaskCenterOperation {

    private static Log logger = LogFactory.getLog(TransferOperation.class);

    @Override
    public void execute(OperationContext context, Map<String, Object> params) {
        // {\"transferMsg\":\"ceshiceshi\",\"Transfer\":[{\"value\":123456}]}
        Object param = params.get("params");
        // taskId and userId must be Long values. userId is the owner of the rule: it becomes the
        // operator of the transfer and the owner filter for the delegation and operation-log
        // checks.
        Long taskId = (Long) params.get("taskId");
        Long ruleOwnerId = (Long) params.get("userId");
        TaskEntity taskEntity = null;
        // The task entity is optional. When it is supplied, a business task ends the call here.
        // Without it, the later branch sends the task through TaskTransferCmd.
        if (params.containsKey("taskEntity")) {
            taskEntity = (TaskEntity) params.get("taskEntity");
            if (taskEntity.isBizTask()) {
                logger.info(String.format("bizTask[%s] is not support autoTransfer", taskEntity.getId()));
                return;
            }
        }
        // A null or empty params value skips the whole transfer.
        if (WfUtils.isNotEmptyString(param)) {
            // Only when the configuration says delegated tasks must not be transferred does the
            // code look in wf_hiparticipant for a participant row of this task and owner with a
            // non-zero delegateid; finding one stops the transfer.
            if (WfConfigurationUtil.existsDelegateAndNotTransfer()) {
                // 判断是否有转授权
                QFilter filter1 = new QFilter("taskId", "=", taskId);
                QFilter filter2 = new QFilter("type", "=", "participant");
                QFilter filter3 = new QFilter("ownerId", "=", ruleOwnerId);
                QFilter filter4 = new QFilter("delegateid", "!=", 0L);
                boolean existsDelegate = QueryServiceHelper.exists("wf_hiparticipant", new QFilter[] {filter1, filter2, filter3, filter4});
                if (existsDelegate) {
                    logger.info("The task has been delegated and cannot be automatically transferred  ");
                    return;
                }
            }

            Map<String, Object> paramMap = SerializationUtils.fromJsonString(param.toString(), Map.class);
            // An empty JSON object yields no transfer.
            if (paramMap == null || paramMap.size() < 1) {
                return;
            }
            // 转交审批意见
            Object msgObj = paramMap.get("transferMsg");
            // A missing transferMsg becomes an empty opinion rather than null.
            String msg = msgObj == null ? "" : msgObj.toString();
            ILocaleString msgLocale = WfUtils.getMultiLangValue(msg);

            Object transferUsers = paramMap.get("Transfer");
            // Only the first entry of the Transfer list is used and any further users are ignored;
            // an empty list or a non-list value ends with no transfer.
            if (transferUsers instanceof List && ((List) transferUsers).size() > 0) {
                Map<String, Object> valMap = (Map<String, Object>) ((List) transferUsers).get(0);
                String userId = valMap.get("value").toString();
                // The value is read as text and parsed, so both a JSON number and a numeric string
                // work, while non-numeric text throws NumberFormatException.
                Long transfererId = Long.valueOf(userId);
                if (!UserServiceHelper.isUserEnable(transfererId)) {
                    logger.debug("user is not legal, userid is: " + transfererId);
                    return;
                }
                List<Long> ownerids = TaskUtils.getParticipantIdsByTaskId(taskId);
                // Transferring to someone who already handles the task would give them the same
                // task twice, so that case is skipped.
                if (ownerids.contains(transfererId)) {
                    logger.debug(String.format("任务[%s]的处理人包含被转交人", taskId));
                    return;
                }
                //已退回过就不再触发转交
                if (isHaveOperateTransfer(taskId, ruleOwnerId, transfererId)) {
                    return;
                }

                CommandContext commandContext = Context.getCommandContext();
                //针对业务任务，走消息中心转交
                if (taskEntity != null && taskEntity.isBizTask()) {
                    List<Long> bizTaskIds = new ArrayList<>();
                    bizTaskIds.add(taskId);
                    TransferOperationParam transferOperationParam = new TransferOperationParam();
                    transferOperationParam.setTaskIds(bizTaskIds);
                    transferOperationParam.setOperaterId(ruleOwnerId);
                    transferOperationParam.setTransfererId(transfererId);
                    transferOperationParam.setTransferOpinion(msgLocale);
                    transferOperationParam.setTransferSubscribe(Boolean.FALSE);
                    IMessageCenterService messageService = ServiceFactory.getService(IMessageCenterService.class);
                    // 触发业务任务转交
                    messageService.transferBizTask(transferOperationParam);
                } else {
                    // Ordinary tasks go through TaskTransferCmd in the current command context,
                    // with the rule owner as operator. Afterwards the engine's task helper deals
                    // with repeated approval for the new handler on this task.
                    new TaskTransferCmd(taskId, transfererId, msgLocale, Boolean.FALSE, ruleOwnerId, Boolean.TRUE, Boolean.TRUE).execute(commandContext);
                    // 自动转交后处理重复审批
                    Context.getProcessEngineConfiguration().getTaskHelper().autoTransferRepeaterApproval(commandContext, taskId, transfererId);
                }
            }
        }

    }


    /**
     * Reports whether the operation log for this task and rule owner holds both a transfer to this
     * same user and any withdraw entry, in any order and not necessarily together. With
     * transfererId 7, logs [transfer to 7, withdraw] give true. Either [transfer to 7] alone or
     * [transfer to 8, withdraw] give false. A null or empty log list gives false.
     */
    private boolean isHaveOperateTransfer(Long taskId, Long ruleOwnerId, Long transfererId) {
        OperationLogEntityManager operationLogEntityManager = Context.getProcessEngineConfiguration().getOperationLogEntityManager();
        QFilter filter = new QFilter("taskid", "=", taskId);
        filter.and(new QFilter("ownerid", "=", ruleOwnerId));
        List<OperationLogEntity> operationLogs = operationLogEntityManager.findByQueryFilters(new QFilter[] {filter});
        boolean isAutoTransfer = false;
        boolean isWithdraw = false;
        if (operationLogs != null && !operationLogs.isEmpty()) {
            for (OperationLogEntity operationLog : operationLogs) {
                // The assignee is compared as text, so the Long id is turned into a string first.
                if (transfererId.toString().equals(operationLog.getAssigneeId()) && "transfer".equals(operationLog.getType())) {
                    isAutoTransfer = true;
                }
                if ("withdraw".equals(operationLog.getType())) {
                    isWithdraw = true;
                }
            }
        }
        return isAutoTransfer && isWithdraw;
    }

    @Override
    public Map<String, Object> getOperationMeta() {

        // The field names here are the keys execute reads back: "Transfer" holds the chosen
        // bos_user entries and "transferMsg" holds the opinion text.
        Map<String, Object> operation = new HashMap<>();
        // Both the caption and the placeholder embed the configured transfer wording, so renaming
        // the action in configuration changes both labels.
        operation.put("fieldCaption", String.format(ResManager.loadKDString("将任务%s给", "TransferOperation_1", "bos-wf-engine"), WfConfigurationUtil.getTransferName()));
        operation.put("fieldName", "Transfer");

        List<Map<String, Object>> values = new ArrayList<>();
        Map<String, Object> transferedUserMap = new HashMap<>();
        transferedUserMap.put("number", "Transfer");
        transferedUserMap.put("type", "user");
        transferedUserMap.put("entityId", "bos_user");
        values.add(transferedUserMap);

        Map<String, Object> transferedMsgMap = new HashMap<>();
        transferedMsgMap.put("number", "transferMsg");
        transferedMsgMap.put("placeholder", String.format(ResManager.loadKDString("%s意见", "TransferOperation_2", "bos-wf-engine"), WfConfigurationUtil.getTransferName()));
        transferedMsgMap.put("type", "text");
        values.add(transferedMsgMap);
        operation.put("value", values);
        return operation;
    }
}
