package kd.bos.workflow.engine.timing;

import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 定时等待处理接口
 * 
 *
 */
public interface ITimingProcessor  {

    /**
     * 执行定时操作
     */
    void execute(TimingModel model, ExecutionEntity execution);

    /**
     * 从元素中获取定时模型信息
     */
    TimingModel getTimingModel(Long procDefId, Long processInstanceId, String elementId);

    /**
     * 获取定时类型
     */
    String getType();

}
