/*
 * Suspended job entity whose active flag is read and written directly on its DynamicObject. The
 * flag is added to the persistent-state map built by the parent.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class SuspendedJobEntityImpl extends AbstractJobEntityImpl implements SuspendedJobEntity {

	private static final long serialVersionUID = 1L;

	public SuspendedJobEntityImpl() {
		super();
	}

	public SuspendedJobEntityImpl(final DynamicObject dynamicObject) {
		super(dynamicObject);
	}
	
	@Override
	public Object getPersistentState() {
        // Assumes the parent returns a mutable Map. The current active flag is added under the
        // same key used by the property accessor.
        final Map<String, Object> persistentState = (Map<String, Object>) super.getPersistentState();
        persistentState.put(ACTIVE, this.isActive());
        return persistentState;
    }

    @Override
    public String toString() {
        return "SuspendedJobEntity [id=" + this.getId() + "]";
    }
    
    @Override
    @SimplePropertyAttribute(name=ACTIVE)
    public boolean isActive() {
		// The flag lives only in the DynamicObject, so setActive and isActive always see the same
		// value.
		return this.dynamicObject.getBoolean(ACTIVE);
	}
	
	@Override
    public void setActive(final boolean active) {
		this.dynamicObject.set(ACTIVE, active);
	}


}
