package kd.bos.workflow.engine.msg.quantitysum;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Gather methods build QuantitySummaryInfo deltas and updateQuantitySummary persists them; callers
 * run gather first, then update.
 */
public interface MessageQuantitySummaryServcie {
    /**
     * 采集待办相关的汇总数量信息
     *
     * @param executionEntity
     *            流程实例
     * @return 待办数量汇总信息列表
     */
    List<QuantitySummaryInfo> gatherQuantitySummaryOfToApply(ExecutionEntity executionEntity, QuantitySummary quantitySummary);

    /**
     * 采集已办相关汇总数量信息
     *
     * @param executionEntity
     *            流程实例
     * @param deleteReason
     *            删除原因
     * @return 待办数量汇总信息列表
     */
    List<QuantitySummaryInfo> gatherQuantitySummaryOfApplyed(ExecutionEntity executionEntity, String deleteReason,
            QuantitySummary quantitySummary);

    /**
     * 采集已办相关汇总数量信息
     *
     * @param historicProcessInstance
     *            流程实例
     * @return 待办数量汇总信息列表
     */
    List<QuantitySummaryInfo> gatherQuantitySummaryOfApplyed(HistoricProcessInstanceEntity historicProcessInstance,
            QuantitySummary quantitySummary);

    /**
     * 采集消息相关汇总数量信息
     *
     * @param userIds
     *            用户ids
     * @param messageInfo
     *            消息信息
     * @return 待办数量汇总信息列表
     */
    List<QuantitySummaryInfo> gatherQuantitySummaryOfMessage(List<Long> userIds, MessageInfo messageInfo,
            QuantitySummary quantitySummary);
    
    /**
     * 采集流程运行期评论相关汇总数量信息
     *
     * @param comment
     *            评论实体
     * @param eventType
     *            事件类型
     */
    void gatherQuantitySummaryInfosFromHiComment(CommentEntity comment, ActivitiEventType eventType);

    /**
     * 采集流程委托人相关汇总数量信息
     *
     * @param identityLink
     *            任务关系实体
     * @param eventType
     *            事件类型
     */
    void gatherQuantitySummaryInfosFromIdentityLink(IdentityLinkEntity identityLink, ActivitiEventType eventType);

    /**
     * 采集流程转办人相关汇总数量信息
     *
     * @param ruleTaskRelation
     *            (流程历史任务上的)任务规则关系实体
     * @param eventType
     *            事件类型
     */
    void gatherQuantitySummaryInfosFromRuleTaskRelation(RuleTaskRelationEntity ruleTaskRelation,
            ActivitiEventType eventType);

    /**
     * 采集流程任务处理日志相关汇总数量信息
     * 
     * @param taskHandleLog
     *            流程任务处理日志实体
     * @param eventType
     *            事件类型
     */
    void gatherQuantitySummaryInfosFromTaskHandleLog(TaskHandleLogEntity taskHandleLog, ActivitiEventType eventType);
    
    /**
     * 根据计算后汇总待办或消息数 更新数据库
     *
     * @param quantitySummaryInfos
     *            待办数量汇总信息列表
     */
    void updateQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos);
    
    /**
     * 更新任务待办数量
     * 
     * @param userIds
     *            用户Id
     */
    void updateUserAvatarBadge(Set<Long> userIds);

    /**
     * 处理在一个事务中多线程汇总的数量
     *
     * @param quantitySummaryInfos
     *            汇总数量信息
     */
    void dealConcurrentQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos);

    /**
     * 缓存数量汇总信息到线程环境变量
     *
     * @param quantitySummaryInfos
     *            汇总数量信息
     */
    void storeCommandContextQuantitySummaryInfos(List<QuantitySummaryInfo> quantitySummaryInfos);

    /**
     * 获取消息汇总数量信息
     * 
     * @param userId
     *            用户
     * @return 待办数量汇总信息列表
     */
    List<QuantitySummaryInfo> getMsgQuantitySummary(Long userId);
    
    /**
     * 获取消息汇总数量信息
     * 
     * @param userId
     *            用户
     * @param billType
     *            单据类型
     * @return 待办数量汇总信息列表
     */
    List<QuantitySummaryInfo> getMsgQuantitySummary(Long userId, String billType);


    /**
     * 获取消息汇总数量信息
     *
     * @param userIds
     *            用户
     * @param isCountByBillType
     *            是否根据单据类型分组统计
     * @return 待办数量汇总信息列表
     */
    Map<Long, Map<String, Object>> getMsgQuantitySummaryByUserIds(List<Long> userIds, boolean isCountByBillType);

    /**
     * 获取匹配单据类型数量信息的总数
     *
     * @param quantitySummaryInfos
     *            数量汇总信息
     * @param billType
     *            单据类型
     * @param dataType
     *            数据类型
     * @return 匹配的数量总数
     */
    int getQuantitySummaryCount(List<QuantitySummaryInfo> quantitySummaryInfos, String billType, String dataType);

    /**
     * 通过业务数据(待办任务或消息)重新更正数量汇总
     *
     * @param userIds
     *            用户ID
     */
    Map<Long, Map<String, Object>> correctQuantitySummaryFromBizData(List<Long> userIds);

    /**
     * 通过业务数据(待办任务或消息)重新更正数量汇总（不保存日志）
     *
     * @param userIds
     *            用户ID
     */
    void correctQuantitySummaryFromBizDataNoRecoredResult(List<Long> userIds);
    
    /**
     * 通过业务数据(待办任务或消息)重新更正数量汇总
     *
     * @param userId
     *            用户ID
     */
    void correctQuantitySummaryFromBizData(Long userId);
    
    /**
     * 通过业务数据(待办任务或消息)重新更正全部数据的数量汇总
     */
    void correctAllQuantitySummaryFromBizData(boolean isDeleteExceptionDatas);
    
    /**
     * 更新不平衡的待办/消息数量
     * 
     * @param dataType
     *            数据类型(待办/消息)
     * @param tasks
     *            待办集合
     * @param quantitySummary
     *            更新汇总类型
     */
    void gatherDiffData(String dataType, List<TaskEntity> tasks, QuantitySummary quantitySummary);
    
    /**
     * 补偿不平衡数据
     * 
     * @param quantitySummaryInfos
     *            数据汇总集合
     */
    void gatherDiffData(List<QuantitySummaryInfo> quantitySummaryInfos);

    /**
     * 补偿不平衡数据的平台和各讯通道的待办（包括任务与消息）数量
     * 
     * @param userId
     *            用户ID
     * @return 不平衡的待办集合
     */
    List<QuantitySummaryInfo> calculateCompensationData(Long userId);
    
    /**
     * 获取九宫格待办数量分类汇总信息
     *
     * @param userId 用户id
     * @param itemKey 菜单编号
     * @param billTypes 分类列表
     * @return 待办数量汇总信息列表
     */
    List<QuantitySummaryInfo> getMsgQuantitySummaryByItemKey(Long userId,String itemKey,List<String> billTypes);
    
    /**
     * Resolved through ServiceFactory on every call; the result depends on which implementation is
     * registered for this interface.
     */
    static MessageQuantitySummaryServcie create() {
        return ServiceFactory.getService(MessageQuantitySummaryServcie.class);
    }
}
