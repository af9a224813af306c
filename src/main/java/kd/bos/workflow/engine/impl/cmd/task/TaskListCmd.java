/*
 * Runs one of two workflow database queries, chosen by showType, and returns the rows as maps with
 * renamed keys. "queryTaskListData" lists the tasks where a given user is a participant, newest
 * first. "showBillInfo" returns the entity number, business key and form key of a single task. The
 * three-argument constructor supplies the inputs for the first query and the two-argument
 * constructor those for the second. Fields the chosen constructor does not set stay at 0 or null,
 * and any other showType yields an empty list.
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class TaskListCmd implements Command<List<Map<String, Object>>>, Serializable 
{
	private static final long serialVersionUID = 1L;
	/**
	 * Set only by the three-argument constructor and bound as the participant user id.
	 */
	protected  int userId;
	protected  String isdisplay;
	protected String showType;
	protected Long taskid;
	
	/**
	 * Each constant serves as both the alias in the generated SQL and the key in row.get, so the
	 * two must stay equal.
	 */
	private static final String FNAME = "fname";
	private static final String FENTITYNAME = "fentityName";
	private static final String FSUBJECT = "fsubject";
	private static final String FSENDERNAME = "fsendername";

	public TaskListCmd(int userId,String isdisplay,String showType) {
		this.userId = userId;
		this.isdisplay = isdisplay;
		this.showType = showType;
	}
	public TaskListCmd(Long taskid,String showType) {
		this.taskid = taskid;
		this.showType = showType;
	}

	@Override
	public List<Map<String, Object>> execute(CommandContext commandContext) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Only the fields set by the matching constructor are used: userId and isdisplay here,
		// taskid for showBillInfo.
		if("queryTaskListData".equals(showType)){
			list = queryTaskListData(commandContext);
		}else if("showBillInfo".equals(showType)){
			list =showBillInfo(commandContext);
		}
		return list;
	}
	
	private List<Map<String, Object>> queryTaskListData(CommandContext commandContext) {
		List<Map<String, Object>> taskListInfo = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;
		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String entityNumber = "wf_task";
		// Each fragment selects a multi-language column of wf_task, read through aliases a and b,
		// under the given alias.
		String nameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FNAME, FNAME, "name");
		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FENTITYNAME, FENTITYNAME, "entityname");
		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FSUBJECT, FSUBJECT, "subject");
		String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FSENDERNAME, FSENDERNAME, "sendername");
		// Task rows are joined to their multi-language rows and to participant rows, filtered by
		// the participant's user id and the display flag, and sorted by creation time, newest
		// first.
		String sql = "select a.fid,a.fsenderid,a.fcreatetime,a.fprocessingpage,a.fbusinesskey,a.fprocinstid,"+nameSQL+","+entityNameSQL+","+subjectSQL+","+senderNameSQL+" from t_wf_task a INNER JOIN t_wf_task_l b on a.fid=b.fid  INNER JOIN t_wf_participant c on a.fid=c.ftaskid " 
					+ " where c.fuserid = ? and a.FISDISPLAY = ?  order by a.fcreatetime desc ";
		Object[] params = new Object[] {userId,isdisplay};
		// Try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet ds = DB.queryDataSet("WfTaskListPlugin.wf_task.queryGridData", DBRoute.workflow, sql, params);) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				map = new HashMap<String, Object>();
				Row row = iter.next();
				map.put("taskid",row.get("fid"));
				map.put("billtype",row.get(FENTITYNAME));
				map.put("subject",row.get(FSUBJECT));
				map.put("name",row.get(FNAME));
				map.put("businesskey",row.get("fbusinesskey"));
				map.put("processingpage",row.get("fprocessingpage"));
				// The sender name is exposed under the key "truename".
				map.put("truename",row.get(FSENDERNAME));
				map.put("procinstid",row.get("fprocinstid"));
				map.put("createtime",row.get("fcreatetime"));
				taskListInfo.add(map);
			}
		}
		return taskListInfo;
	}
	
	private List<Map<String, Object>> showBillInfo(CommandContext commandContext) {
		List<Map<String, Object>> billInfo = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;
		// A single id is queried, so the list has at most one row per match and is empty when the
		// id is unknown.
		String sql = "select t_wf_task.fentitynumber,t_wf_task.fbusinesskey,t_wf_task.fformkey from t_wf_task  where t_wf_task.fid = ? ";
		Object[] params = new Object[] {taskid};
		try (DataSet ds = DB.queryDataSet("WfTaskListPlugin.wf_task.showBill", DBRoute.workflow, sql, params);) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				map = new HashMap<String, Object>();
				Row row = iter.next();
				map.put("entitynumber",row.get("fentitynumber"));
				map.put("businesskey",row.get("fbusinesskey"));
				map.put("formkey",row.get("fformkey"));
				billInfo.add(map);
			}
		}
		return billInfo;
	}
}
