/*
 * Activity event that also carries a message's name and its payload.
 */
package kd.bos.workflow.engine.delegate.event;

/**
 * 用户引发消息相关通知的事件接口。例如，如果一个信息事件被捕获进程实例中等待的是引发事件。
 */
public interface ActivitiMessageEvent extends ActivitiActivityEvent {

    String getMessageName();

    Object getMessageData();

}
