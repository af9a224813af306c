/*
 * Lists the distinct business identify keys set on user tasks across every enabled process
 * definition bound to one entity. One SQL query reads the stored model content of each matching
 * definition. Each row is parsed into a BpmnModel, and its main process's flow elements are
 * scanned. The first user task seen for each non-empty key supplies a map holding bizIdentifyKey
 * and activityName, and the collected maps are returned.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class GetBizIdentifyKeyByEntityNumberCmd implements Command<Collection<Map<String, String>>> {
	
	/**
	 * Entity number matched against the definition's bound bill column.
	 */
	private String entityNumber;

	
	
	public GetBizIdentifyKeyByEntityNumberCmd(String entityNumber) {
		this.entityNumber = entityNumber;
	}



	@Override
	public Collection<Map<String, String>> execute(CommandContext commandContext) {
		// The LEFT JOIN fetches the definition's resource content; only rows with FENABLE =
		// 'enable' are read.
		StringBuilder sql = new StringBuilder("SELECT ")
				.append("b.FCONTENT content ")
				.append("FROM ")
				.append("t_wf_procdef a ")
				.append("LEFT JOIN t_wf_gebytearray b ON a.FRESOURCEID = b.FID ")
				.append("WHERE ")
				.append("a.FENTRABILL = ? ")
				.append("AND a.FENABLE = 'enable'");
		
		// 可能流程在一个单据上有多个，所以每个流程的每个审批节点可能设置了不一样的业务编码
		// 返回的时候，根据业务编码去重即可
		try (DataSet ds = DB.queryDataSet("wf.wf_task.GetBizIdentifyKeyByEntityNumber", DBRoute.workflow, sql.toString(), new Object[] {entityNumber});) {
			Iterator<Row> iter = ds.iterator();
			// Keyed by business key so a key repeated across nodes or definitions appears once.
			// The first node found keeps its activity name, and that depends on the row order of
			// the query.
			Map<String, Map<String, String>> bizIdentifyKeys = new HashMap<>();
			
			while(iter.hasNext()) {
				Row r = iter.next();
				String modelJson = r.getString("content");
				
				// Each row's content is parsed separately; only the main process is scanned, not
				// nested sub-process elements.
				BpmnModel model = ProcessDefinitionUtil.getBpmnModel(modelJson);
				List<FlowElement> elements = model.getMainProcess().getFlowElementList();
				
				for(FlowElement element : elements) {
					if(element instanceof UserTask) {
						UserTask userTask = (UserTask)element;
						String bizKey = userTask.getBizIdentifyKey();
						if(WfUtils.isNotEmpty(bizKey) && bizIdentifyKeys.get(bizKey) == null) {
							Map<String, String> bkey = new HashMap<>();
							bkey.put("bizIdentifyKey", bizKey);
							bkey.put("activityName", userTask.getName());
							bizIdentifyKeys.put(bizKey, bkey);
						}
						
					}
				}
			}
			
			// Values of a HashMap, so the order of the returned maps is not defined.
			return bizIdentifyKeys.values();
		}
		
	}

}
