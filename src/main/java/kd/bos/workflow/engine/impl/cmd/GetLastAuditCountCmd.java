/*
 * Counts the distinct users who left a decision comment on one activity of a process instance,
 * ignoring user id 0. With an audit type the count covers only that decision type; without one it
 * covers approve and reject. An optional group id narrows the rows further.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetLastAuditCountCmd implements Command<Integer> {

	private Long processInstanceId;
	private String taskDefinitionKey;
	private String auditType;
	private String groupId;

	public GetLastAuditCountCmd(Long processInstanceId, String taskDefinitionKey, String auditType) {
		this.processInstanceId = processInstanceId;
		this.taskDefinitionKey = taskDefinitionKey;
		this.auditType = auditType;
	}

	public GetLastAuditCountCmd(Long processInstanceId, String taskDefinitionKey, String auditType, String groupId) {
		this(processInstanceId, taskDefinitionKey, auditType);
		this.groupId = groupId;
	}

	@Override
	public Integer execute(CommandContext commandContext) {
		int count = 0;
		// Parameters are collected in the same order as the placeholders, so each optional clause
		// adds its value right after its SQL fragment.
		StringBuilder sql = new StringBuilder(
				"SELECT count(DISTINCT FUSERID) FROM t_wf_hicomment WHERE FPROCINSTID = ? AND FACTIVITYID = ? AND FUSERID != 0 ");
		List paramsList = new ArrayList();
		paramsList.add(processInstanceId);
		paramsList.add(taskDefinitionKey);
		if (WfUtils.isNotEmpty(auditType)) {
			sql.append("AND FDECISIONTYPE = ? ");
			paramsList.add(auditType);
		} else {
			sql.append("AND FDECISIONTYPE in ('approve','reject')");
		}
		if (WfUtils.isNotEmpty(groupId)) {
			sql.append("AND FGROUPID = ? ");
			paramsList.add(groupId);
		}

		// Try-with-resources closes the data set. The count query yields one row, and if no row
		// comes back the result stays 0.
		try (DataSet ds = DB.queryDataSet("GetLastAuditCountCmd.t_wf_hicomment.execute", DBRoute.workflow, sql.toString(), paramsList.toArray(new Object[paramsList.size()]));) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				Row r = iter.next();
				count = r.getInteger(0);
			}
		}
		return count;
	}
}
