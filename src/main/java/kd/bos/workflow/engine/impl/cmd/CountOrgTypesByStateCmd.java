/*
 * Counts the org types among the given ids whose status matches the enabled flag. Returns 0
 * without a query when the id list is null or empty.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class CountOrgTypesByStateCmd implements Command<Long> {

	private List<Long> ids;
	private boolean enabled;

	public CountOrgTypesByStateCmd(List<Long> ids, boolean enabled) {
		this.ids = ids;
		this.enabled = enabled;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		if (ids != null && !ids.isEmpty()) {

			// Status is compared as a string: 1 for enabled, 0 for disabled.
			QFilter filters[] = new QFilter[] {
					new QFilter("id", QCP.in, ids),
					new QFilter("status", QCP.equals, enabled ? "1" : "0") };

			return commandContext.getOrgTypeEntityManager().countByFilter(
					"id", filters, true);
		} else {
			return 0l;
		}

	}

}
