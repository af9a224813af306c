/*
 * Variable type that widens an Integer into the long slot and also writes its decimal text, then
 * narrows the long back to an Integer on read.
 */
package kd.bos.workflow.engine.impl.variable;

/**
 * 整型，存放在长整型值中
 */
public class IntegerType implements VariableType {

	@Override
	public String getTypeName() {
		return "integer";
	}

	@Override
	public boolean isCachable() {
		return true;
	}

	@Override
	public boolean isAbleToStore(Object value) {
		return value == null ? true : Integer.class.isAssignableFrom(value.getClass()) || int.class.isAssignableFrom(value.getClass());
	}

	@Override
	public Object getValue(ValueFields valueFields) {
		if (valueFields.getLongValue() != null) {
			// intValue keeps only the low 32 bits, so a long outside the int range changes value,
			// e.g. 4294967297L reads back as 1.
			return Integer.valueOf(valueFields.getLongValue().intValue());
		}
		return null;
	}

	@Override
	public void setValue(Object value, ValueFields valueFields) {
		if (value != null) {
			// Widening is exact, so every Integer written here reads back unchanged.
			valueFields.setLongValue(((Integer) value).longValue());
			valueFields.setTextValue(value.toString());
		} else {
			// Both slots are cleared so no number or text from an earlier value is left behind.
			valueFields.setLongValue(null);
			valueFields.setTextValue(null);
		}
	}
}
