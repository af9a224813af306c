/*
 * Variable type that stores a String as it is in the text slot and reads it back from there.
 */
package kd.bos.workflow.engine.impl.variable;

/**
 * 字符串，存放在文本值中
 */
public class StringType implements VariableType {

	@Override
	public String getTypeName() {
		return "string";
	}

	@Override
	public boolean isCachable() {
		return true;
	}

	@Override
	public boolean isAbleToStore(Object value) {
		// Rejects null, which leaves null to a type that accepts it.
		return value == null ? false : String.class.isAssignableFrom(value.getClass());
	}

	@Override
	public Object getValue(ValueFields valueFields) {
		return valueFields.getTextValue();
	}

	@Override
	public void setValue(Object value, ValueFields valueFields) {
		valueFields.setTextValue((String) value);
	}
}
