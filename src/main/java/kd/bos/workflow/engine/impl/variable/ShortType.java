/*
 * Variable type that widens a Short into the long slot and also writes its decimal text, then
 * narrows the long back to a Short on read.
 */
package kd.bos.workflow.engine.impl.variable;

/**
 * 短整型，存放在长整型值中
 */
public class ShortType implements VariableType {

	@Override
	public String getTypeName() {
		return "short";
	}

	@Override
	public boolean isCachable() {
		return true;
	}

	@Override
	public boolean isAbleToStore(Object value) {
		return value == null ? true : Short.class.isAssignableFrom(value.getClass()) || short.class.isAssignableFrom(value.getClass());
	}

	@Override
	public Object getValue(ValueFields valueFields) {
		if (valueFields.getLongValue() != null) {
			// shortValue keeps only the low 16 bits, so a long outside the short range changes
			// value, e.g. 65537L reads back as 1.
			return Short.valueOf(valueFields.getLongValue().shortValue());
		}
		return null;
	}

	@Override
	public void setValue(Object value, ValueFields valueFields) {
		if (value != null) {
			// Widening is exact, so every Short written here reads back unchanged.
			valueFields.setLongValue(((Short) value).longValue());
			valueFields.setTextValue(value.toString());
		} else {
			valueFields.setLongValue(null);
			valueFields.setTextValue(null);
		}
	}
}
