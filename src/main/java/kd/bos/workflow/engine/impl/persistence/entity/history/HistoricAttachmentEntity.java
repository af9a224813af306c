/*
 * Adds setters for type, task, process instance, url id, content id and user to the Attachment
 * view and redeclares getUserId; HistoricAttachmentEntityImpl stores all of them in a
 * DynamicObject.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.task.Attachment;

/**
 * attachment entity for historic att
 *
 */
public interface HistoricAttachmentEntity extends Attachment, Entity {

    void setType(String type);

    void setTaskId(Long taskId);

    void setProcessInstanceId(Long processInstanceId);

    void setUrlId(Long urlId);

    void setContentId(Long contentId);

    void setUserId(Long userId);

    @Override
    Long getUserId();

}
