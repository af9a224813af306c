/* Stand-in for the host platform: a DataSet row held as an array of values. */
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemRow implements Row {

	private final RowMeta meta;
	private final Object[] values;

	public MemRow(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	Object[] values() {
		return values;
	}

	@Override
	public Object get(int index) {
		return values[index];
	}

	@Override
	public Object get(String field) {
		int index = meta.getFieldIndex(field);
		if (index < 0) {
			throw new IllegalArgumentException("no field " + field + " in the DataSet");
		}
		return values[index];
	}

	@Override
	public String getString(String field) {
		Object v = get(field);
		return v == null ? null : v.toString();
	}

	@Override
	public Long getLong(String field) {
		return toLong(get(field));
	}

	@Override
	public Long getLong(int index) {
		return toLong(get(index));
	}

	@Override
	public Integer getInteger(String field) {
		return toInteger(get(field));
	}

	@Override
	public Integer getInteger(int index) {
		return toInteger(get(index));
	}

	@Override
	public Date getDate(String field) {
		Object v = get(field);
		return v instanceof Date || v == null ? (Date) v : java.sql.Timestamp.valueOf(v.toString());
	}

	@Override
	public Boolean getBoolean(String field) {
		Object v = get(field);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
	}

	private static Long toLong(Object v) {
		if (v == null || v instanceof Long) {
			return (Long) v;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		String s = v.toString().trim();
		return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
	}

	private static Integer toInteger(Object v) {
		Long l = toLong(v);
		return l == null ? null : l.intValue();
	}
}
