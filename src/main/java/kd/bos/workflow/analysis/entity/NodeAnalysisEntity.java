package kd.bos.workflow.analysis.entity;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Row of a node's statistics of a process, keyed by its process definition (procdefid).
 */
public interface NodeAnalysisEntity extends Entity {

}
