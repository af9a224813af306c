package kd.bos.workflow.devops.entity;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Row of a plug-in's run figures in a process, keyed by its process definition (procdefid).
 */
public interface PluginProcInfoEntity extends Entity {

}
