/*
 * Tells the shared entity manager base which class to build for plug-in run rows and which columns
 * to read.
 */
package kd.bos.workflow.devops.entity;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Entity manager of a plug-in's run figures in a process (wf_pluginprocinfo).
 */
public class PluginProcInfoEntityManagerImpl extends AbstractEntityManager<PluginProcInfoEntity> implements PluginProcInfoEntityManager {

	public PluginProcInfoEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends PluginProcInfoEntity> getManagedEntityClass() {
		return PluginProcInfoEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// Only the key and the process definition id are read, given as comma-separated names with
		// no spaces.
		return "id,procdefid";
	}
}
