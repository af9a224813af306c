/*
 * Wraps one task handle log entry as a node of a singly linked chain of hand-offs, recording its
 * id, the owner it came from and the assignee it went to. The next link is set from outside, and
 * toString walks the chain recursively to print it.
 */
package kd.bos.workflow.engine.impl.flowchart;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;

/**
 * 构成审批记录链表的基节点
 */
public class BaseTaskHandleRecord {

    /**
     * 处理记录id
     */
    protected Long id;
    /**
     * 发起处理者
     */
    protected Long from;
    /**
     * 目标处理人
     */
    protected Long to;
    /**
     * 这个处理记录
     */
    protected TaskHandleLogEntity entity;

    protected  BaseTaskHandleRecord next;
    /**
     * A null entity leaves id, from, to and entity null, so getType returns an empty string and
     * getHandleType returns an empty code.
     */
    public  BaseTaskHandleRecord( TaskHandleLogEntity entity) {
        if (entity != null ) {
            this.entity = entity;
            this.id = entity.getId();
            this.from = entity.getOwnerId();
            this.to = entity.getAssigneeid();
        }
    }

    public Long getId() {
        return id;
    }

    public Long getFrom() {
        return from;
    }

    public void setFrom(Long from) {
        this.from = from;
    }

    public Long getTo() {
        return to;
    }

    protected void setTo(Long to) {
        this.to = to;
    }

    public TaskHandleLogEntity getEntity() {
        return entity;
    }

    public BaseTaskHandleRecord getNext() {
        return next;
    }

    public void setNext(BaseTaskHandleRecord next) {
        this.next = next;
    }

    public String getType() {
        if (entity != null) {
            return entity.getType();
        }
        return "";
    }

    /**
     * 标记处理类型
     */
    protected String getHandleType() {
        // Transfers in the coordinate-task scene give CT, other transfers T, and every other
        // non-null entry C.
        String type = "";
        if (entity == null) {
            return type;
        }
        if ("transfer".equals(getType())) {
            if (TaskHandleLogEntityImpl.SCENES_COORDINATE_TASK.equals(entity.getScenes())) {
                type = "CT";
            } else {
                type = "T";
            }
        } else {
            type = "C";
        }
        return type;
    }

    @Override
    public String toString() {
        // Each node prints its own direction and nests the rest of the chain through the next
        // node's toString.
        if (getNext() == null) {
            return String.format("{id: %s, direct: %s --%s--> %s}", getId(), getFrom(), getHandleType(), getTo());
        } else {
            return String.format("{id: %s, direct: %s --%s--> %s, next: %s}", getId(), getFrom(), getHandleType(), getTo(), getNext());
        }
    }
}
