/*
 * Single-method interface exposing a Throwable; it does not extend ActivitiEvent.
 */
package kd.bos.workflow.engine.delegate.event;

/**
 * 扩展事件接收，用于异常事件接收,当Execution异常时，期望调用
 */
@FunctionalInterface
public interface ActivitiExceptionEvent {
    Throwable getCause();
}
