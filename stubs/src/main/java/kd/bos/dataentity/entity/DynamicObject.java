/* Stand-in for the host platform: a data entity: a bag of property values typed by a DynamicObjectType. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {

	private DynamicObjectType dynamicObjectType;
	private Object parent;
	private final DataStorage dataStorage = new DataStorage();
	private final Map<String, Object> values = dataStorage.values;
	private final DataEntityState dataEntityState = new DataEntityState();

	public DynamicObject() {
		this(new DynamicObjectType());
	}

	public DynamicObject(DynamicObjectType type) {
		this.dynamicObjectType = type;
	}

	/** The second argument (plain/query object) makes no difference here. */
	public DynamicObject(DynamicObjectType type, boolean plain) {
		this(type);
	}

	public DynamicObjectType getDataEntityType() {
		return dynamicObjectType;
	}

	public DynamicObjectType getDynamicObjectType() {
		return dynamicObjectType;
	}

	public DataEntityState getDataEntityState() {
		return dataEntityState;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	public boolean containsProperty(String name) {
		return property(name) != null;
	}

	public Object getPkValue() {
		ISimpleProperty pk = dynamicObjectType == null ? null : dynamicObjectType.getPrimaryKey();
		return pk == null ? null : get(pk);
	}

	private DynamicProperty property(String name) {
		return dynamicObjectType == null ? null : (DynamicProperty) dynamicObjectType.getProperties().get(name);
	}

	private static String key(String name) {
		return DataStorage.key(name);
	}

	public DataStorage getDataStorage() {
		return dataStorage;
	}

	// ---- get / set ----

	public Object get(String name) {
		DynamicProperty p = property(name);
		if (p != null) {
			return get(p);
		}
		String k = key(name);
		if (values.containsKey(k)) {
			return values.get(k);
		}
		throw new ORMDesignException(String.format("Property %s does not exist in entity %s.", name,
				dynamicObjectType == null ? null : dynamicObjectType.getName()));
	}

	public Object get(int index) {
		return get(dynamicObjectType.getProperties().get(index));
	}

	public Object get(IDataEntityProperty property) {
		String k = key(property.getName());
		if (!values.containsKey(k)) {
			Object init = ((DynamicProperty) property).createInitialValue(this);
			values.put(k, init);
			return init;
		}
		return values.get(k);
	}

	/** Setting a name the type lacks keeps the value on this object only. */
	public void set(String name, Object value) {
		DynamicProperty p = property(name);
		if (p != null) {
			set(p, value);
		} else {
			values.put(key(name), value);
		}
	}

	public void set(int index, Object value) {
		set(dynamicObjectType.getProperties().get(index), value);
	}

	public void set(IDataEntityProperty property, Object value) {
		String k = key(property.getName());
		values.put(k, ((DynamicProperty) property).convertValue(this, values.get(k), value));
	}

	// ---- typed getters ----

	public String getString(String name) {
		return toStr(get(name));
	}

	public String getString(IDataEntityProperty property) {
		return toStr(get(property));
	}

	private static String toStr(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof ILocaleString) {
			return ((ILocaleString) v).getLocaleValue();
		}
		return v.toString();
	}

	public long getLong(String name) {
		return toNumber(get(name)).longValue();
	}

	public long getLong(IDataEntityProperty property) {
		return toNumber(get(property)).longValue();
	}

	public int getInt(String name) {
		return toNumber(get(name)).intValue();
	}

	public int getInt(IDataEntityProperty property) {
		return toNumber(get(property)).intValue();
	}

	private static Number toNumber(Object v) {
		if (v == null) {
			return 0;
		}
		if (v instanceof Number) {
			return (Number) v;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? 1 : 0;
		}
		if (v instanceof DynamicObject) {
			return toNumber(((DynamicObject) v).getPkValue());
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return 0;
		}
		return new BigDecimal(s);
	}

	public boolean getBoolean(String name) {
		return toBool(get(name));
	}

	public boolean getBoolean(IDataEntityProperty property) {
		return toBool(get(property));
	}

	private static boolean toBool(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		String s = v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	public BigDecimal getBigDecimal(String name) {
		return toDecimal(get(name));
	}

	public BigDecimal getBigDecimal(IDataEntityProperty property) {
		return toDecimal(get(property));
	}

	private static BigDecimal toDecimal(Object v) {
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	public Date getDate(String name) {
		return toDate(get(name));
	}

	public Date getDate(IDataEntityProperty property) {
		return toDate(get(property));
	}

	private static Date toDate(Object v) {
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		return (Date) v;
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObject getDynamicObject(IDataEntityProperty property) {
		return (DynamicObject) get(property);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
		return (DynamicObjectCollection) get(property);
	}

	/** A multilingual property's value; a plain text value is handed back as the current locale's text. */
	public ILocaleString getLocaleString(String name) {
		return toLocaleString(get(name));
	}

	public ILocaleString getLocaleString(IDataEntityProperty property) {
		return toLocaleString(get(property));
	}

	private static ILocaleString toLocaleString(Object v) {
		if (v == null || v instanceof ILocaleString) {
			return (ILocaleString) v;
		}
		return new LocaleString(v.toString());
	}

	@Override
	public String toString() {
		return (dynamicObjectType == null ? "" : dynamicObjectType.getName()) + dataStorage;
	}
}
