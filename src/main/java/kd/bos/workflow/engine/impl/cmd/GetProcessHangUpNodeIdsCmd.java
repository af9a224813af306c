/*
 * Collects the element ids of nodes in a process instance that sit on dead-letter jobs and count
 * as hung up. execute runs one SQL join of the instance's scope execution with its dead-letter
 * jobs of the configured handler types. It keeps an element id when the process is a business
 * flow, or an approval flow whose execution is suspended. A query failure is logged, and the set
 * gathered so far, possibly empty, is returned instead of an exception.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

/**
 * 获取流程中挂起的节点ID
 * 
 *
 */
public class GetProcessHangUpNodeIdsCmd implements Command<Set<String>> , Serializable {

	private static final long serialVersionUID = 6643555299386985632L;
	private Log logger = LogFactory.getLog(this.getClass());
	private Long procInstId;
	
	public GetProcessHangUpNodeIdsCmd(Long procInstId) {
		this.procInstId = procInstId;
	}

	@Override
	public Set<String> execute(CommandContext commandContext) {
		// Handler types from RuntimeUtil are quoted and comma-joined to form the IN list of the
		// query.
		String handles = WfUtils.listToStringWithQuotes(Arrays.asList(RuntimeUtil.getDeadLetterJobStr()), ",");
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT D.FELEMENTID,E.FSUSPENSIONSTATE,E.FPROCESSTYPE FROM T_WF_EXECUTION E INNER JOIN T_WF_DEADLETTERJOB D ON E.FPROCINSTID = D.FPROCESSINSTANCEID ")
		          .append("WHERE E.FPROCINSTID = ? AND E.FISSCOPE = '1' AND D.FHANDLERTYPE IN (").append(handles).append(") ");	
		String algoKey = "wf.engine.viewflowchart.querySuspend";
		
		Set<String> ret = new HashSet<>();
		try {
			// 查询出错时只记录日志
			try( DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, sqlBuilder.toString(), new Object[] { this.procInstId })   ) {
				Iterator<Row> rows = ds.iterator();
		        while (rows.hasNext()) {
		            Row r = rows.next();
		            String suspensionState = r.getString("FSUSPENSIONSTATE");
		            String processType = r.getString("FPROCESSTYPE");
		            // && binds tighter than ||, so business-flow rows always count while
		            // approval-flow rows count only when suspended; other process types never
		            // count.
		            boolean isHangUpNode = ModelType.BizFlow.name().equalsIgnoreCase(processType) 
		            		|| ModelType.AuditFlow.name().equalsIgnoreCase(processType) 
		            		&&  ManagementConstants.SUSPENDED.getStateCode().equalsIgnoreCase(suspensionState) ;
		            if (isHangUpNode) {
		                // Duplicates collapse in the set when several jobs share one element.
		                ret.add(r.getString("FELEMENTID"));
		            }
		        }
			} 
		}catch(Exception e) {
			logger.error(String.format("查询流程挂起节点出错！ 流程实例ID: %s  原因: %s", this.procInstId , WfUtils.getExceptionStacktrace(e))); 
		}
       
		return ret;
	}

}
