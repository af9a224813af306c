/*
 * Activity event that also carries a signal's name and payload.
 */
package kd.bos.workflow.engine.delegate.event;

/**
 * 指示信号事件的接口。可以用来触发捕获中间事件或捕获中间事件
 * 
 */
public interface ActivitiSignalEvent extends ActivitiActivityEvent{

    String getSignalName();

    Object getSignalData();

}
