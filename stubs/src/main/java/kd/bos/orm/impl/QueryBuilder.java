/*
 * Stand-in for the host platform: turns an ORM query (entity, selected property paths, QFilters,
 * order) into one parameterised SQL statement on the entity's tables. A path is resolved step by
 * step: an entry property joins the entry table, a reference property joins the referenced
 * entity's table, a multilingual property joins the _l table in the current locale.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.impl.DBException;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;

public class QueryBuilder {

	private final EntityInfo root;
	private final StringBuilder joins = new StringBuilder();
	private final List<Object> joinParams = new ArrayList<>();
	private final List<Object> whereParams = new ArrayList<>();
	private final Map<String, String> joined = new HashMap<>();
	private int aliasCount;

	/** The resolved SQL of a property path and the property type (String for unknown columns). */
	static final class Column {
		final String sql;
		final Class<?> type;

		Column(String sql, Class<?> type) {
			this.sql = sql;
			this.type = type;
		}
	}

	public QueryBuilder(EntityInfo root) {
		this.root = root;
	}

	public static QueryBuilder of(String entityNumber) {
		EntityInfo info = MetadataBuilder.info(entityNumber);
		if (info == null) {
			throw new DBException("entity " + entityNumber + " has no table in the database", null);
		}
		return new QueryBuilder(info);
	}

	public EntityInfo getRoot() {
		return root;
	}

	/**
	 * The select statement; {@code fields} is a comma list of "path" or "path [as] alias" items,
	 * each labelled by its alias or its text as written.
	 */
	public String select(String fields, QFilter[] filters, String orderBy, int start, int limit, boolean distinct) {
		List<String[]> items = fieldItems(fields);
		StringBuilder cols = new StringBuilder();
		for (String[] item : items) {
			Column col = column(item[0]);
			// A Boolean property reads as a boolean whether its column is BOOLEAN or CHAR(1) '1'/'0'.
			String sql = col.type == Boolean.class ? "case when cast(" + col.sql + " as varchar) in ('1', 'TRUE', 'true') then true else false end"
					: col.sql;
			cols.append(cols.length() == 0 ? "" : ", ").append(sql).append(" as ").append(quote(item[1]));
		}
		return statement((distinct ? "distinct " : "") + cols, filters, orderBy, start, limit);
	}

	/** The statement over the given select list text. */
	public String statement(String selectList, QFilter[] filters, String orderBy, int start, int limit) {
		String where = where(filters);
		String order = orderBy(orderBy);
		StringBuilder sql = new StringBuilder("select ").append(selectList).append(" from ").append(root.table).append(" a")
				.append(joins);
		if (!where.isEmpty()) {
			sql.append(" where ").append(where);
		}
		if (!order.isEmpty()) {
			sql.append(" order by ").append(order);
		}
		if (limit >= 0) {
			sql.append(" offset ").append(Math.max(start, 0)).append(" rows fetch next ").append(limit).append(" rows only");
		} else if (start > 0) {
			sql.append(" offset ").append(start).append(" rows");
		}
		return sql.toString();
	}

	/** The parameters of the last statement, in the order of their places. */
	public Object[] params() {
		List<Object> all = new ArrayList<>(joinParams);
		all.addAll(whereParams);
		return all.toArray();
	}

	static List<String[]> fieldItems(String fields) {
		List<String[]> items = new ArrayList<>();
		if (fields == null || fields.trim().isEmpty()) {
			return items;
		}
		for (String spec : splitTop(fields)) {
			String s = spec.trim();
			if (s.isEmpty()) {
				continue;
			}
			String[] parts = s.split("(?i)\\s+as\\s+|\\s+");
			items.add(new String[] {parts[0], parts.length > 1 ? parts[parts.length - 1] : parts[0]});
		}
		return items;
	}

	/** Splits on commas outside brackets. */
	private static List<String> splitTop(String text) {
		List<String> parts = new ArrayList<>();
		int depth = 0;
		int from = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == ',' && depth == 0) {
				parts.add(text.substring(from, i));
				from = i + 1;
			}
		}
		parts.add(text.substring(from));
		return parts;
	}

	static String quote(String label) {
		return "\"" + label.replace("\"", "\"\"") + "\"";
	}

	private String orderBy(String orderBy) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String item : splitTop(orderBy)) {
			String[] parts = item.trim().split("\\s+");
			if (parts[0].isEmpty()) {
				continue;
			}
			sb.append(sb.length() == 0 ? "" : ", ").append(column(parts[0]).sql);
			if (parts.length > 1) {
				sb.append(' ').append("desc".equalsIgnoreCase(parts[1]) ? "desc" : "asc");
			}
		}
		return sb.toString();
	}

	/** The AND of the filters; empty when there are none. */
	public String where(QFilter[] filters) {
		StringBuilder sb = new StringBuilder();
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null) {
					sb.append(sb.length() == 0 ? "" : " and ").append('(').append(condition(f)).append(')');
				}
			}
		}
		return sb.toString();
	}

	private String condition(QFilter f) {
		String text = single(f);
		for (QFilter.QFilterNest nest : f.getNests(false)) {
			text = "(" + text + ") " + nest.getOp().toLowerCase(Locale.ENGLISH) + " (" + condition(nest.getFilter()) + ")";
		}
		return text;
	}

	private String single(QFilter f) {
		String property = f.getProperty() == null ? "" : f.getProperty().trim();
		String cp = f.getCP() == null ? "=" : f.getCP();
		Object value = f.getValue() instanceof QEmptyValue ? null : f.getValue();
		Column col;
		if (property.matches("-?\\d+")) {
			col = new Column(property, Long.class);
		} else {
			col = column(property);
		}
		switch (cp) {
			case "is null":
				return col.type == String.class ? "(" + col.sql + " is null or " + col.sql + " = '' or " + col.sql + " = ' ')"
						: col.sql + " is null";
			case "is not null":
				return col.type == String.class ? "(" + col.sql + " is not null and " + col.sql + " <> '' and " + col.sql + " <> ' ')"
						: col.sql + " is not null";
			case "in":
			case "not in":
				List<Object> values = QFilter.values(value);
				if (values.isEmpty()) {
					return "in".equals(cp) ? "1 = 0" : "1 = 1";
				}
				StringBuilder sb = new StringBuilder(col.sql).append(' ').append(cp).append(" (");
				for (int i = 0; i < values.size(); i++) {
					sb.append(i == 0 ? "?" : ",?");
					whereParams.add(param(values.get(i), col.type));
				}
				return sb.append(')').toString();
			case "like":
			case "not like":
			case "match":
			case "ftlike":
				String pattern = value == null ? "" : value.toString();
				if (f.getHint() == QFilterHint.CONTAINS || "match".equals(cp) || "ftlike".equals(cp)) {
					pattern = "%" + pattern + "%";
				}
				whereParams.add(pattern);
				String target = col.type == String.class ? col.sql : "cast(" + col.sql + " as varchar)";
				return target + ("not like".equals(cp) ? " not like ?" : " like ?");
			default:
				String op = "!=".equals(cp) ? "<>" : cp;
				if (value == null) {
					return "=".equals(op) ? col.sql + " is null" : "<>".equals(op) ? col.sql + " is not null" : "1 = 0";
				}
				if (!op.matches("=|<>|<|<=|>|>=")) {
					throw new DBException("unknown compare operator " + cp + " in QFilter " + f, null);
				}
				whereParams.add(param(value, col.type));
				return col.sql + " " + op + " ?";
		}
	}

	/**
	 * A filter value as a JDBC parameter of the property's type: a data entity counts by its key,
	 * a number compared with a text column is its text, a numeric text compared with a Long column its number.
	 */
	static Object param(Object value, Class<?> type) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof kd.bos.dataentity.entity.ILocaleString) {
			return ((kd.bos.dataentity.entity.ILocaleString) value).getLocaleValue();
		}
		if (type == String.class && value instanceof Number) {
			return value.toString();
		}
		if (type == Long.class && value instanceof String && ((String) value).trim().matches("-?\\d+")) {
			return Long.valueOf(((String) value).trim());
		}
		return value;
	}

	/** Resolves a property path ("name", "entry.user", "creator.name", "creator.id") to its SQL; a text literal ('') stays as it is. */
	Column column(String path) {
		if (path.trim().matches("'[^']*'")) {
			return new Column(path.trim(), String.class);
		}
		String[] steps = path.trim().split("\\.");
		EntityInfo info = root;
		String alias = "a";
		String walked = "";
		for (int i = 0; i < steps.length; i++) {
			String name = steps[i];
			boolean last = i == steps.length - 1;
			walked = walked.isEmpty() ? name.toLowerCase(Locale.ENGLISH) : walked + "." + name.toLowerCase(Locale.ENGLISH);
			IDataEntityProperty p = info.type.getProperties().get(name);
			if (p instanceof DynamicCollectionProperty && info.entries.containsKey(p)) {
				EntityInfo entry = info.entries.get(p);
				String a = join(walked, entry.table, "fid", alias, info.keyColumn, false);
				info = entry;
				alias = a;
				if (last) {
					return new Column(alias + "." + info.keyColumn, Long.class);
				}
				continue;
			}
			if (p instanceof DynamicComplexProperty && info.refs.containsKey(p)) {
				String idColumn = alias + "." + p.getAlias();
				if (last) {
					return new Column(idColumn, info.refIds.get(p).getPropertyType());
				}
				EntityInfo target = MetadataBuilder.info(info.refs.get(p));
				if (target == null || "id".equalsIgnoreCase(steps[i + 1]) && i + 1 == steps.length - 1) {
					return new Column(idColumn, info.refIds.get(p).getPropertyType());
				}
				alias = join(walked, target.table, "fid", alias, p.getAlias(), false);
				info = target;
				continue;
			}
			if (!last) {
				throw new DBException("property path " + path + " does not resolve on entity " + root.number, null);
			}
			if ("id".equalsIgnoreCase(name)) {
				return new Column(alias + "." + info.keyColumn, typeOf(info.type.getPrimaryKey()));
			}
			if (p instanceof DynamicSimpleProperty && info.locales.contains(p)) {
				String l = join(walked + "#l", info.localeTable, info.keyColumn, alias, info.keyColumn, true);
				return new Column(l + "." + p.getAlias(), String.class);
			}
			if (p instanceof DynamicSimpleProperty) {
				return new Column(alias + "." + p.getAlias(), typeOf(p));
			}
			return new Column(alias + ".f" + name.toLowerCase(Locale.ENGLISH), String.class);
		}
		throw new DBException("empty property path", null);
	}

	private static Class<?> typeOf(IDataEntityProperty p) {
		return p == null || p.getPropertyType() == null ? String.class : p.getPropertyType();
	}

	/** Left-joins a table once per path and returns its alias. */
	private String join(String path, String table, String column, String onAlias, String onColumn, boolean locale) {
		String alias = joined.get(path);
		if (alias == null) {
			alias = "j" + (++aliasCount);
			joined.put(path, alias);
			joins.append(" left join ").append(table).append(' ').append(alias).append(" on ").append(alias).append('.')
					.append(column).append(" = ").append(onAlias).append('.').append(onColumn);
			if (locale) {
				joins.append(" and ").append(alias).append(".flocaleid = ?");
				joinParams.add(Locales.current());
			}
		}
		return alias;
	}
}
