/*
 * Variable type for Double values: the number goes into the double slot and its toString form into
 * the text slot, while reads use only the double slot.
 */
package kd.bos.workflow.engine.impl.variable;

/**
 * 双精度
 */
public class DoubleType implements VariableType {

	@Override
	public String getTypeName() {
		return "double";
	}

	@Override
	public boolean isCachable() {
		return true;
	}

	@Override
	public boolean isAbleToStore(Object value) {
		return value == null ? true : Double.class.isAssignableFrom(value.getClass()) || double.class.isAssignableFrom(value.getClass());
	}

	@Override
	public Object getValue(ValueFields valueFields) {
		return valueFields.getDoubleValue();
	}

	@Override
	public void setValue(Object value, ValueFields valueFields) {
		// Casting null is allowed, so a null value clears the double slot; any other non-Double
		// throws ClassCastException.
		valueFields.setDoubleValue((Double) value);
		if (value != null) {
			// Text copy only, e.g. 1.5 stores the double 1.5 and the text "1.5".
			valueFields.setTextValue(value.toString());
		} else {
			valueFields.setTextValue(null);
		}
	}
}
