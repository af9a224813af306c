/*
 * Stand-in for the host platform: a filter on entity properties (property, compare operator, value)
 * with and/or nests; the ORM stand-in turns it into parameterised SQL (kd.bos.orm.impl.QueryBuilder).
 * A chain reads left to right: a.and(b).or(c) is ((a AND b) OR c). and/or change this filter and
 * return it.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String AND = "AND";
	private static final String OR = "OR";

	private String property;
	private String cp;
	private Object value;
	private final QFilterHint hint;
	private final List<QFilterNest> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this(property, cp, value, null);
	}

	public QFilter(String property, String cp, Object value, QFilterHint hint) {
		this.property = property;
		this.cp = cp == null ? null : cp.trim().toLowerCase();
		this.value = value;
		this.hint = hint;
	}

	/** One nest: the operator (AND / OR) joining a filter onto what stands before it. */
	public static class QFilterNest implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String op;
		private final QFilter filter;

		QFilterNest(String op, QFilter filter) {
			this.op = op;
			this.filter = filter;
		}

		public String getOp() {
			return op;
		}

		public boolean isAnd() {
			return AND.equals(op);
		}

		public QFilter getFilter() {
			return filter;
		}

		@Override
		public String toString() {
			return op + " " + filter;
		}
	}

	public static QFilter isNull(String property) {
		return new QFilter(property, "is null", QEmptyValue.value);
	}

	public static QFilter isNotNull(String property) {
		return new QFilter(property, "is not null", QEmptyValue.value);
	}

	/** Property contains the value. */
	public static QFilter like(String property, String value) {
		return new QFilter(property, "like", value, QFilterHint.CONTAINS);
	}

	/** Property does not contain the value. */
	public static QFilter notLike(String property, String value) {
		return new QFilter(property, "not like", value, QFilterHint.CONTAINS);
	}

	public QFilter and(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest(AND, filter));
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest(OR, filter));
		}
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public void __setProperty(String property) {
		this.property = property;
	}

	public void __setCP(String cp) {
		this.cp = cp;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public void __setValue(Object value) {
		this.value = value;
	}

	public QFilterHint getHint() {
		return hint;
	}

	/** The nests of this filter; with {@code recursive} also the nests of the nested filters. */
	public List<QFilterNest> getNests(boolean recursive) {
		List<QFilterNest> all = new ArrayList<>();
		for (QFilterNest nest : nests) {
			all.add(nest);
			if (recursive) {
				all.addAll(nest.getFilter().getNests(true));
			}
		}
		return all;
	}

	/**
	 * Splits the filter into its AND parts: this condition with its OR nests, then every filter
	 * joined by AND.
	 */
	public QFilter[] recombine() {
		List<QFilter> parts = new ArrayList<>();
		QFilter head = new QFilter(property, cp, value, hint);
		parts.add(head);
		for (QFilterNest nest : nests) {
			if (AND.equals(nest.getOp())) {
				parts.add(nest.getFilter());
			} else {
				head.nests.add(nest);
			}
		}
		return parts.toArray(new QFilter[0]);
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	/** The value as a list, for "in" / "not in". */
	public static List<Object> values(Object value) {
		List<Object> list = new ArrayList<>();
		if (value instanceof Collection) {
			list.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
		} else if (value != null) {
			list.add(value);
		}
		return list;
	}

	/** The filter as an expression with literal values, e.g. {@code (name like '%a%') OR (id = 1)}. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(property).append(' ').append(cp);
		if (!"is null".equals(cp) && !"is not null".equals(cp)) {
			sb.append(' ');
			if ("in".equals(cp) || "not in".equals(cp)) {
				sb.append('(');
				List<Object> list = values(value);
				for (int i = 0; i < list.size(); i++) {
					sb.append(i == 0 ? "" : ",").append(literal(list.get(i)));
				}
				sb.append(')');
			} else if (hint == QFilterHint.CONTAINS) {
				sb.append(literal("%" + value + "%"));
			} else {
				sb.append(literal(value));
			}
		}
		String text = sb.toString();
		for (QFilterNest nest : nests) {
			text = "(" + text + ") " + nest.getOp() + " (" + nest.getFilter() + ")";
		}
		return text;
	}

	private static String literal(Object v) {
		if (v == null) {
			return "null";
		}
		if (v instanceof Number) {
			return v.toString();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? "'1'" : "'0'";
		}
		if (v instanceof Date) {
			return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
		}
		return "'" + v.toString().replace("'", "''") + "'";
	}
}
