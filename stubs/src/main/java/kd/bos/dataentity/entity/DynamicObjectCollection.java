/* Stand-in for the host platform: a list of DynamicObjects of one item type, owned by a parent object. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private transient DynamicObjectType dynamicObjectType;
	private transient Object parent;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent) {
		this.dynamicObjectType = type;
		this.parent = parent;
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent, List<DynamicObject> list) {
		this(type, parent);
		addAll(list);
	}

	public DynamicObjectType getDynamicObjectType() {
		return dynamicObjectType;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	/** Creates a row of the item type and appends it. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(dynamicObjectType);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject item) {
		adopt(item);
		return super.add(item);
	}

	@Override
	public void add(int index, DynamicObject item) {
		adopt(item);
		super.add(index, item);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> items) {
		for (DynamicObject item : items) {
			adopt(item);
		}
		return super.addAll(items);
	}

	private void adopt(DynamicObject item) {
		if (item != null && parent instanceof DynamicObject) {
			item.setParent(parent);
		}
	}
}
