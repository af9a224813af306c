package kd.bos.workflow.engine.delegate.event;

import java.util.List;

import kd.bos.workflow.engine.delegate.DelegateTaskEventProperties;

/**
 * 任务委托事件
 */
public interface DelegateTaskEvent extends TaskEvent {
    /**
     * 获取任务委托关系
     *
     * @return 任务委托事件属性列表
     */
    List<DelegateTaskEventProperties> getDelegateTaskEventProperties();

    /**
     * 获取触发场景
     *
     * @return 触发场景
     */
    String getTriggerScene();

}
