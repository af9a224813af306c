package kd.bos.workflow.analysis.entity;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Row of a process's statistics, keyed by its process definition (procdefid).
 */
public interface ProcAnalysisEntity extends Entity {

}
