/*
 * Describes one operation of a task-center rule: an operation key, its parameter string (for
 * navigation rules a JSON folderId), an entry id and an id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

public interface TaskCenterOperationMetaEntity {
    // 操作类型
    String getOperationkey();

    void setOperationkey(String operationkey);

    // 操作参数
    String getOperateparams();

    void setOperateparams(String operateparams);

    String getEntryID();

    void setEntryID(String entryID);

    String getId();

    void setId(String id);

}
