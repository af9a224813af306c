/*
 * Bundles one message center query into a mutable bean. It holds the user id, paging by start and
 * limit, a filter scheme, a list of QFilter conditions, the fields to list, a String-to-String map
 * of sort fields, and free parameters. Unlike the message beans, none of the collections here has
 * a default, so each stays null until set. The user id, start and limit are primitives that start
 * at 0.
 */
package kd.bos.workflow.engine.task;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * What a message center query asks for: the user, the page, the filter scheme and filters, the fields
 * to list, the sort fields and free parameters.
 */
public class MessageCenterParams implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A primitive long, so an unset user reads as 0, not null.
	 */
	private long userId;
	private int start;
	/**
	 * 0 unless set. Nothing here checks that start or limit is non-negative.
	 */
	private int limit;
	private String scheme;
	private List<QFilter> qFilters;
	private List<String> listFields;
	private Map<String, String> orderByFields;
	private Map<String, Object> params;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public List<QFilter> getqFilters() {
		return qFilters;
	}

	public void setqFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}

	public List<String> getListFields() {
		return listFields;
	}

	public void setListFields(List<String> listFields) {
		this.listFields = listFields;
	}

	public Map<String, String> getOrderByFields() {
		return orderByFields;
	}

	public void setOrderByFields(Map<String, String> orderByFields) {
		this.orderByFields = orderByFields;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

}
