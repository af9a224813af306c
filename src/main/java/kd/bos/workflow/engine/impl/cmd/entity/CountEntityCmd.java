/*
 * Counts rows of the entity named by entityNumber through that entity's manager. The filters come
 * either from a QFilter array or from an EntityQueryBuilder. Each constructor sets only the filter
 * source, the distinct flag and the counted field. Anything not passed keeps its default, so the
 * field stays "id" and distinct stays false.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 *
 * <p>统计实体数量</p>
 *
 */
public class CountEntityCmd implements Command<Long>, Serializable {


	private QFilter[] filters;

	private boolean distinct;

	/**
	 * When set, this builder takes precedence in execute and the filters array is not consulted.
	 */
	private EntityQueryBuilder qb;

	/**
	 * Column name handed to countByFilter together with the distinct flag.
	 */
	private String field = "id";

	private static final long serialVersionUID = 1480016140239461724L;

	private String entityNumber;

	public CountEntityCmd(String entityNumber, QFilter[] filters) {
		this.filters = filters;
		this.entityNumber = entityNumber;
	}

	public CountEntityCmd(String entityNumber, QFilter[] filters, boolean distinct) {
		this.filters = filters;
		this.entityNumber = entityNumber;
		this.distinct = distinct;
	}

	public CountEntityCmd(String entityNumber, QFilter[] filters, boolean distinct, String field) {
		this.filters = filters;
		this.entityNumber = entityNumber;
		this.distinct = distinct;
		this.field = field;
	}

	public CountEntityCmd(String entityNumber, EntityQueryBuilder builder) {
		this.entityNumber = entityNumber;
		this.qb = builder;
	}

	public CountEntityCmd(String entityNumber, EntityQueryBuilder builder, boolean distinct) {
		this.entityNumber = entityNumber;
		this.qb = builder;
		this.distinct = distinct;
	}

	public CountEntityCmd(String entityNumber, EntityQueryBuilder builder, boolean distinct, String field) {
		this.entityNumber = entityNumber;
		this.qb = builder;
		this.distinct = distinct;
		this.field = field;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		// A non-null builder decides the path, and its getFilters() result is passed in place of
		// the array. The builder constructors leave filters null anyway, and the array
		// constructors leave the builder null, so only one source is ever present.
		if (qb != null)
			return commandContext.getEntityManagerByEntityNumber(entityNumber).countByFilter(field, qb.getFilters(),
					distinct);
		else
			return commandContext.getEntityManagerByEntityNumber(entityNumber).countByFilter(field, filters, distinct);
	}
}
