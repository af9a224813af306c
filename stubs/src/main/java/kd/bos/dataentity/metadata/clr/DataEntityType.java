/* Stand-in for the host platform: the type of a plain Java data entity, read from its annotated getters. */
package kd.bos.dataentity.metadata.clr;

import java.beans.Introspector;
import java.lang.reflect.Method;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DataEntityType implements IDataEntityType {

	private final Class<?> type;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	/** Getters marked SimplePropertyAttribute or CollectionPropertyAttribute become the properties. */
	public DataEntityType(Class<?> type) {
		this.type = type;
		for (Method m : type.getMethods()) {
			if (m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class) {
				continue;
			}
			SimplePropertyAttribute simple = m.getAnnotation(SimplePropertyAttribute.class);
			CollectionPropertyAttribute collection = m.getAnnotation(CollectionPropertyAttribute.class);
			if (simple == null && collection == null) {
				continue;
			}
			String beanName = beanName(m.getName());
			String setterName = "set" + Character.toUpperCase(beanName.charAt(0)) + beanName.substring(1);
			Method setter = findSetter(type, setterName, m.getReturnType());
			if (simple != null) {
				String name = simple.name().isEmpty() ? beanName : simple.name();
				if (!properties.containsKey(name)) {
					properties.add(new SimpleProperty(this, name, m, setter, properties.size()));
				}
			} else {
				String name = collection.name().isEmpty() ? beanName : collection.name();
				if (!properties.containsKey(name)) {
					properties.add(new CollectionProperty(this, name, m, setter, collection.collectionItemPropertyType(),
							properties.size()));
				}
			}
		}
	}

	private static String beanName(String getter) {
		if (getter.startsWith("get") && getter.length() > 3) {
			return Introspector.decapitalize(getter.substring(3));
		} else if (getter.startsWith("is") && getter.length() > 2) {
			return Introspector.decapitalize(getter.substring(2));
		}
		return getter;
	}

	private static Method findSetter(Class<?> type, String name, Class<?> valueType) {
		for (Method m : type.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == 1
					&& m.getParameterTypes()[0].isAssignableFrom(valueType)) {
				return m;
			}
		}
		for (Method m : type.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == 1) {
				return m;
			}
		}
		return null;
	}

	@Override
	public String getName() {
		return type.getSimpleName();
	}

	@Override
	public String getAlias() {
		return null;
	}

	@Override
	public LocaleString getDisplayName() {
		return new LocaleString(getName());
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	@Override
	public ISimpleProperty getPrimaryKey() {
		return null;
	}

	@Override
	public IDataEntityType getParent() {
		return null;
	}

	@Override
	public Object createInstance() {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create an instance of " + type.getName(), e);
		}
	}
}
