/*
 * A historic dynamic resource record for the no-code storage. It offers three constructors: empty,
 * from a loaded dynamic object, and from a runtime DynamicResourceEntity. Each passes straight to
 * the parent, and only the type name and toString change.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;

public class NoCodeHistoricDynamicResourceEntityImpl extends HistoricDynamicResourceEntityImpl {

	private static final long serialVersionUID = 1L;

	public NoCodeHistoricDynamicResourceEntityImpl() {
	}

	public NoCodeHistoricDynamicResourceEntityImpl(DynamicObject source) {
		super(source);
	}

	/**
	 * Used by the manager's create(DynamicResourceEntity) to build history from a runtime
	 * resource.
	 */
	public NoCodeHistoricDynamicResourceEntityImpl(DynamicResourceEntity dynamicResource) {
		super(dynamicResource);
	}

	@Override
	public String getDynObjTypeName() {
		return "wf_nocode_hidynresource";
	}

	@Override
	public String toString() {
		return "NoCodeHistoricDynamicResourceEntityImpl[id=" + getId() + "]";
	}
}
