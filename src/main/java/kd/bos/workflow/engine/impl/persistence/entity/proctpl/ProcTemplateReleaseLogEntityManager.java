/*
 * Declares lookups of a process template's release logs by latest or by exact version, and removal
 * of all logs for one template.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ProcTemplateReleaseLogEntityManager
extends EntityManager<ProcTemplateReleaseLogEntity> {

    ProcTemplateReleaseLogEntity getLatestReleaseLog(Long procTplId);

    ProcTemplateReleaseLogEntity getReleaseLog(Long procTplId,
            Integer version);

    void deleteByProcTplId(Long procTplId);
}
