/*
 * Looks up the process instance id, business key, entity number, process type and process
 * definition id of one record. Depending on the type given at construction, it reads from the
 * pending task, task history, process instance history or running execution table. execute picks
 * the query by exact type string, and exeSql runs it and maps the first row into a map under fixed
 * keys.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTCTaskInfoCmd implements Command<Map<String,Object>>, Serializable{

	private static final long serialVersionUID = 1L;

	private Long fId;
	
	private String type;
	
	public GetTCTaskInfoCmd(Long fId,String type){
		this.fId=fId;
		this.type=type;
	}
	
	@Override
	public Map<String,Object> execute(CommandContext commandContext) {
		// Stays null for any type outside the four cases, so callers must handle a null result.
		// Type must also be non-null, since a switch on a null String throws NullPointerException.
		Map<String,Object> billInfo = null;
		switch (type) {
		case "toHandle":
			billInfo = getToHandleTaskInfo();
			break;
		case "handled":
			billInfo = getHandledTaskInfo();
			break;
		case "applyed":
			billInfo = getApplyedTaskInfo();
			break;
		case "toApply":
			billInfo = getToApplyTaskInfo();
			break;
		default:
			break;
		}
		return billInfo;
	}
	
	public Map<String,Object> getToApplyTaskInfo(){
		String sql = "select a.FPROCINSTID PROCINSTID, a.FBUSINESSKEY BUSINESSKEY, a.FENTITYNUMBER ENTITYNUMBER, a.FPROCESSTYPE PROCESSTYPE, a.FPROCDEFID PROCDEFID from t_wf_execution a where a.FID=? ";
		Object[] params=new Object[]{fId};
	    return exeSql(sql,"WfTaskCenter.wf_task.queryTaskInfo",params);
	}
	
	public Map<String,Object> getHandledTaskInfo(){
		StringBuilder sql=new StringBuilder();
		sql.append("select ")
		   .append("a.FPROCINSTID PROCINSTID, ")
		   .append("a.FBUSINESSKEY BUSINESSKEY, ")
		   .append("a.FENTITYNUMBER ENTITYNUMBER, ")
		   .append("a.FPROCESSTYPE PROCESSTYPE, ")
		   .append("a.FPROCDEFID PROCDEFID ")
		   .append("from ").
		   append(TableNameConstant.getHiTaskInstTableName())
		   .append(" a where a.FID=? ");
		Object[] params=new Object[]{fId};
		return exeSql(sql.toString(),"WfTaskCenter.wf_hitaskinst.queryTaskInfo",params);
	}
	
	public Map<String,Object> getApplyedTaskInfo(){
		StringBuilder sql=new StringBuilder();
		sql.append("select ")
		   .append("a.FPROCINSTID PROCINSTID, ")
		   .append("a.FBUSINESSKEY BUSINESSKEY, ")
		   .append("a.FENTITYNUMBER ENTITYNUMBER, ")
		   .append("a.FPROCESSTYPE PROCESSTYPE, ")
		   .append("a.FPROCDEFID PROCDEFID ")
		   .append("from ")
		   .append(TableNameConstant.getHiProcInstTableName())
		   .append(" a where a.FID=? ");
		Object[] params=new Object[]{fId};
		return exeSql(sql.toString(),"WfTaskCenter.wf_hiprocinst.queryTaskInfo",params);
	}

	public Map<String,Object> getToHandleTaskInfo(){
		String sql = "select a.FPROCINSTID PROCINSTID, a.FBUSINESSKEY BUSINESSKEY, a.FENTITYNUMBER ENTITYNUMBER,a.FPROCESSTYPE PROCESSTYPE, a.FPROCDEFID PROCDEFID from t_wf_task a where a.FID=? ";
		Object[] params=new Object[]{fId};
		return exeSql(sql,"WfTaskCenter.wf_execution.queryTaskInfo",params);
	}	
	
	/**
	 * Returns an empty map, not null, when no row has the id. Only the first row is read, so the
	 * id is expected to match at most one record. The two ids are read as Long and the other
	 * fields as strings.
	 */
	private Map<String,Object> exeSql(String sql,String queryKey,Object[] params){
		Map<String,Object> taskInfo = new HashMap<String,Object>();
		try(DataSet ds = DB.queryDataSet(queryKey, WfUtils.WFS, sql, params);){
		    Iterator<Row> iter = ds.iterator();
		    if (iter.hasNext()) {
			    Row row=iter.next();
				taskInfo.put("processInstanceId",row.getLong("PROCINSTID"));
				taskInfo.put("businesskey",row.getString("BUSINESSKEY"));
				taskInfo.put("entitynumber",row.getString("ENTITYNUMBER"));
				taskInfo.put("processtype",row.getString("PROCESSTYPE"));
				taskInfo.put("procdefId",row.getLong("PROCDEFID"));
		    }
		}
	    return taskInfo;
	}

}
