package kd.bos.workflow.devops.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Row of a plug-in's run figures in a process (wf_pluginprocinfo); its type name comes from the class name.
 */
public class PluginProcInfoEntityImpl extends AbstractEntity implements PluginProcInfoEntity {

	private static final long serialVersionUID = 1L;

	public PluginProcInfoEntityImpl() {
	}

	/**
	 * Wraps a loaded row. The no-argument constructor starts a new, empty entity.
	 */
	public PluginProcInfoEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}
}
