/*
 * Variable type that keeps a Date as its millisecond timestamp in the long slot and builds a Date
 * from it again on each read; null maps to a null long in both directions.
 */
package kd.bos.workflow.engine.impl.variable;

import java.util.Date;

/**
 * 日期，以毫秒数存放在长整型值中
 */
public class DateType implements VariableType {

	@Override
	public String getTypeName() {
		return "date";
	}

	@Override
	public boolean isCachable() {
		return true;
	}

	@Override
	public boolean isAbleToStore(Object value) {
		return value == null ? true : Date.class.isAssignableFrom(value.getClass());
	}

	@Override
	public Object getValue(ValueFields valueFields) {
		Long longValue = valueFields.getLongValue();
		if (longValue != null) {
			// A new Date is made on every read, so changing the returned object leaves the stored
			// long as it was.
			return new Date(longValue);
		}
		return null;
	}

	@Override
	public void setValue(Object value, ValueFields valueFields) {
		if (value != null) {
			// getTime() gives milliseconds since the epoch, e.g. new Date(0) stores 0L.
			valueFields.setLongValue(((Date) value).getTime());
		} else {
			valueFields.setLongValue(null);
		}
	}
}
