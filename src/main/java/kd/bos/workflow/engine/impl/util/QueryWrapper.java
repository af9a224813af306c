/*
 * Collects QFilter conditions through chained calls: each comparison method appends one filter in
 * call order and returns the same wrapper. The filters can be read back as an array copy or as the
 * live list.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.LinkedList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QueryWrapper {

	/**
	 * A LinkedList keeps the filters in the order they were added, and repeated calls on the same
	 * field add separate filters.
	 */
	List<QFilter> qFilters = new LinkedList<>();

	/**
	 * 相等
	 */
	public QueryWrapper eq(String field, Object value) {
		QFilter qFilter = new QFilter(field, "=", value);
		qFilters.add(qFilter);
		return this;
	}


	/**
	 * 小于
	 */
	public QueryWrapper lt(String field, Object value) {
		QFilter qFilter = new QFilter(field, "<", value);
		qFilters.add(qFilter);
		return this;
	}

	/**
	 * 小于等于
	 */
	public QueryWrapper le(String field, Object value) {
		QFilter qFilter = new QFilter(field, "<=", value);
		qFilters.add(qFilter);
		return this;
	}

	/**
	 * 大于
	 */
	public QueryWrapper gt(String field, Object value) {
		QFilter qFilter = new QFilter(field, ">", value);
		qFilters.add(qFilter);
		return this;
	}

	/**
	 * 大于等于
	 */
	public QueryWrapper ge(String field, Object value) {
		QFilter qFilter = new QFilter(field, ">=", value);
		qFilters.add(qFilter);
		return this;
	}

	/**
	 * 不等于
	 */
	public QueryWrapper ne(String field, Object value) {
		QFilter qFilter = new QFilter(field, "!=", value);
		qFilters.add(qFilter);
		return this;
	}

	/**
	 * LIKE
	 */
	public QueryWrapper like(String field, String value) {
		QFilter qFilter = QFilter.like(field, value);
		qFilters.add(qFilter);
		return this;
	}


	/**
	 * NOT LIKE
	 */
	public QueryWrapper notLike(String field, String value) {
		QFilter qFilter = QFilter.notLike(field, value);
		qFilters.add(qFilter);
		return this;
	}


	/**
	 * IS NULL
	 */
	public QueryWrapper isNULL(String field) {
		QFilter qFilter = QFilter.isNull(field);
		qFilters.add(qFilter);
		return this;
	}

	/**
	 * IS NOT NULL
	 */
	public QueryWrapper isNotNULL(String field) {
		QFilter qFilter = QFilter.isNotNull(field);
		qFilters.add(qFilter);
		return this;
	}

	/**
	 * IN
	 */
	public QueryWrapper in(String field, List<?> list) {
		// Builds an "in" filter over the whole list as given; the list's contents are not checked
		// here.
		QFilter qFilter = new QFilter(field, "in", list);
		qFilters.add(qFilter);
		return this;
	}

	/**
	 * 获取QFilter[]
	 *
	 * @return QFilter[]
	 */
	public QFilter[] getQFilters() {
		// Returns a new array, so filters added later do not appear in an array already taken.
		return qFilters.toArray(new QFilter[0]);
	}

	/**
	 * 获取QFilter 集合
	 *
	 * @return List<QFilter>
	 */
	public List<QFilter> getQFilterList() {
		// Returns the internal list itself, so adding to or removing from it changes the wrapper's
		// filters.
		return qFilters;
	}


}
