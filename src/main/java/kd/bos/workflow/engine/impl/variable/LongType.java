/*
 * Variable type for Long values, stored as they are in the long slot with a text copy; getValue
 * returns the long slot directly, null included.
 */
package kd.bos.workflow.engine.impl.variable;

/**
 * 长整型
 */
public class LongType implements VariableType {

	@Override
	public String getTypeName() {
		return "long";
	}

	@Override
	public boolean isCachable() {
		return true;
	}

	@Override
	public boolean isAbleToStore(Object value) {
		return value == null ? true : Long.class.isAssignableFrom(value.getClass()) || long.class.isAssignableFrom(value.getClass());
	}

	@Override
	public Object getValue(ValueFields valueFields) {
		return valueFields.getLongValue();
	}

	@Override
	public void setValue(Object value, ValueFields valueFields) {
		// A null value clears the long slot through the cast; a non-Long throws
		// ClassCastException.
		valueFields.setLongValue((Long) value);
		if (value != null) {
			// E.g. 42L stores the long 42 and the text "42".
			valueFields.setTextValue(value.toString());
		} else {
			valueFields.setTextValue(null);
		}
	}
}
