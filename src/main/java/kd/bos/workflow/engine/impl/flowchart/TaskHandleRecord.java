/*
 * A task handle record that also holds the coordinate records attached to it, kept in insertion
 * order. The returned list is the live field, so callers can reorder it in place.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
  * 任务处理节点
 */
public class TaskHandleRecord extends BaseTaskHandleRecord {
    private List<BaseTaskHandleRecord> coordinateRecords = new ArrayList<>();

    public TaskHandleRecord(TaskHandleLogEntity entity) {
        super(entity);
    }

    public void addCoordinateRecord(BaseTaskHandleRecord child) {
        this.coordinateRecords.add(child);
    }

    public List<BaseTaskHandleRecord> getCoordinateRecords() {
        return coordinateRecords;
    }

    @Override
    public String toString() {
        String str = super.toString();
        if (!coordinateRecords.isEmpty()) {
            // The greedy pattern spans from the first "{" to the last "}", so "{a}" becomes "{a,
            // coordinates: [...]}"; without braces the text is unchanged.
            str = str.replaceFirst("\\{(.+)\\}", String.format("{$1, coordinates: %s}", coordinateRecords));
        }
        return str;
    }
}
