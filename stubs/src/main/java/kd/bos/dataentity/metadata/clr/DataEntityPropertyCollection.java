/* Stand-in for the host platform: the ordered properties of a type, found by name case-insensitively. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

	private static final long serialVersionUID = 1L;

	private final transient Map<String, IDataEntityProperty> byName = new HashMap<>();

	@Override
	public boolean add(IDataEntityProperty property) {
		byName.put(key(property.getName()), property);
		return super.add(property);
	}

	/** The property of that name (any case), or null. */
	public IDataEntityProperty get(String name) {
		return name == null ? null : byName.get(key(name));
	}

	public boolean containsKey(String name) {
		return get(name) != null;
	}

	private static String key(String name) {
		return name.toLowerCase(Locale.ENGLISH);
	}
}
