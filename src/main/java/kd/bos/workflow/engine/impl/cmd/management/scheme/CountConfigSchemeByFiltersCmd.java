/*
 * Counts the dynamic config scheme records that match the given QFilter array. The count runs
 * through the command context's scheme entity manager on the "id" field. Counting is distinct
 * unless the two-argument constructor passes false.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class CountConfigSchemeByFiltersCmd implements Command<Long>, Serializable {

	private static final long serialVersionUID = 1L;

	private QFilter[] filters;
	
	private boolean distinct = true;
	
	public CountConfigSchemeByFiltersCmd(QFilter[] filters) {
		this.filters = filters;
	}
	
	public CountConfigSchemeByFiltersCmd(QFilter[] filters, boolean distinct) {
		this.filters = filters;
		this.distinct = distinct;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		return commandContext.getDynamicConfigSchemeEntityManager().countByFilter("id", filters, distinct);
	}
	

}
