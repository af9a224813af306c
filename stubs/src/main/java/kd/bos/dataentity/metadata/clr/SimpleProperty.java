/* Stand-in for the host platform: a simple property of a plain Java data entity (its getter and setter). */
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class SimpleProperty implements ISimpleProperty {

	private final IDataEntityType parent;
	private final String name;
	private final Method getter;
	private final Method setter;
	private final int ordinal;
	private final Object defaultValue;

	SimpleProperty(IDataEntityType parent, String name, Method getter, Method setter, int ordinal) {
		this.parent = parent;
		this.name = name;
		this.getter = getter;
		this.setter = setter;
		this.ordinal = ordinal;
		DefaultValueAttribute dv = getter.getAnnotation(DefaultValueAttribute.class);
		this.defaultValue = dv == null ? null : PropertyValues.parse(dv.value(), getter.getReturnType());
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

	@Override
	public Object getValue(Object dataEntity) {
		return invoke(getter, dataEntity);
	}

	/** Without a setter the value is dropped. */
	@Override
	public void setValue(Object dataEntity, Object value) {
		if (setter != null) {
			invoke(setter, dataEntity, PropertyValues.convert(value, setter.getParameterTypes()[0]));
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

	static Object invoke(Method m, Object target, Object... args) {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t.getMessage(), t);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public boolean isPrimaryKey() {
		return false;
	}

	@Override
	public boolean isLocalizable() {
		return false;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public int getDbType() {
		return java.sql.Types.OTHER;
	}
}
