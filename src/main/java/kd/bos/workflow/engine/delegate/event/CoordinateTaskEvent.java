package kd.bos.workflow.engine.delegate.event;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.task.TaskCoordinateScene;

/**
 * 任务协办事件
 */
public interface CoordinateTaskEvent extends TaskEvent {
    /**
     * 协办人id
     */
    List<Long> getCoordinateUserIds();

    /**
     * 协办发起人id
     */
    List<Long> getCoordinateInitiatorIds();

    /**
     * 协办意见
     */
    ILocaleString getCoordinateOpinion();

    /**
     * 场景
     */
    TaskCoordinateScene getCoordinateScene();
}
