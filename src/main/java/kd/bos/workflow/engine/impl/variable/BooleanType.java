/*
 * Variable type that stores a Boolean as 1 or 0 in the long slot of ValueFields and turns it back
 * into a Boolean when read; null stays a null long in both directions.
 */
package kd.bos.workflow.engine.impl.variable;

/**
 * 布尔值，以 1/0 存放在长整型值中
 */
public class BooleanType implements VariableType {

	@Override
	public String getTypeName() {
		return "boolean";
	}

	@Override
	public boolean isCachable() {
		return true;
	}

	@Override
	public boolean isAbleToStore(Object value) {
		return value == null ? true : Boolean.class.isAssignableFrom(value.getClass()) || boolean.class.isAssignableFrom(value.getClass());
	}

	@Override
	public Object getValue(ValueFields valueFields) {
		if (valueFields.getLongValue() != null) {
			// Any stored long other than 1 reads as false, e.g. 0 gives false and 2 also gives
			// false.
			return valueFields.getLongValue() == 1;
		}
		return null;
	}

	@Override
	public void setValue(Object value, ValueFields valueFields) {
		if (value == null) {
			valueFields.setLongValue(null);
		} else {
			// A non-null value must be a Boolean; anything else throws ClassCastException here.
			Boolean booleanValue = (Boolean) value;
			valueFields.setLongValue(booleanValue ? 1L : 0L);
		}
	}
}
