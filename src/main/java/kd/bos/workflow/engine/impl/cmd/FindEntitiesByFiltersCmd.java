/*
 * Command that finds the entity manager for an entity number and returns the entities matching an
 * array of filters, optionally reading selected fields in a given order.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public class FindEntitiesByFiltersCmd<T extends Entity> implements Command<List<T>> {

	private String entityNumber; 
	private QFilter[] filters;
	private String fields;
	private String orderBy;

	public FindEntitiesByFiltersCmd(String entityNumber, QFilter[] filters) {
		this.entityNumber = entityNumber;
		// The short constructor copies the filter array, so later changes by the caller do not
		// affect the query; a null array throws here.
		this.filters = filters.clone();
	}
	
	public FindEntitiesByFiltersCmd(String entityNumber, QFilter[] filters,String fields,String orderBy) {
		this.entityNumber = entityNumber;
		this.filters = filters;
		this.fields = fields;
		this.orderBy = orderBy; 
	}

	@Override
	public List<T> execute(CommandContext commandContext) {
		

		// The field list and ordering are used only when both are non-null; if just one is given,
		// both are ignored and the plain filter query runs.
		if ((fields != null) && (orderBy != null)) {
			return commandContext.getEntityManagerByEntityNumber(entityNumber).findByQueryFilters(filters,fields,orderBy);
		} else {
			return commandContext.getEntityManagerByEntityNumber(entityNumber).findByQueryFilters(filters);
		}
	}
}
