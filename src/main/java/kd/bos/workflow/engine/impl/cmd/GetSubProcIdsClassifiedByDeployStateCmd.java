/*
 * Reads a model's stored graph JSON, parses it into a BPMN model and sorts the sub-process model
 * ids referenced by the main process's EventSubProcess elements into deployed and undeployed
 * groups. The result map always holds the three keys ALL, DEPLOYED and UNDEPLOYED, and each maps
 * to a list that may be empty. A sub-process counts as deployed when at least one process
 * definition row has its id in the modelid column.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EventSubProcess;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class GetSubProcIdsClassifiedByDeployStateCmd implements Command<Map<String, List<Long>>>, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * These are the keys of the returned map, and callers look up the three lists by these
	 * constants.
	 */
	public static final String ALL = "all";
	public static final String DEPLOYED = "deployed";
	public static final String UNDEPLOYED = "undeployed";
	
	protected Long modelId;					// 模型Id
	
	public GetSubProcIdsClassifiedByDeployStateCmd(Long modelId) {
		this.modelId = modelId;
	}
	
	@Override
	public Map<String, List<Long>> execute(CommandContext commandContext) {
		Map<String, List<Long>> idMap = new HashMap<String, List<Long>>();
		List<Long> allIds = new ArrayList<Long>();
		List<Long> deployedIds = new ArrayList<Long>();
		List<Long> undeployedIds = new ArrayList<Long>();
		// 获取模型JSON
		String json = commandContext.getResourceEntityManager().findByModelIdAndType(modelId, "graph_json").getData();
		// 解析JSON,获取Bpmn模型
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(json);
		// 查询当前主流程是否含有动态子流程节点
		List<EventSubProcess> eventSubProcs = bpmnModel.getMainProcess().findFlowElementsOfType(EventSubProcess.class);
		if (!eventSubProcs.isEmpty()) {
			// 细分子流程部署状态
			String id = null;
			// Each id is parsed with Long.valueOf, so an id that is not a decimal number throws
			// NumberFormatException and aborts the whole command. Every id lands in ALL and in
			// exactly one of the other two lists, and an id referenced twice appears twice.
			for (EventSubProcess subProc : eventSubProcs) {
				id = subProc.getSubProcessId();
				// 根据子流程模型Id判断子流程是否部署
				if (isBeDeployed(commandContext, id)) {
					deployedIds.add(Long.valueOf(id));
				} else {
					undeployedIds.add(Long.valueOf(id));
				}
				allIds.add(Long.valueOf(id));
			}
		}
		idMap.put(ALL, allIds);
		idMap.put(DEPLOYED, deployedIds);
		idMap.put(UNDEPLOYED, undeployedIds);
		return idMap;
	}
	
	private boolean isBeDeployed(CommandContext commandContext, String modelId) {
		// Only the id column is selected because only existence matters; for example, two
		// definitions for the same model still yield true.
		QFilter[] filters = new QFilter[] { new QFilter("modelid", "=", modelId) };
		List<ProcessDefinitionEntity> entities = commandContext.getProcessDefinitionEntityManager()
				.findByQueryFilters(filters, "id", null);
		if (entities != null && !entities.isEmpty()) {
			return true;
		}
		return false;
	}

}
