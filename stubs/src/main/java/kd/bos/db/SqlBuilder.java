/* Stand-in for the host platform: builds a SQL text together with its positional parameters. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String text, Object... values) {
		sql.append(text);
		if (values != null) {
			params.addAll(Arrays.asList(values));
		}
		return this;
	}

	/** Appends {@code text in (?,?,...)} with one parameter per value. */
	public SqlBuilder appendIn(String text, Object[] values) {
		sql.append(text).append(" in (");
		for (int i = 0; i < values.length; i++) {
			sql.append(i == 0 ? "?" : ",?");
			params.add(values[i]);
		}
		sql.append(") ");
		return this;
	}

	public String getSQL() {
		return sql.toString();
	}

	public Object[] getParams() {
		return params.toArray();
	}

	@Override
	public String toString() {
		return sql.toString();
	}
}
