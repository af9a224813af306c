/* Stand-in for the host platform: the stored property values of one DynamicObject, by lower-case property name. */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataStorage {

	final Map<String, Object> values = new LinkedHashMap<>();

	static String key(String name) {
		return name.toLowerCase(Locale.ENGLISH);
	}

	/** The value stored for the property, null when none was ever stored (no default applied). */
	public Object getLocalValue(IDataEntityProperty property) {
		return values.get(key(property.getName()));
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
