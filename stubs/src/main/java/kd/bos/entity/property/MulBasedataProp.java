/* Stand-in for the host platform: a multi-select reference field; the value is rows each holding one referenced object. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle {

	private String baseEntityId;
	private IDataEntityProperty refIdProp;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	/** The property of a row holding the referenced id. */
	public IDataEntityProperty getRefIdProp() {
		return refIdProp;
	}

	public void setRefIdProp(IDataEntityProperty refIdProp) {
		this.refIdProp = refIdProp;
	}

	@Override
	public Object createInitialValue(DynamicObject owner) {
		return new MulBasedataDynamicObjectCollection(getItemType(), owner);
	}
}
