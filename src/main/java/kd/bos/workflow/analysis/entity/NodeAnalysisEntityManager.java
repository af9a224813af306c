package kd.bos.workflow.analysis.entity;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Access to the rows of a node's statistics of a process (wf_nodeanalysis); deleting a process definition removes its rows through it.
 */
public interface NodeAnalysisEntityManager extends EntityManager<NodeAnalysisEntity> {

}
