/* Stand-in for the host platform: a reference (base data) field; the value is the referenced object, its id is held by the ref-id property. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {

	private String baseEntityId;
	private String displayProp = "name";
	private IDataEntityProperty refIdProp;

	/** The entity number of the referenced entity. */
	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	/** The property of the referenced object shown for it. */
	public String getDisplayProp() {
		return displayProp;
	}

	public void setDisplayProp(String displayProp) {
		this.displayProp = displayProp;
	}

	/** The property holding the referenced id ("<name>_id"). */
	public IDataEntityProperty getRefIdProp() {
		return refIdProp;
	}

	public void setRefIdProp(IDataEntityProperty refIdProp) {
		this.refIdProp = refIdProp;
	}

	/**
	 * An id stands for the referenced object: an object of the referenced type holding just that key is kept.
	 * The owner's ref-id property ("<name>_id") follows the referenced key.
	 */
	@Override
	public Object convertValue(DynamicObject owner, Object oldValue, Object value) {
		Object ref = value;
		if (value != null && !(value instanceof DynamicObject) && getComplexType() != null) {
			DynamicObject obj = new DynamicObject(getComplexType());
			ISimpleProperty pk = getComplexType().getPrimaryKey();
			if (pk != null) {
				obj.set(pk, value);
			}
			ref = obj;
		}
		IDataEntityProperty idProp = refIdProp != null ? refIdProp
				: owner.getDataEntityType() == null ? null : owner.getDataEntityType().getProperties().get(getName() + "_id");
		if (idProp instanceof ISimpleProperty) {
			Object id = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
			owner.set(idProp, id == null ? ((ISimpleProperty) idProp).getDefaultValue() : id);
		}
		return ref;
	}
}
