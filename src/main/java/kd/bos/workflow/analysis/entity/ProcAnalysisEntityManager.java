package kd.bos.workflow.analysis.entity;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Access to the rows of a process's statistics (wf_procanalysis); deleting a process definition removes its rows through it.
 */
public interface ProcAnalysisEntityManager extends EntityManager<ProcAnalysisEntity> {

}
