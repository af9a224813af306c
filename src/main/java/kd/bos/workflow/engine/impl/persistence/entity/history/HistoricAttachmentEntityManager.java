/*
 * Declares the persistence contract for historic attachment records. Attachments are looked up and
 * deleted by task id, and attachment info is grouped by comment content id within a process
 * instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.cmd.task.RecordItemAttachmentInfo;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricAttachmentEntityManager
    extends EntityManager<HistoricAttachmentEntity> {
  List<HistoricAttachmentEntity> findAttachmentsByTaskId(Long taskId);

  void deleteAttachmentsByTaskId(Long taskId);

    Map<String , RecordItemAttachmentInfo> getAttachmentInfo(String contentIds, Long processInstId);
}
