/*
 * Returns the user ids of participants on tasks with a given business key. It runs a parameterised
 * SQL join of t_wf_participant to t_wf_task on the workflow database route and copies each row's
 * userId into a list.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetApproverByBusinessKeyCmd implements Command<List<Long>>, Serializable {
	private static final long serialVersionUID = -5082247706122133147L;
	private String businessKey;

	public GetApproverByBusinessKeyCmd(String businessKey) {
		this.businessKey = businessKey;
	}

	@Override
	public List<Long> execute(CommandContext commandContext) {
		List<Long> approverIds = new ArrayList<>();
		// 构造SQL
		String sql = "SELECT a.FUSERID userId FROM t_wf_participant a INNER JOIN t_wf_task b on a.FTASKID = b.FID "
				   + "WHERE b.FBUSINESSKEY = ? AND a.FTYPE = 'participant'";
		// The business key is bound as a query parameter rather than concatenated into the SQL
		// text.
		Object[] params = {businessKey};
		// 执行查询
		try (DataSet ds = DB.queryDataSet("GetApproverByBusinessKeyCmd", DBRoute.workflow, sql, params)) {
	        // 获取查询结果
	        Iterator<Row> iter = ds.iterator();
	        while (iter.hasNext()) {
	        	Row row = iter.next();
	        	// One entry is added per participant row, so a user on two tasks with the same key
	        	// appears twice; no match gives an empty list.
	        	approverIds.add(row.getLong("userId"));
	        }
		}
		return approverIds;		
	}
}
