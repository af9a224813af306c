/* Stand-in for the host platform: a list property of a plain Java data entity. */
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class CollectionProperty implements ICollectionProperty {

	private final IDataEntityType parent;
	private final String name;
	private final Method getter;
	private final Method setter;
	private final Class<?> itemClass;
	private final int ordinal;

	CollectionProperty(IDataEntityType parent, String name, Method getter, Method setter, Class<?> itemClass, int ordinal) {
		this.parent = parent;
		this.name = name;
		this.getter = getter;
		this.setter = setter;
		this.itemClass = itemClass;
		this.ordinal = ordinal;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return null;
	}

	@Override
	public LocaleString getDisplayName() {
		return new LocaleString(name);
	}

	@Override
	public Class<?> getPropertyType() {
		return getter.getReturnType();
	}

	/** The item type when the items are plain Java entities of one declared class, else null. */
	@Override
	public IDataEntityType getItemType() {
		if (itemClass == null || itemClass == Object.class || itemClass.getName().startsWith("kd.bos.dataentity.")) {
			return null;
		}
		return kd.bos.dataentity.utils.OrmUtils.getDataEntityType(itemClass);
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public boolean isDbIgnore() {
		return false;
	}

	@Override
	public String getTableGroup() {
		return null;
	}

	/** The entity's list; a missing list is created through the setter when there is one. */
	@Override
	@SuppressWarnings("unchecked")
	public Object getValue(Object dataEntity) {
		Object list = SimpleProperty.invoke(getter, dataEntity);
		if (list == null && setter != null) {
			list = new ArrayList<>();
			SimpleProperty.invoke(setter, dataEntity, list);
		}
		return list;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setValue(Object dataEntity, Object value) {
		if (setter != null) {
			SimpleProperty.invoke(setter, dataEntity, value);
		} else {
			List<Object> list = (List<Object>) SimpleProperty.invoke(getter, dataEntity);
			list.clear();
			list.addAll((List<Object>) value);
		}
	}

	@Override
	public Object getValueFast(Object dataEntity) {
		return getValue(dataEntity);
	}

	@Override
	public void setValueFast(Object dataEntity, Object value) {
		setValue(dataEntity, value);
	}
}
