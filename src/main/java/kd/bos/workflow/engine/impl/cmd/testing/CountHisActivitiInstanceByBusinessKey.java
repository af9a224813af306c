/*
 * Counts the historical activity-instance rows in T_WF_HIACTINST whose business key equals the
 * given string, returning 0 when the query yields no row.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import java.io.Serializable;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * <p>通过业务数据主键统计所走流程节点数量</p>
 */
public class CountHisActivitiInstanceByBusinessKey implements Command<Long>, Serializable {
	private static final long serialVersionUID = -7694854249974583631L;
	private String businessKey;
	/**
	 * @param businessKey
	 */
	public CountHisActivitiInstanceByBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		String sql = "SELECT COUNT(FID) CT FROM T_WF_HIACTINST WHERE FBUSINESSKEY = ?;";
		// try-with-resources closes the DataSet even when the loop returns from inside it.
		try(DataSet ds = DB.queryDataSet("wf.engine.countHisActiInstByBusinessKey", DBRoute.workflow, sql, new Object[] {businessKey});){
			for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
				Row r = iter.next();
				// Only the first row is read; a COUNT without grouping yields a single row with
				// the total in column CT.
				return r.getLong("CT");
			}
		}
		return 0L;
	}

}
