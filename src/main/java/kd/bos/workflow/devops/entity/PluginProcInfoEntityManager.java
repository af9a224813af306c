package kd.bos.workflow.devops.entity;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Access to the rows of a plug-in's run figures in a process (wf_pluginprocinfo); deleting a process definition removes its rows through it.
 */
public interface PluginProcInfoEntityManager extends EntityManager<PluginProcInfoEntity> {

}
