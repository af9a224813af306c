/*
 * Loads a list of entities from the manager for entityNumber. The query goes either through an
 * EntityQueryBuilder or through a QFilter array with an optional field list and sort. The path
 * taken depends on the constructor used, since each constructor sets only one of the two sources.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 *
 * <p>执行查询实体语句</p>
 *
 */
public class FindEntityCmd<T extends Entity> implements Command<List<T>>, Serializable {
    
	private static final long serialVersionUID = 7361441327287393816L;
	private QFilter[] filters;
	private String fields;
    private String sort;
    private EntityQueryBuilder<T> eb;
	private String entityNumber;

	public FindEntityCmd(EntityQueryBuilder<T> eb, String entityNumber) {
		this.eb = eb;
		this.entityNumber = entityNumber;
	}

	public FindEntityCmd(QFilter[] filters, String entityNumber) {
		this.filters = filters;
		this.entityNumber = entityNumber;
	}


	public FindEntityCmd(QFilter[] filters, String fields, String sort, String entityNumber) {
		this.filters = filters;
		this.fields = fields;
		this.sort = sort;
		this.entityNumber = entityNumber;
	}

	@Override
	public List<T> execute(CommandContext commandContext) {
		// Starts as an empty mutable list, so a command with neither a builder nor filters returns
		// an empty list rather than null.
		List<T> list = new ArrayList<>();
		if(eb != null){
			list = commandContext.getEntityManagerByEntityNumber(entityNumber).findByQueryBuilder(eb);
		}else if(filters != null){
			// With the two-argument filter constructor, fields and sort stay null and are passed
			// through as such.
			list = commandContext.getEntityManagerByEntityNumber(entityNumber).findByQueryFilters(filters, fields, sort);
		}
		return list;
	}
}
