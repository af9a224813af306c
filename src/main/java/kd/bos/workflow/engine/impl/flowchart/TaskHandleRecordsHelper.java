/*
 * Turns a task's coordinate and transfer handle logs into chains and records which transfer logs
 * each coordinate branch contains. The constructor runs init at once. For each log, init starts a
 * fresh chain from that log's owner. buildRelation follows transfers as the main chain and gathers
 * coordinate records, and buildCoordinateRelation follows transfers inside each coordinate branch.
 * initCoordinateTransferRecords then fills the map read by getUserCoordinateTransferRecord.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 任务处理链表构建帮助类
 */
public class TaskHandleRecordsHelper {
    private Log log = LogFactory.getLog(getClass());
    private Long taskId;

    /**
     * Keyed by the user at the end of a coordinate branch; a later branch ending at the same user
     * replaces the earlier list.
     */
    private Map<Long, List<TaskHandleLogEntity>> userCoordinateTransferRecords = new HashMap<>();

    public TaskHandleRecordsHelper(Long taskId) {
        this.taskId = taskId;
        init();
    }

    /**
     * 根据协办、转交记录构建任务处理链
     */
    public final void init() {
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        List<TaskHandleLogEntity> entities = service.getTaskService().getTaskHandleLogs(taskId, "coordinate", "transfer");
        // Without such logs the map stays empty and every lookup returns null.
        if (entities == null || entities.isEmpty()) {
            log.debug(String.format("任务 %s 没有协办、转交类型的处理记录！", taskId));
            return;
        }

        for (TaskHandleLogEntity entity : entities) {
            // A chain with its own handled set is started for every log, so one log can appear in
            // several chains; the head has no entity, only from and to.
            TaskHandleRecord taskHandleRecord = new TaskHandleRecord(null);
            taskHandleRecord.setFrom(entity.getOwnerId());
            taskHandleRecord.setTo(entity.getAssigneeid());
            Set<Long> handledIds = new HashSet<>();
            buildRelation(taskHandleRecord, entities, handledIds);
            log.debug(String.format("任务处理链构建完毕：%s", taskHandleRecord));
            initCoordinateTransferRecords(taskHandleRecord);
        }
    }

    private void buildRelation(TaskHandleRecord current, List<TaskHandleLogEntity> entities, Set<Long> handledIds) {

        // 任务处理链第一个节点直接按其责任人来搜索
        Long taskOwner = current.getFrom();
        for (TaskHandleLogEntity entity : entities) {
            if (handledIds.contains(entity.getId())) {
                continue;
            }

            // A log is accepted when its owner equals this record's from and is not the admin, or
            // when this record's from is the admin and the log's owner equals this record's to.
            if (!taskOwner.equals(entity.getOwnerId()) || entity.getOwnerId() == WfConstanst.ADMIN) {
                if (taskOwner != WfConstanst.ADMIN || !entity.getOwnerId().equals(current.getTo())) {
                    continue;
                }
            }

            // Marking the log stops this chain's recursion and its coordinate branches from taking
            // it again.
            handledIds.add(entity.getId());
            String type = entity.getType();
            if ("transfer".equals(type)) {
                TaskHandleRecord next = new TaskHandleRecord(entity);
                current.setNext(next);

                // Under an admin-owned record, a transfer by the record's to-user is also listed
                // as a coordinate record so its branch gets followed.
                if (taskOwner == WfConstanst.ADMIN && entity.getOwnerId().equals(current.getTo())) {
                    current.addCoordinateRecord(new BaseTaskHandleRecord(entity));
                }

                buildRelation(next, entities, handledIds);
                // Only the first matching transfer becomes next; later logs are scanned by the
                // recursive call.
                break;
            } else if ("coordinate".equals(type)) {
                current.addCoordinateRecord(new BaseTaskHandleRecord(entity));
            } else {
                log.debug("type error! " + type);
            }
        }

        List<BaseTaskHandleRecord> coordinateRecords = current.getCoordinateRecords();
        if (!coordinateRecords.isEmpty()) {
            // Reversed first, so branches of later-added coordinate records claim unhandled logs
            // first.
            Collections.reverse(coordinateRecords);
            for (BaseTaskHandleRecord child : current.getCoordinateRecords()) {
                buildCoordinateRelation(child, entities, handledIds);
            }
        }

    }

    /**
     * 构建协办记录关系。用于区分加签和转办
     */
    private void buildCoordinateRelation(BaseTaskHandleRecord current, List<TaskHandleLogEntity> entities, Set<Long> handledIds) {

        // Takes transfers by this record's to-user in the coordinate-task scene; the loop
        // continues after a match, so a later match replaces the next set earlier.
        Long userId = current.getTo();
        for (TaskHandleLogEntity entity : entities) {
            if (handledIds.contains(entity.getId())) {
                continue;
            }

            if (!userId.equals(entity.getOwnerId()) || !"transfer".equals(entity.getType()) || !TaskHandleLogEntityImpl.SCENES_COORDINATE_TASK.equals((entity.getScenes()))) {
                continue;
            }

            handledIds.add(entity.getId());
            BaseTaskHandleRecord next = new BaseTaskHandleRecord(entity);
            current.setNext(next);
            buildCoordinateRelation(next, entities, handledIds);
        }

    }

    private void initCoordinateTransferRecords(TaskHandleRecord current) {
        List<BaseTaskHandleRecord> coordinateRecords = current.getCoordinateRecords();
        List<TaskHandleLogEntity> records;
        for (BaseTaskHandleRecord coordinate : coordinateRecords) {
            records = new ArrayList<>();
            statisticsTransferRecords(coordinate, records);
        }

        // Only next records that are TaskHandleRecord instances continue the walk.
        if (current.getNext() instanceof TaskHandleRecord) {
            initCoordinateTransferRecords((TaskHandleRecord) current.getNext());
        }
    }

    /**
     * 统计被加签人名下的所有转办记录
     *
     * @param records 被加签人名下的所有转办记录
     */
    private void statisticsTransferRecords(BaseTaskHandleRecord record, List<TaskHandleLogEntity> records) {
        // The list is stored under the last record's to, so a branch without transfers maps its
        // end user to an empty list.
        if ("transfer".equals(record.getType())) {
            records.add(record.getEntity());
        }
        if (record.getNext() != null) {
            statisticsTransferRecords(record.getNext(), records);
        } else {
            userCoordinateTransferRecords.put(record.to, records);
        }
    }

    /**
     * Returns null for a user who ends no coordinate branch.
     */
    public List<TaskHandleLogEntity> getUserCoordinateTransferRecord(Long userId) {
        return userCoordinateTransferRecords.get(userId);
    }
}
