package kd.bos.workflow.engine.event;

import java.util.Date;

/**
 * 事件日志实体
 * 
 */
public interface EventLogEntry
{

    /**
     * @return 类型
     */
    String getType();

    /**
     * @return 流程定义ID
     */
    Long getProcessDefinitionId();

    /**
     * @return 流程实例ID
     */
    Long getProcessInstanceId();

    /**
     * @return 执行ID
     */
    Long getExecutionId();

    /**
     * @return 任务ID
     */
    Long getTaskId();

    /**
     * @return 时间戳
     */
    Date getTimeStamp();

    /**
     * @return 用户ID
     */
    Long getUserId();

    /**
     * @return 作业ID
     */
    Long getJobId();

    /**
     * @return 数据
     */
    String getData();

    /**
     * @return 业务主键
     */
    String getBusinessKey();

    /**
     * @return 单据编号
     */
    String getBillNo();

    /**
     * @return 流程类型
     */
    String getProcessType();

}
