package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.List;

import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 定时任务管理器，继承自实体管理器
 */
public interface TimerJobEntityManager extends EntityManager<TimerJobEntity> {

    /**
     * 插入定时任务
     *
     * @param timerJobEntity 定时任务
     * @return 是否插入成功
     */
    boolean insertTimerJobEntity(final TimerJobEntity timerJobEntity);

    /**
     * 查找可以运行的定时任务
     *
     * @param page 页面
     * @return 定时任务实体列表
     */
    List<TimerJobEntity> findTimerJobsToExecute(final Page page);

    /**
     * 根据类型和流程定义编号查询定时任务
     *
     * @param type                作业类类型
     * @param processDefinitionId 流程定义编号
     * @return 定时任务实体列表
     */
    List<TimerJobEntity> findJobsByTypeAndProcessDefinitionId(final String type, final Long processDefinitionId);

    /**
     * 根据流程定义键查询定时启动作业
     *
     * @param processDefinitionKey 流程定义键
     * @param processEngineType    引擎类型
     * @return 定时任务实体列表
     */
    List<TimerJobEntity> findTimerStartJobsByProcessDefinitionKey(final String processDefinitionKey, final String processEngineType);

    /**
     * @param jobHandlerType       任务处理类型
     * @param processDefinitionKey 流程定义键
     * @return 定时任务实体列表
     */
    List<TimerJobEntity> findJobsByTypeAndProcessDefinitionKey(String jobHandlerType, String processDefinitionKey);

    /**
     * 根据执行编号查询定时任务
     *
     * @param executionId 执行编号
     * @return 定时任务实体列表
     */
    List<TimerJobEntity> findJobsByExecutionId(final Long executionId);

    /**
     * 查询定时任务
     *
     * @param processInstanceId 流程实例编号
     * @param jobHandlerType    任务类型
     * @return 定时任务实体列表
     */
    List<TimerJobEntity> findJobsByProcessInstanceId(final Long processInstanceId, final String jobHandlerType);

    /**
     * 根据流程实例编号查询要运行的定时任务
     *
     * @param processInstanceId 流程实例编号
     * @return 定时任务实体列表
     */
    List<TimerJobEntity> findJobsByProcessInstanceId(final Long processInstanceId);

    /**
     * 创建和计算下一个定时器
     *
     * @param timerEntity 定时器实体
     * @param variableScope 变量域
     * @return 返回定时器实体
     */
    TimerJobEntity createAndCalculateNextTimer(final JobEntity timerEntity, final VariableScope variableScope);

    /**
     * 通过业务key和类型查找任务
     *
     * @param businessKey 业务key
     * @param jobHandlerType 任务类型
     * @return 定时任务实体列表
     */
    List<TimerJobEntity> findJobsByBusinessKey(String businessKey, String jobHandlerType);
    
    /**
     * 通过业务key列表和类型查找任务
     * @param businessKeyList 业务key列表
     * @param jobHandlerType 任务类型
     * @return 定时任务实体列表
     */
    List<TimerJobEntity> findJobsByBusinessKeys(List<String> businessKeyList, String jobHandlerType);
    
    /**
     * 创建定时任务
     * @param businessKey 业务key
     * @return 定时任务实体
     */
    TimerJobEntity create(String businessKey);
}
