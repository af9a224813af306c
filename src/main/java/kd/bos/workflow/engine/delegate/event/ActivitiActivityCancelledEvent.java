package kd.bos.workflow.engine.delegate.event;

/**
 * 表示节点撤销事件
 * 
 * 
 */
public interface ActivitiActivityCancelledEvent extends ActivitiActivityEvent, ActivitiCancelledEvent {

}
