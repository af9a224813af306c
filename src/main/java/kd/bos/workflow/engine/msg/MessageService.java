package kd.bos.workflow.engine.msg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * Creates, handles, deletes and sends workflow to-dos and messages for process instances and
 * tasks.
 */
public interface MessageService {

    /**
     * Returns the configured message services this implementation works with.
     */
    public List<MessageServiceConfig> getMessageServiceConfigs();

    /**
     * 创建待办
     * @param processInstanceId
     */
    void createToDo(Long processInstanceId);

    /**
     * 创建待办
     * @param processInstanceId
     * @param userIds
     */
    void createToDo(Long processInstanceId,List<Long> userIds);

    /**
     * 创建转办待办
     * @param processInstanceId
     */
    void createTransferToDo(Long processInstanceId);

    /**
     * 创建转办待办
     * @param processInstanceId
     * @param userIds
     */
    void createTransferToDo(Long processInstanceId, List<Long> userIds);

    /**
     * 创建撤回转办待办
     * @param processInstanceId
     * @param userIds
     */
    void createWithdrawTransferToDo(Long processInstanceId, List<Long> userIds);

    /**
     * 创建加签待办
     * @param processInstanceId
     * @param userIds
     */
    void createCoordinateToDo(Long processInstanceId, List<Long> userIds);

    /**
     * 创建待办
     * @param task
     */
    void createToDo(TaskEntity task);

    /**
     * 处理待办
     * @param taskEntity
     * @param userId
     * @param isSkip
     * @param sendRequirementNties
     * @param justToUser
     */
    void dealToDo(TaskInfo taskEntity, Long userId, boolean isSkip, boolean sendRequirementNties, boolean justToUser);

    /**
     * 处理待办
     * @param taskEntity
     * @param userId
     * @param isSkip
     * @param sendRequirementNties
     */
    void dealToDo(TaskInfo taskEntity, Long userId, boolean isSkip, boolean sendRequirementNties);

    /**
     * 处理待办
     * @param taskEntity
     * @param userId
     * @param isSkip
     */
    void dealToDo(TaskInfo taskEntity, Long userId, boolean isSkip);

    /**
     * 批量处理待办
     * @param taskEntityList
     * @param userId
     * @param isSkip
     */
    void batchDealToDo(List<TaskEntity> taskEntityList, Long userId, boolean isSkip);

    /**
     * 删除待办
     * @param processInstanceId
     * @param userIds
     */
    void deleteToDo(Long processInstanceId, List<Long> userIds);

    /**
     * 加签记录更新完成
     * @param processInstanceId
     * @param userIds
     */
    void dealCoordinateRecordToDo(Long processInstanceId, List<Long> userIds);

    /**
     * 删除待办
     * @param processInstanceId
     * @param userIds
     * @param sendRequirementNties
     * @param justToUser
     */
    void deleteToDo(Long processInstanceId, List<Long> userIds, boolean sendRequirementNties, boolean justToUser);

    /**
     * 删除待办
     * @param processInstanceId
     * @param userIds
     * @param sendRequirementNties
     */
    void deleteToDo(Long processInstanceId, List<Long> userIds, boolean sendRequirementNties);

    /**
     * 删除已处理待办并创建待办
     * @param processInstanceId
     */
    void deleteDealToDoAndCreateToDo(Long processInstanceId);

    /**
     * 发送消息内容
     * @param messageContext
     * @param flowInfo
     */
    void sendMessage(MessageContext messageContext, MessageInfo flowInfo);

    /**
     * 发送节点消息
     * @param execution
     * @param notifyType
     * @param messageSendModels
     * @param content
     */
    void sendMessageForNode(DelegateExecution execution,String notifyType,List<MessageSendModel> messageSendModels,String content);

    /**
     * 发送节点消息（任务）
     * @param task
     * @param notifyType
     * @param messageSendModels
     * @param content
     */
    void sendMessageForNode(TaskEntity task,String notifyType,List<MessageSendModel> messageSendModels,String content);

    /**
     * 消息初始化
     */
    void init();

    /**
     * 获取默认消息发送提醒类型
     * @param messageType
     * @return
     */
    String getDefaultNotifyType(String messageType);

    /**
     * 获取消息主题
     * @return
     */
    String getHashTag();

    /**
     * 获取消息配置缓存项
     * @param entityNumber
     * @param configKey
     * @param configType
     * @param context
     * @return
     */
    String getCacheConfigValue(String entityNumber, String configKey, String configType, String context);

    /**
     * 删除实例
     * @param processInstanceId
     */
    void deleteProcessIntacne(Long processInstanceId);

    /**
     * 异步发送流程实例信息
     * @param processInstanceId
     * @param content
     */
    void sendProcessInstanceAsync(Long processInstanceId, String content);

    /**
     * 加签待办
     * @param processInstanceId
     * @param userIds
     * @param displayName
     */
    void createCoordinateToDo(Long processInstanceId, List<Long> userIds, LocaleString displayName);

    /**
     * 计算消息模板
     * @param businessInfo
     * @param businessModel
     * @return
     */
    ILocaleString calcMessageTemplate(DynamicObject businessInfo, Map<String, String> businessModel);

    /**
     * 处理消息
     * @param entityIdList
     * @param entityNumber
     * @param pileId
     * @param isAll
     */
    void dealMessage(List<Long> entityIdList, String entityNumber, Long pileId, Boolean isAll);
}
