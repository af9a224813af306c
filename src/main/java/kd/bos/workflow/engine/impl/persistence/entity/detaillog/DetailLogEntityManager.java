package kd.bos.workflow.engine.impl.persistence.entity.detaillog;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * 
 * 详细日志操作接口
 *
 */

public interface DetailLogEntityManager extends EntityManager<DetailLogEntity> {
    
    /**
     * 
     *  根据任务id获取详细日志
     * @param taskId
     */
    List<DetailLogEntity> findDetailLogsByTaskId(Long taskId);
    
    /**
     * 获取评论 加签记录内容字段 错误内容
     * @param entityNumber
     * @param busineesKeyList
     * @param billNo
     */
    DynamicObjectCollection getDetailLogList(String entityNumber,List<Object> busineesKeyList,String billNo);
    
    /**
     * 记录评论、加签详细日志
     * @param commandContext
     * @param commentEntity
     */
    void recordDetailLogFromComment(CommandContext commandContext, CommentEntity commentEntity);
    
    /**
     * 记录任务处理详细日志
     * @param commandContext
     * @param taskHandleLogEntity
     */
    void recordDetailLogFromTaskHandleLog(CommandContext commandContext, TaskHandleLogEntity taskHandleLogEntity);
    
    /**
     * 记录详细动作日志
     * @param commandContext
     * @param detailLog
     */
    void recordDetailLog(CommandContext commandContext, DetailLogEntity detailLog);
    
    /**
     * 更新错误信息和错误编码
     * @param commandContext
     * @param year
     * @param errorMessage
     * @param errorCode
     */
    void updateErrorMessage(CommandContext commandContext, Long year, String errorMessage, String errorCode);
    
}
