package kd.bos.workflow.engine.delegate.event;

/**
 * 表示该事件为异常事件
 */
public interface ActivitiErrorEvent extends ActivitiActivityEvent{

  /**
   * 表示抛出异常时的错误Code
   */
  String getErrorCode();

  /**
   * 代表抛出异常时的错误号码
   */
  String getErrorId();

}
