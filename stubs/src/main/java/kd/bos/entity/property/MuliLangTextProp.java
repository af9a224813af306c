/* Stand-in for the host platform: a multilingual text field; the value is an OrmLocaleValue (locale -> text). */
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {

	public MuliLangTextProp() {
		setPropertyType(ILocaleString.class);
	}

	@Override
	public boolean isLocalizable() {
		return true;
	}

	@Override
	public Object createInitialValue(DynamicObject owner) {
		return new OrmLocaleValue();
	}

	/** A text sets the current locale's text; a locale map replaces all texts. */
	@Override
	@SuppressWarnings("unchecked")
	public Object convertValue(DynamicObject owner, Object oldValue, Object value) {
		OrmLocaleValue v = new OrmLocaleValue();
		if (value instanceof Map) {
			for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
				v.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
			}
			return v;
		}
		if (oldValue instanceof Map) {
			v.putAll((Map<String, String>) oldValue);
		}
		v.setLocaleValue(value == null ? null : value.toString());
		return v;
	}
}
