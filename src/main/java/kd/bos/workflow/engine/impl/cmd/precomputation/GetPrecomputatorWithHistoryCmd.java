/*
 * Builds a list of node rows, each a map keyed by the string constants below, from a process's
 * executed history and the engine's precomputed forecast of coming nodes. The constructor used
 * decides the path in execute. A definition id plus bill gives forecast rows only. A bare business
 * key finds the process instance and returns history rows followed by forecast rows. An operation
 * key plus entity number loads the bill, resolves a definition by address routing and returns
 * forecast rows for a simulated start. The executed key is TRUE on history rows and FALSE on
 * forecast rows.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.GetProcInstIdByBusinessKeyCMD;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricActivityInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd;
import kd.bos.workflow.engine.impl.cmd.startup.AddressProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * 整合历史数据和预计算数据
 */
public class GetPrecomputatorWithHistoryCmd implements Command<List<Map<String, Object>>> {
	/**
	 * Only getProcDefIdByAddress writes to this logger.
	 */
	protected static final Log logger = LogFactory.getLog(GetPrecomputatorWithHistoryCmd.class);
	protected String businessKey;
	protected Long procDefId;
	protected DynamicObject billObj;
	protected String entityNumber;
	protected String opKey;
	private static final String NODEID = "nodeId";
	private static final String NODENAME = "nodeName";
	private static final String ASSIGNEE = "assignee";
	private static final String ASSIGNEENAME = "assigneeName";
	private static final String NODETYPE = "nodeType";
	private static final String STATUS = "status";
	private static final String EXECUTED = "executed";//是否已经执行过
	private static final String NEXTNODE = "nextNode";
	private static final String NEXTNODENAME = "nextNodeName";
	
	/**
	 * Command-context attribute that is set to the upper-cased text of Boolean.TRUE only while
	 * address routing runs.
	 */
	private static final String ADDRESSSCENSE = "ADDRESSSCENSE";
	
	public GetPrecomputatorWithHistoryCmd(String businessKey) {
		super();
		this.businessKey = businessKey;
	}
	
	public GetPrecomputatorWithHistoryCmd(Long procDefId, DynamicObject billObj) {
		super();
		this.procDefId = procDefId;
		this.billObj = billObj;
	}

	public GetPrecomputatorWithHistoryCmd(String opKey, String entityNumber, String businessKey) {
		super();
		this.opKey = opKey;
		this.entityNumber = entityNumber;
		this.businessKey = businessKey;
	}

	@Override
	public List<Map<String, Object>> execute(CommandContext commandContext) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		// Checked first; the two business-key constructors leave procDefId null, so they always
		// fall through to the next branch.
		if (WfUtils.isNotEmpty(this.procDefId) && this.billObj != null) {
			Process process = ProcessDefinitionUtil.getProcessByProcDefId(this.procDefId);
			IPreComputorRecord preResult = new DefaultPrecomputatorCmd(this.procDefId, this.billObj)
					.execute(commandContext);
			result.addAll(getPreRecord(process, preResult));
		} else if (WfUtils.isNotEmpty(this.businessKey)) {
			// 历史数据查询
			if (WfUtils.isEmpty(this.opKey) && WfUtils.isEmpty(this.entityNumber)) {
				// Only the single-argument constructor reaches here, because it leaves opKey and
				// entityNumber null; if no instance id is found, nothing is added.
				Long procInstId = new GetProcInstIdByBusinessKeyCMD(this.businessKey).execute(commandContext);
				if(WfUtils.isNotEmpty(procInstId)) {
					Process process = ProcessDefinitionUtil.getProcessByProcInstId(procInstId);
					IPreComputorRecord preResult = new DefaultPrecomputatorCmd(procInstId).execute(commandContext);
					// History rows are added before forecast rows, so the list reads from executed
					// nodes to predicted ones.
					result.addAll(getHisRecord(procInstId, process, commandContext));
					result.addAll(getPreRecord(process, preResult));
				}
			}
			// 需要模拟发起的预计算
			if (WfUtils.isNotEmpty(this.opKey) && WfUtils.isNotEmpty(this.entityNumber)) {
				// Needs both opKey and entityNumber; if only one is set, neither block runs and an
				// empty list is returned.
				DynamicObject dynamicObject = WfUtils.findBusinessObject(this.businessKey, this.entityNumber);
				if (dynamicObject != null) {
					Long procDefId = getProcDefIdByAddress(commandContext, this.opKey, dynamicObject);
					// A null or zero id means routing resolved no definition, so no forecast rows
					// are added.
					if (procDefId != null && procDefId != 0) {
						Process process = ProcessDefinitionUtil.getProcessByProcDefId(procDefId);
						IPreComputorRecord preResult = new DefaultPrecomputatorCmd(procDefId, dynamicObject)
								.execute(commandContext);
						result.addAll(getPreRecord(process, preResult));
					}
				}
			}
		}
		return result;
	}

	// 历史数据
	private List<Map<String, Object>> getHisRecord(Long procInstId, Process process, CommandContext commandContext) {
		// Folds historic activity instances, in the order they are returned, into one row per
		// group key. The key is the task id, or the parent task id when one is set, or the
		// entity's own id when it has no task. Finished entities of one group share a row whose
		// assignee list grows, and each non-flow entity adds its activity id to nextNode of an
		// earlier row.
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		List<HistoricActivityInstanceEntity> entities = new GetHistoricActivityInstanceCmd(procInstId)
				.execute(commandContext);
		// idTaskMap maps each entity id to its group key; targetSourceMap maps each entity id to
		// the group key of its source entity, found only if that source came earlier in the loop.
		Map<Long, Long> idTaskMap = new HashMap<Long, Long>(entities.size());
		Map<Long, Map<String, Object>> taskResultMap = new HashMap<Long, Map<String, Object>>();
		Map<Long, Long> targetSourceMap = new HashMap<Long, Long>(entities.size());
		for (HistoricActivityInstanceEntity entity : entities) {
			Long id = entity.getId();
			Long taskId = entity.getTaskId();
			if (WfUtils.isNotEmpty(taskId)) {
				Long parentTaskId = entity.getParentTaskId();
				if (WfUtils.isNotEmpty(parentTaskId)) {
					taskId = parentTaskId;
				}
			} else {
				taskId = id;
			}
			idTaskMap.put(id, taskId);
			targetSourceMap.put(id, idTaskMap.get(entity.getSourceElementId()));
			String activityType = entity.getActivityType();
			// Sequence-flow entities get no row, but they were already put in both maps, so later
			// nodes can link through them.
			if(!"SequenceFlow".equals(activityType)) {
				// Only finished entities create or extend a row; an unfinished one still adds
				// itself to its source row's nextNode below.
				if(entity.getEndTime() != null ) {
					Map<String, Object> resultItem = new HashMap<String, Object>();
					List<Long> assignee = new ArrayList<Long>();
					// A later entity of an existing group reuses that row, so node id, name and
					// status stay those of the group's first finished entity.
					if (taskResultMap.containsKey(taskId)) {
						resultItem = taskResultMap.get(taskId);
						assignee = (List<Long>) resultItem.get(ASSIGNEE);
					} else {
						String actId = entity.getActivityId();
						String nodeName = process.getFlowElement(actId).getName();
						String status = entity.getExecutionType();
						resultItem.put(NODEID, actId);
						resultItem.put(NODENAME, nodeName);
						resultItem.put(NODETYPE, DefaultPrecomputatorCmd.NODETYPE_NODE);//预计算数据走的是节点方案
						resultItem.put(STATUS, status);
						resultItem.put(EXECUTED, Boolean.TRUE);
						result.add(resultItem);
					}
					
					// The id is appended even if already listed, and the names are rebuilt from
					// the whole list on each append.
					assignee.add(entity.getAssigneeId());
					resultItem.put(ASSIGNEE, assignee);
					resultItem.put(ASSIGNEENAME, WfUtils.getUsersName(assignee));
					taskResultMap.put(taskId, resultItem);
				}

				Long sid = entity.getSourceElementId();
				if(WfUtils.isNotEmpty(sid)) {
					// Two hops back: for node A (id 1, no task, key 1), flow F (id 2, source 1)
					// and node B (id 3, source 2), sid 2 gives key 1, so A's row receives B's
					// activity id.
					Long sTaskId = targetSourceMap.get(sid);
					Map<String, Object> sResultItem = taskResultMap.get(sTaskId);
					if(sResultItem != null) {
						List<String> targetEdges = (List<String>) sResultItem.get(NEXTNODE);
						if(targetEdges == null) {
							targetEdges = new ArrayList<String>();
						}
						// nextNode keeps each target activity id once, in first-seen order;
						// nextNodeName is rebuilt from the full list each time.
						if(!targetEdges.contains(entity.getActivityId())) {
							targetEdges.add(entity.getActivityId());
							sResultItem.put(NEXTNODE, targetEdges);
							sResultItem.put(NEXTNODENAME, getNodeName(process, targetEdges));
						}
					}
				}
			}
		}
		
		return result;
	}

	// 预测数据
	private List<Map<String, Object>> getPreRecord(Process process, IPreComputorRecord record) {
		// Turns each precomputed item that is marked normal and is not a sequence flow into a
		// forecast row, keeping the order of getPcrData.
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		List<IPreComputorRecordItem> data = record.getPcrData();
		for (IPreComputorRecordItem pre : data) {
			Boolean isnormal = pre.getIsNormal();
			String nodeId = pre.getNodeId();
			String nodeType = pre.getNodeType();
			String status = pre.getStatus();
			if (isnormal && !"SequenceFlow".equals(nodeType)) {
				Map<String, Object> resultItem = new HashMap<String, Object>();
				resultItem.put(NODEID, nodeId);
				FlowElement flowNode = process.getFlowElement(nodeId);
				resultItem.put(NODENAME, flowNode.getName());
				List<Long> assignee = pre.getAssignee();
				resultItem.put(ASSIGNEE, assignee);
				String assigneeName = WfUtils.getUsersName(assignee);
				// With no resolved names the row gets a fixed localized notice; otherwise the
				// names fill the localized template.
				if (WfUtils.isEmpty(assigneeName)) {
					resultItem.put(ASSIGNEENAME, ResManager.loadKDString("未计算到预估的参与人。",
							"GetPrecomputatorWithHistoryCmd_0", "bos-wf-engine", new Object[0]));
				} else {
					resultItem.put(ASSIGNEENAME, String.format(ResManager.loadKDString("预估的参与人:%s",
							"GetPrecomputatorWithHistoryCmd_1", "bos-wf-engine", new Object[0]), assigneeName));
				}
				List<String> targetList = pre.getNextNodeId();
				resultItem.put(NEXTNODE, targetList);
				resultItem.put(NEXTNODENAME, getNodeName(process, targetList));
				resultItem.put(NODETYPE, DefaultPrecomputatorCmd.NODETYPE_NODE);//预计算数据走的是节点方案
				resultItem.put(STATUS, status);
				resultItem.put(EXECUTED, Boolean.FALSE);

				//设置扩展属性分组
				if(flowNode instanceof UserTask) {
					resultItem.put("extAttrGroup", BpmnModelUtil.extendAttributeGroupConverterToWF(flowNode));
				}
				
				result.add(resultItem);
			}
		}
		return result;
	}

	/**
	 * Joins node names with commas: ids a and b named X and Y give ",X,Y", and substring(1) drops
	 * the leading comma to give "X,Y". A null or empty list returns the localized "next node not
	 * computed" text.
	 */
	private String getNodeName(Process process, List<String> nodeIds) {
		StringBuilder builder = new StringBuilder();
		FlowElement flowNode;
		if(nodeIds != null) {
			for (String id : nodeIds) {
				flowNode = process.getFlowElement(id);
				builder.append(",").append(flowNode.getName());
			}
			if(builder.length()>0) {
				return builder.substring(1);
			}
		}
		return ResManager.loadKDString("未计算到下一节点", "GetPrecomputatorWithHistoryCmd_2",
					"bos-wf-engine", new Object[0]);

	}
	
	
	/**
	 * Resolves a definition id for the bill by running AddressProcessCmd with the operation key on
	 * the shared command context while ADDRESSSCENSE is set.
	 */
	private Long getProcDefIdByAddress(CommandContext commandContext, String s_opKey, DynamicObject billObj) {
		Long procDefId = 0L;
		logger.debug("GetPrecomputatorWithHistoryCmd.getProcDefIdByAddress opKey is " + s_opKey);
		String businessKey = null;
		try {
			// The business key is built only for the debug message below.
			if(null != billObj && null != billObj.getPkValue()){
			businessKey = String.valueOf(billObj.getPkValue());
			logger.debug(String.format("GetPrecomputatorWithHistoryCmd.getProcDefIdByAddress businessKey is [%s],entityNumber is [%s]", businessKey, billObj.getDataEntityType().getName()));
			}
			// 引擎工作场景
			commandContext.addAttribute(ADDRESSSCENSE, String.valueOf(Boolean.TRUE).toUpperCase());
			AddressProcessCmd addressProcessCmd = new AddressProcessCmd(s_opKey, billObj);
			procDefId = addressProcessCmd.execute(commandContext);
	
		} finally {
			// Removed in finally, so the attribute never stays on the shared context, even when
			// routing throws.
			commandContext.removeAttribute(ADDRESSSCENSE);
		}
		return procDefId;
	}


}
