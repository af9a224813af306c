/*
 * Builds the approval-record entries for the participant subtasks under one parent task. One SQL
 * query joins each participant row to its history comment and to that comment's localized text in
 * the current request language, ordered by comment time. Each row becomes a map holding the user's
 * avatar and open id from TaskUtils. It then gets either a pending label with blank fields, or the
 * comment's result name, message and time converted to the user's zone.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * The parent task id is the only state, so each instance answers for a single parent task.
 */
public class GetApprovalRecordItemsByParentTaskIdCmd implements Command<List<Map<String, Object>>>,Serializable {

	private static final long serialVersionUID = 4208032629262236184L;

	private Long parentTaskId;
	private static final String FRESULTNAME = "fresultname";
	private static final String FMESSAGE = "fmessage";
	private static final String MESSAGE = "message";

	public GetApprovalRecordItemsByParentTaskIdCmd(Long parentTaskId) {
		this.parentTaskId = parentTaskId;
	}

	@Override
	public List<Map<String, Object>> execute(CommandContext commandContext) {
		List<Map<String, Object>> children = new ArrayList<>();
		Map<String, Object> child = null;
		// hicomment
		String masterTableAlias = "c";
		String multiLangTableAlias = "d";
		String entityNumber = "wf_hicomment";
		
		// The loop reads this expression by the fresultname column name, so the alias passed here
		// and the name used in row.getString must stay the same.
		String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FRESULTNAME, FRESULTNAME, "resultname");
		String messageSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FMESSAGE, FMESSAGE, MESSAGE);
	    // LEFT JOINs keep participants that have no comment yet, and their ftime comes back null.
	    // The locale filter sits in the join condition rather than the WHERE clause, so a missing
	    // translation leaves the text empty instead of dropping the participant.
	    String sql = "SELECT a.fuserid, " + resultNameSQL + "," +  messageSQL +", c.ftime from t_wf_hiparticipant a "
				+ "LEFT JOIN t_wf_hicomment c on c.FTASKID = a.FTASKID LEFT JOIN t_wf_hicomment_l d on d.fid = c.FID  and d.FLOCALEID = ? " +
				"where a.FPARENTTASKID = ?  AND a.FTYPE = 'participant'" +
				"ORDER BY c.ftime ";
		// The order must match the placeholders: the language code fills the join's FLOCALEID
		// first, then the parent task id fills the WHERE clause.
		Object[] params = new Object[] { RequestContext.get().getLang().toString(), parentTaskId };
		
		String algoKey = WfUtils.createAlgoKey(this.getClass().getName());
		Row row = null;
		Map<String, Object> userInfo = null;
		// try-with-resources closes the DataSet even if a user lookup or a date conversion throws
		// partway through the rows.
		try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, sql, params)) {
			for (Iterator<Row> rows = ds.iterator(); rows.hasNext();) {
				row = rows.next();
				// One user lookup per row, so a user listed twice is looked up twice.
				userInfo = TaskUtils.getUserInfo(row.getLong("fuserid"));
				child = new HashMap<>();
				child.put("avatar", userInfo.get("avatar"));
				child.put("openId", userInfo.get("openid"));
				// 处理时间为空，则未处理
				if (WfUtils.isEmptyString(row.getDate("ftime"))) {
					child.put("userName", String.format(ResManager.loadKDString("等待审批：%s",
							"GetApprovalRecordItemsByParentTaskIdCmd_3", "bos-wf-engine"), userInfo.get("username")));
					child.put("resultName", "");
					child.put("message", "");
					child.put("decisionType", "");
					child.put("time", null);
				}else {
					child.put("userName", userInfo.get("username"));
					child.put("resultName", row.getString(FRESULTNAME));
					child.put("message", row.getString(FMESSAGE));
					// Any row that has a comment time is marked approve, whatever its result name
					// says.
					child.put("decisionType", "approve");
					child.put("time", WfUtils.parseToUserZoneDateString(row.getDate("ftime")));
				}
				children.add(child);
			}
		}
		return children;

	}

}
