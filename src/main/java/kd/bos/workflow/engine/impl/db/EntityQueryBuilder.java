/*
 * Collects an entity name, selected fields, filters, ordering and paging for a query on one
 * entity, then runs it through the process engine's command executor. Callers chain the setters,
 * each returning the builder, and finish with list, singleResult or count, which hand the builder
 * itself to FindEntityCmd or CountEntityCmd to read back through the getters. The engine
 * configuration is taken from the current Context on first execution unless setConfigurationImpl
 * supplied one, and is kept for later calls.
 */
package kd.bos.workflow.engine.impl.db;

import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.entity.CountEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.FindEntityCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public class EntityQueryBuilder<T extends Entity> {

	private String entityName;
	private String selectFields;
	private QFilter[] filters;
	private String orderBys;
	private int start;
	/**
	 * Defaults to -1 while start defaults to 0; setLimit and setStart only store values for the
	 * commands to read.
	 */
	private int limit = -1;
	private ProcessEngineConfigurationImpl configurationImpl;

	public EntityQueryBuilder(String entityNumber, QFilter[] filters, String selectFields,
			Class<? extends Entity> entityClass) {
		this.entityName = entityNumber;
		this.selectFields = selectFields;
		this.filters = filters;
	}

	public EntityQueryBuilder(String entityNumber, QFilter[] filters, String orderBys, String selectFields,
			Class<? extends Entity> entityClass) {
		this.entityName = entityNumber;
		this.selectFields = selectFields;
		this.filters = filters;
		this.orderBys = orderBys;
	}

	public EntityQueryBuilder(String entityNumber, String selectFields) {
		this.entityName = entityNumber;
		this.selectFields = selectFields;
	}

	public EntityQueryBuilder(String entityNumber) {
		this.entityName = entityNumber;
	}

	public EntityQueryBuilder<T> addFilter(String fieldName, Object value) {
		// Grows the array by one on each call: with two filters present, a copy of length 3 is
		// made and the new equality filter fills index 2.
		int len = this.filters == null ? 0 : this.filters.length;
		len++;
		if (this.filters == null) {
			this.filters = new QFilter[len];
		} else {
			this.filters = Arrays.copyOf(this.filters, len);
		}
		this.filters[len - 1] = new QFilter(fieldName, "=", value);
		return this;
	}

	/**
	 * Same as the equality form, with the comparison operator given as qcp.
	 */
	public EntityQueryBuilder<T> addFilter(String fieldName, String qcp, Object value) {
		int len = this.filters == null ? 0 : this.filters.length;
		len++;
		if (this.filters == null) {
			this.filters = new QFilter[len];
		} else {
			this.filters = Arrays.copyOf(this.filters, len);
		}
		this.filters[len - 1] = new QFilter(fieldName, qcp, value);
		return this;
	}

	public EntityQueryBuilder<T> addFilters(QFilter... filters) {
		// Replaces rather than appends: filters added earlier through addFilter are dropped, and
		// the passed array is stored as is, so a later addFilter copies it rather than writing
		// into it.
		this.filters = filters;
		return this;
	}

	/**
	 * Appends to any earlier ordering separated by a comma, so orderBy("a") then orderBy("b desc")
	 * gives " a,b desc"; empty input is ignored.
	 */
	public EntityQueryBuilder<T> orderBy(String orderBy) {
		if (WfUtils.isEmpty(orderBy)) {
			return this;
		}
		StringBuilder sb = new StringBuilder();
		String s1 = this.orderBys == null ? "" : this.orderBys;
		sb.append(s1);
		sb.append(s1.isEmpty() ? " " : ",").append(orderBy);
		this.orderBys = sb.toString();
		return this;
	}

	public EntityQueryBuilder<T> setLimit(int limit) {
		this.limit = limit;
		return this;
	}

	public EntityQueryBuilder<T> setStart(int start) {
		this.start = start;
		return this;
	}

	public EntityQueryBuilder<T> setSelectFields(String selectFields) {
		// A null argument keeps the current field list.
		if (selectFields != null) {
			this.selectFields = selectFields;
		}
		return this;
	}

	public String getOrderBys() {
		return orderBys;
	}

	public String getEntityName() {
		return entityName;
	}

	public QFilter[] getFilters() {
		return filters;
	}

	public int getLimit() {
		return limit;
	}

	public String getSelectFields() {
		return selectFields;
	}

	public int getStart() {
		return start;
	}

	public T singleResult() {
		if (configurationImpl == null) {
			configurationImpl = Context.getProcessEngineConfiguration();
		}
		// Fetches the whole result list and keeps only its first element; no limit is set here, so
		// every match is loaded, and a null or empty result gives null.
		List<T> tx = configurationImpl.getCommandExecutor().execute(new FindEntityCmd<>(this, getEntityName()));
		if (tx != null && tx.size() > 0) {
			return tx.get(0);
		}
		return null;
	}

	public List<T> list() {
		if (configurationImpl == null) {
			configurationImpl = Context.getProcessEngineConfiguration();
		}
		return configurationImpl.getCommandExecutor().execute(new FindEntityCmd<>(this, getEntityName()));
	}

	public long count() {
		if (configurationImpl == null) {
			configurationImpl = Context.getProcessEngineConfiguration();
		}
		return configurationImpl.getCommandExecutor().execute(new CountEntityCmd(getEntityName(), this)).longValue();
	}

	public void setConfigurationImpl(ProcessEngineConfigurationImpl configurationImpl) {
		this.configurationImpl = configurationImpl;
	}

}
