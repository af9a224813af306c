/* Stand-in for the host platform: an entry property; the value is a DynamicObjectCollection of the item type. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

	private DynamicObjectType itemType;

	public DynamicCollectionProperty() {
		setPropertyType(DynamicObjectCollection.class);
	}

	public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
		super(name, DynamicObjectCollection.class);
		this.itemType = itemType;
	}

	@Override
	public DynamicObjectType getItemType() {
		return itemType;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	public void setItemType(DynamicObjectType itemType) {
		this.itemType = itemType;
	}

	@Override
	public Object createInitialValue(DynamicObject owner) {
		return new DynamicObjectCollection(itemType, owner);
	}

	/** The given rows replace the rows of the owner's collection. */
	@Override
	public Object convertValue(DynamicObject owner, Object oldValue, Object value) {
		DynamicObjectCollection col = (DynamicObjectCollection) createInitialValue(owner);
		if (value instanceof Collection) {
			for (Object o : (Collection<?>) value) {
				col.add((DynamicObject) o);
			}
		}
		return col;
	}
}
