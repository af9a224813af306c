package kd.bos.workflow.analysis.entity;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Row of a person's statistics of a process, keyed by its process definition (procdefid).
 */
public interface PersonAnalysisEntity extends Entity {

}
