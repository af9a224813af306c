/* Stand-in for the host platform: a plain-valued property (number, text, date, boolean ...). */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.PropertyValues;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

	private Object defaultValue;
	private boolean primaryKey;
	private Integer dbType;

	public DynamicSimpleProperty() {
	}

	public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
		super(name, propertyType);
		this.defaultValue = defaultValue;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	/** The set column type, else the one that goes with the property type. */
	@Override
	public int getDbType() {
		if (dbType != null) {
			return dbType;
		}
		Class<?> t = getPropertyType();
		if (t == Long.class || t == long.class) {
			return Types.BIGINT;
		} else if (t == Integer.class || t == int.class) {
			return Types.INTEGER;
		} else if (t == BigDecimal.class) {
			return Types.DECIMAL;
		} else if (t != null && Date.class.isAssignableFrom(t)) {
			return Types.TIMESTAMP;
		} else if (t == Boolean.class || t == boolean.class) {
			return Types.CHAR;
		}
		return Types.VARCHAR;
	}

	public void setDbType(int dbType) {
		this.dbType = dbType;
	}

	@Override
	public boolean isLocalizable() {
		return false;
	}

	@Override
	public Object createInitialValue(DynamicObject owner) {
		return defaultValue;
	}

	/** A number is kept as the property's number type (an Integer set on a Long property is kept as Long). */
	@Override
	public Object convertValue(DynamicObject owner, Object oldValue, Object value) {
		Class<?> t = getPropertyType();
		if (value instanceof Number && t != null && Number.class.isAssignableFrom(t) && !t.isInstance(value)) {
			return PropertyValues.convert(value, t);
		}
		return value;
	}
}
