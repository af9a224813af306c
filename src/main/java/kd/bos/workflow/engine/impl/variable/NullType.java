/*
 * Variable type that accepts only null; it writes nothing to ValueFields and always reads null, so
 * the type name alone records the value.
 */
package kd.bos.workflow.engine.impl.variable;

/**
 * 空值
 */
public class NullType implements VariableType {

	@Override
	public String getTypeName() {
		return "null";
	}

	@Override
	public boolean isCachable() {
		return true;
	}

	@Override
	public boolean isAbleToStore(Object value) {
		return value == null;
	}

	@Override
	public Object getValue(ValueFields valueFields) {
		return null;
	}

	@Override
	public void setValue(Object value, ValueFields valueFields) {
		// nothing to store
	}
}
