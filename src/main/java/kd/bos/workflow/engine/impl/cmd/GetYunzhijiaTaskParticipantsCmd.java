/*
 * Collects the FLONG values of historic variables named participant across every execution that
 * shares a parent with the given child execution, using one direct SQL query on the workflow
 * route.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetYunzhijiaTaskParticipantsCmd implements Command<List<Long>> {

	private Long childExecutionId;

	public GetYunzhijiaTaskParticipantsCmd(Long childExecutionId) {
		this.childExecutionId = childExecutionId;
	}

	public List<Long> execute(CommandContext commandContext) {
		String sql = "SELECT FLONG FROM T_WF_HIVARINST WHERE FEXECUTIONID IN (SELECT FID FROM T_WF_EXECUTION WHERE FPARENTID = (SELECT FPARENTID FROM T_WF_EXECUTION WHERE FID = ?)) AND FNAME = ?";

		List<Long> ids = new ArrayList<Long>();
		Object[] params = new Object[] { this.childExecutionId, "participant" };
		// The bound parameters are the child execution id and the variable name.
		// Try-with-resources closes the DataSet even if reading a row fails, and the list is empty
		// when no row matches.
		try (DataSet ds = DB.queryDataSet("wf.engine.getYunzhijiaTaskParticipants", DBRoute.workflow, sql, params)) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				ids.add(row.getLong("FLONG"));
			}
		}
		return ids;
	}

}
