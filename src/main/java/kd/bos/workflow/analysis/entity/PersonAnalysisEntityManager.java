package kd.bos.workflow.analysis.entity;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Access to the rows of a person's statistics of a process (wf_personanalysis); deleting a process definition removes its rows through it.
 */
public interface PersonAnalysisEntityManager extends EntityManager<PersonAnalysisEntity> {

}
