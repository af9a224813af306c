/* Stand-in for the host platform: turns a filter condition into a query filter on an entity. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Compare types are the operator ids ("==", "!=", "<", ">", "<=", ">=", "LK", "NL", "IN", "NI", "empty", "notempty");
 * rows are joined left to right by their logic (brackets are not read).
 */
public class FilterBuilder {

	private final MainEntityType entityType;
	private final FilterCondition condition;
	private QFilter qFilter;

	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		this.entityType = entityType;
		this.condition = condition;
	}

	/** Builds the filter; the flag (whether to skip rows the user cannot see) makes no difference here. */
	public void buildFilter(boolean ignorePermission) {
		qFilter = null;
		if (condition == null || condition.getFilterRow() == null) {
			return;
		}
		for (SimpleFilterRow row : condition.getFilterRow()) {
			QFilter f = toFilter(row);
			if (f == null) {
				continue;
			}
			if (qFilter == null) {
				qFilter = f;
			} else if ("1".equals(row.getLogic())) {
				qFilter = qFilter.or(f);
			} else {
				qFilter = qFilter.and(f);
			}
		}
	}

	private QFilter toFilter(SimpleFilterRow row) {
		String field = row.getFieldName();
		if (field == null || (entityType != null && entityType.getProperties().get(field.split("\\.")[0]) == null)) {
			return null;
		}
		List<Object> values = new ArrayList<>();
		if (row.getValue() != null) {
			for (FilterValue v : row.getValue()) {
				values.add(v.getValue());
			}
		}
		Object first = values.isEmpty() ? null : values.get(0);
		String cp = row.getCompareType() == null ? "==" : row.getCompareType();
		switch (cp) {
			case "==":
				return new QFilter(field, "=", first);
			case "!=":
				return new QFilter(field, "!=", first);
			case "<":
			case ">":
			case "<=":
			case ">=":
				return new QFilter(field, cp, first);
			case "LK":
				return QFilter.like(field, "%" + first + "%");
			case "NL":
				return QFilter.notLike(field, "%" + first + "%");
			case "IN":
				return new QFilter(field, "in", values);
			case "NI":
				return new QFilter(field, "not in", values);
			case "empty":
				return QFilter.isNull(field);
			case "notempty":
				return QFilter.isNotNull(field);
			default:
				return new QFilter(field, cp, first);
		}
	}

	/** The built filter; null when the condition has no usable row. */
	public QFilter getQFilter() {
		return qFilter;
	}

	public String getFilterString() {
		return qFilter == null ? "" : qFilter.toString();
	}
}
