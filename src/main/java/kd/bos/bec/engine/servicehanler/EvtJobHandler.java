package kd.bos.bec.engine.servicehanler;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 事件任务处理器接口
 *
 */
public interface EvtJobHandler {

    /**
     * 返回当前处理器支持的事件任务类型
     *
     * @return 任务类型标识
     */
    String getType();

    /**
     * 执行已触发的事件任务
     */
    default void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext){
    };

}
