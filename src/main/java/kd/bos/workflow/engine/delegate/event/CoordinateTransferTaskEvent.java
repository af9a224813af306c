package kd.bos.workflow.engine.delegate.event;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.task.TaskCoordinateScene;

/**
 * 任务协办转交事件
 */
public interface CoordinateTransferTaskEvent extends TaskEvent {
    /**
     * 协办人id
     */
    List<Long> getCoordinateUserIds();

    /**
     * 协办转交人id
     */
    List<Long> getCoordinateTransferIds();

    /**
     * 转交意见
     */
    ILocaleString getTransferOpinion();

    /**
     * 场景
     */
    TaskCoordinateScene getCoordinateScene();
}
