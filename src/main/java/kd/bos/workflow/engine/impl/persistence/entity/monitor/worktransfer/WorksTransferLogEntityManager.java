/*
 * Declares the two operations on work-transfer logs: recording one transfer and reading back the
 * whole-instance transfers of a process instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 任务转移管理
 *
 */
public interface WorksTransferLogEntityManager extends EntityManager<WorksTransferLogEntity> {
    void insertWorksTransferLog(Long origauditorid, String newauditor, Long taskId,Long proceissdefinitionid,Long roleId, String activityid,String type);
    List<WorksTransferLogEntity> getWorksTransferLog(Long processInstanceId);
}
