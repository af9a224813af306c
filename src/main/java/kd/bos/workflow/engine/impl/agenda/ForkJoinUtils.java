/*
 * Decides whether a join node may fire and keeps fork/join bookkeeping as local variables on the
 * process instance execution. Variable keys are built from flow element numbers (via getNumber or
 * getJoinFlagHashCode), a fork's enter cycle and a constant suffix, so each pass through a fork
 * gets its own slots. Fork-side code records the enter cycle and per-branch results
 * (setEnterForkCycle, setForkResult, updateForkResultVar, setJoinNodeRejectKey). meetJoinCondition
 * reads the reject key and the active child executions back to decide if the join proceeds. Most
 * helpers load the BPMN model through the process definition and instance ids of the execution
 * passed in.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.center.ForkNodeRejectListener;

public class ForkJoinUtils {

	/**
	 * Returns true when the join may proceed. With a zero survive count it blocks on a recorded
	 * reject for the paired fork's current cycle, or on any token whose nearest join is this node.
	 * Otherwise fewer arrivals than survivors blocks, e.g. survive 3 and arrived 2 gives false.
	 * Survive 3 and arrived 3 gives true, except for audit flows, which may add a nested-join
	 * check.
	 */
	public static boolean meetJoinCondition(FlowNode joinNode, int noOfShouldSurvive, int noOfArrived, ExecutionEntity execution) {

		if ( noOfShouldSurvive == 0 ) {

			// Fork variables live on the process instance, so reads use it rather than the
			// arriving execution.
			ExecutionEntity procinst = execution.getProcessInstance();
			Process process = ProcessDefinitionUtil.getProcessByProcInstId(execution.getProcessInstanceId());
			Map<String, NodeForkJoinModel> models	= process.getForkJoinModels();
			String joinNodeId = joinNode.getId();
			// The join node must have an entry in the fork/join models, because its paired fork id
			// is read from it next.
			NodeForkJoinModel model = models.get(joinNodeId);
			String forkNodeId	= model.getPairForkNodeId();
			int cycle = ForkJoinUtils.getEnterForkCycle(forkNodeId, procinst);
			String rejectNodeKey = ForkJoinUtils.getJoinNodeRejectKey(forkNodeId, cycle, procinst);
			// A reject recorded for this fork and cycle holds the join, however many branches have
			// arrived.
			if (WfUtils.isNotEmpty(rejectNodeKey)){
				return false;
			}
			List<ExecutionEntity> execs = Context.getCommandContext().getExecutionEntityManager().findChildExecutionsByProcessInstanceId(execution.getProcessInstanceId());
			for (ExecutionEntity exe : execs) {
				// Only active non-scope executions stand for tokens sitting on a node, so scope
				// executions are skipped.
				if (!exe.isScope() && exe.isActive()) {
					NodeForkJoinModel cModel = models.get(exe.getActivityId());
					if ( cModel != null ) {
						// A token whose nearest join is this node is a branch that has not arrived
						// yet.
						if ( joinNodeId.equals(cModel.getLatestJoinNode()) ) {
							return false;
						}
					}
				}
			}
		} else if ( noOfShouldSurvive > noOfArrived ) {
			return false;
		} else if(ModelType.AuditFlow.name().equals(execution.getProcessType())){
			// With the supplementary rules switched off, the count comparison above is enough.
			if(!WfConfigurationUtil.enableForkJoinMeetingSupplementaryRules()){
				return true;
			}
			Process process = ProcessDefinitionUtil.getProcessByProcInstId(execution.getProcessInstanceId());
			if(process == null){
				return true;
			}
			Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
			List<ExecutionEntity> execs = Context.getCommandContext().getExecutionEntityManager().findChildExecutionsByProcessInstanceId(execution.getProcessInstanceId());
			// The hop counter starts at 1, so checkHasNodeNotArrivedJoinNode stops after
			// MEETJOINMAXCIRCLE hops.
			int circle = 1;
			for (ExecutionEntity exe : execs) {
				if (!exe.isScope() && exe.isActive()) {
					// Unlike the zero-count branch, this also follows nested joins. A token inside
					// an inner fork whose inner join leads on to this join still blocks it.
					if(ForkJoinUtils.checkHasNodeNotArrivedJoinNode(joinNode.getId(), exe.getActivityId(), models, circle)){
						return false;
					}
				}
			}
		}

		return true;
	}


	/**
	 * Upper bound on latest-join hops, so a model whose joins point at each other cannot recurse
	 * without end.
	 */
	private static final int MEETJOINMAXCIRCLE = 50;

	/**
	 * Follows the chain of latest join nodes starting at nodeId. Example: node A has latest join
	 * J1, and J1 has latest join J2. Called with J2 and A, it checks A, finds J1, recurses on J1
	 * and finds J2, so it returns true. It returns false on a missing model, a null latest join,
	 * or after the hop limit.
	 */
	private static boolean checkHasNodeNotArrivedJoinNode(String joinNodeId, String nodeId, Map<String, NodeForkJoinModel> models, int circle){
		if(circle > MEETJOINMAXCIRCLE){
			return false;
		}
		NodeForkJoinModel nodeForkJoinModel = models.get(nodeId);
		if(nodeForkJoinModel == null || nodeForkJoinModel.getLatestJoinNode() == null){
			return false;
		}
		if(joinNodeId.equals(nodeForkJoinModel.getLatestJoinNode())){
			return true;
		}else{
			return checkHasNodeNotArrivedJoinNode(joinNodeId, nodeForkJoinModel.getLatestJoinNode(), models, circle + 1);
		}
	}

	public static void setJoinNodeRejectKey(String forkNodeId, int cycle, ExecutionEntity proinst, String joinNodeRejectKey) {
		// Key layout is forkNumber_cycle_suffix. getJoinNodeRejectKey and removeJoinNodeRejectKey
		// build the same string and must stay in step with it.
		String key = String.format("%s_%s_%s", getNumber(forkNodeId, proinst), cycle, VariableConstants.FORK_REJECTKEY);
		proinst.setVariableLocal(key, joinNodeRejectKey);
	}
	/**
	 * 取出拒绝节点Id
	 * @param forkNodeId
	 * @param cycle
	 * @param proinst
	 * @return
	 */
	public static String getJoinNodeRejectKey(String forkNodeId, int cycle, ExecutionEntity proinst) {
		String key = String.format("%s_%s_%s", getNumber(forkNodeId, proinst), cycle, VariableConstants.FORK_REJECTKEY);
		return (String)proinst.getVariableLocal(key);
	}
	
	/**
	 * 删除拒绝key
	 * @param forkNodeId
	 * @param cycle
	 * @param proinst
	 */
	public static void removeJoinNodeRejectKey(String forkNodeId, int cycle, ExecutionEntity proinst){
		removeJoinNodeRejectKey( forkNodeId,  cycle,  proinst,  false);	
	}

	/**
	 * 删除拒绝key
	 * @param forkNodeId
	 * @param cycle
	 * @param proinst
	 * @param deleteHistory 是否删除历史变量数据
	 */
	public static void removeJoinNodeRejectKey(String forkNodeId, int cycle, ExecutionEntity proinst, boolean deleteHistory){
		String key = String.format("%s_%s_%s", getNumber(forkNodeId, proinst), cycle, VariableConstants.FORK_REJECTKEY);
		// The persisted variable row is looked up by process instance id and key name, and only
		// the first match is deleted. Its id is read before deletion so the historic variable with
		// that id can also be removed when asked.
		QFilter filter = new QFilter("processInstanceId","=", proinst.getId());
		QFilter f	= new QFilter("name","=",key);
		List<VariableInstanceEntity> vs	= Context.getCommandContext().getVariableInstanceEntityManager().findByQueryFilters(new QFilter[]{filter,f});
		if ( ! vs.isEmpty()) {
			Long id	= vs.get(0).getId();
			Context.getCommandContext().getVariableInstanceEntityManager().delete(vs.get(0));
			if (deleteHistory) {
				Context.getCommandContext().getHistoricVariableInstanceEntityManager().delete(id);	
			}
		}
	}
	
	/**
	 * 取得执行节点进入分支时的循环周期次数
	 * @param forkNodeId
	 * @param proinst
	 * @return
	 */
	public static int getEnterForkCycle(String forkNodeId, ExecutionEntity proinst){
		// An unset value reads as cycle 0, which setForkResult(FlowNode, ...) treats as the fork
		// not having been entered. A stored value is cast to int, so it must be an Integer.
		if (proinst.getVariableLocal(getNumber(forkNodeId, proinst) + "_" + "forkNodeEnterCycle") == null) {
			return 0;
		}
		return (int)proinst.getVariableLocal(getNumber(forkNodeId, proinst) + "_" + "forkNodeEnterCycle");
	}
	
	/**
	 * 设置执行节点进入分支时的循环周期次数
	 * @param forkNodeId
	 * @param proinst
	 * @param cycle
	 */
	public static void setEnterForkCycle(String forkNodeId, ExecutionEntity proinst, int cycle){
		proinst.setVariableLocal(getNumber(forkNodeId, proinst) + "_" + "forkNodeEnterCycle", cycle);
	}
	
	/**
	 * 删除执行节点进入分支时的循环周期次数
	 * @param forkNodeId
	 * @param proinst
	 */
	public static void removeEnterForkCycle(String forkNodeId, ExecutionEntity proinst){
		proinst.removeVariableLocal(getNumber(forkNodeId, proinst) + "_" + "forkNodeEnterCycle");
	}

	/**
	 * 取得目标节点 在某次循环分支流时的结果
	 * @param forkNodeId
	 * @param targetNodeId
	 * @param cycle 循环次数
	 * @param proinst
	 * @return
	 */
	public static String getItemForkResult(String forkNodeId, String targetNodeId, int cycle, ExecutionEntity proinst){

		//为了兼容历史数据，如果是目标节点为空，则取旧的key
		String mapKey = null;
		// With a target, the key is forkNumber_targetNumber_cycle_suffix. Without one, it is the
		// fork-level key that the older format also uses.
		if ( WfUtils.isNotEmpty(targetNodeId) ) {
			mapKey = String.format("%s_%s_%s_%s", getNumber(forkNodeId, proinst), getNumber(targetNodeId, proinst), cycle, VariableConstants.FORK_RESULT);
		} else {
			mapKey	= String.format("%s_%s_%s", getNumber(forkNodeId, proinst), cycle, VariableConstants.FORK_RESULT);
		}
		String val	= (String)proinst.getVariableLocal(mapKey);
		// Fallback for the older format: a JSON map stored under the fork-level key. The first
		// entry whose key contains the raw targetNodeId supplies the value. For example, map
		// {"X_Task1":"reject"} with target "Task1" gives "reject".
		if ( WfUtils.isEmpty(val)  ) {
			//兼容老版本的分支流的结果存储方式
			String oldMapKey	= String.format("%s_%s_%s", getNumber(forkNodeId, proinst), cycle, VariableConstants.FORK_RESULT);
			String json	= (String)proinst.getVariableLocal(oldMapKey);
			Map<String, String> resultMap	= null;
			// An empty or missing JSON string leaves the map empty, so val stays as it was read.
			if (WfUtils.isEmpty(json)) { 
				resultMap	= new HashMap<String, String>();	
			} else {
				resultMap	= SerializationUtils.fromJsonString(json, Map.class);
			}
			if (resultMap != null && resultMap.size() > 0) {
				for (Map.Entry<String, String> entry : resultMap.entrySet() ) {
					String key	= entry.getKey();
					if (key.indexOf(targetNodeId) > -1) {							
						val	= entry.getValue();
						break;
						
					}
				}
			}
		}
		return val;
	}
	
	
	/**
	 * 设置分支流的结果
	 * @param forkNodeId
	 * @param targetNodeId
	 * @param cycle
	 * @param proinst
	 * @param val
	 */
	public static void setForkResult(String forkNodeId, String targetNodeId, int cycle, ExecutionEntity proinst, Object val){

		String mapKey	= null;
		// An empty target writes the fork-level key, the same slot that removeForkResult deletes
		// and the older-format fallback reads.
		if (WfUtils.isNotEmpty(targetNodeId)) {
			mapKey = String.format("%s_%s_%s_%s", getNumber(forkNodeId, proinst), getNumber(targetNodeId, proinst), cycle, VariableConstants.FORK_RESULT);
		} else {
			mapKey = String.format("%s_%s_%s", getNumber(forkNodeId, proinst), cycle, VariableConstants.FORK_RESULT);

		}
		proinst.setVariableLocal(mapKey, val);

	}

	/**
	 * 删除主分支流的结果
	 * @param forkNodeId
	 * @param cycle
	 * @param proinst
	 */
	public static void removeForkResult(String forkNodeId, int cycle, ExecutionEntity proinst){
		// Only the fork-level key is removed; per-target result keys for this cycle stay in place.
		String forkResultKey = String.format("%s_%s_%s", getNumber(forkNodeId, proinst), cycle, VariableConstants.FORK_RESULT);
		proinst.removeVariableLocal(forkResultKey);
	}

	/**
	 * 取得需要存活的个数
	 * @param joinFlag
	 * @param proinst
	 */
	public static Object getNoOfShouldSurvive(String joinFlag, ExecutionEntity proinst){
		// Returns null when the counter was never set; the value is returned as Object for the
		// caller to cast.
		return proinst.getVariableLocal(getJoinFlagHashCode(joinFlag, proinst) + "_" + "noOfShouldSurvive_forkOut");
	}

	/**
	 * 设置需要存活的个数
	 * @param joinFlag
	 * @param proinst
	 * @param noOfShouldSurvive
	 */
	public static void setNoOfShouldSurvive(String joinFlag, ExecutionEntity proinst, int noOfShouldSurvive){
		proinst.setVariableLocal(getJoinFlagHashCode(joinFlag, proinst) + "_" + "noOfShouldSurvive_forkOut", noOfShouldSurvive);
	}

	/**
	 * 删除需要存活的个数
	 * @param joinFlag
	 * @param proinst
	 */
	public static void removeNoOfShouldSurvive(String joinFlag, ExecutionEntity proinst){
		proinst.removeVariableLocal(getJoinFlagHashCode(joinFlag, proinst) + "_" + "noOfShouldSurvive_forkOut");
	}


	/**
	 * 取得已到达的个数
	 * @param joinFlag
	 * @param proinst
	 * @return
	 */
	public static Object getNoOfArrived(String joinFlag, ExecutionEntity proinst){
		return proinst.getVariableLocal(getJoinFlagHashCode(joinFlag, proinst) + "_" + "noOfArrived");
	}

	/**
	 * 设置已到达的个数
	 * @param joinFlag
	 * @param proinst
	 * @param noOfArrived
	 */
	public static void setNoOfArrived(String joinFlag, ExecutionEntity proinst, int noOfArrived){
		proinst.setVariableLocal(getJoinFlagHashCode(joinFlag, proinst) + "_" + "noOfArrived", noOfArrived);
	}

	/**
	 * 删除已到达的个数
	 * @param joinFlag
	 * @param proinst
	 */
	public static void removeNoOfArrived(String joinFlag, ExecutionEntity proinst){
		proinst.removeVariableLocal(getJoinFlagHashCode(joinFlag, proinst) + "_" + "noOfArrived");
	}


	/**
	 * 取得首个进入汇聚节点的执行实例
	 * @param joinFlag
	 * @param proinst
	 * @return
	 */
	public static Object getFirstEnterJoinExecution(String joinFlag, ExecutionEntity proinst){
		return proinst.getVariableLocal(getJoinFlagHashCode(joinFlag, proinst) + "_" + "firstEnterJoinNodeExecution");
	}

	/**
	 * 设置首个进入汇聚节点的执行实例
	 * @param joinFlag
	 * @param proinst
	 * @param executionId
	 */
	public static void setFirstEnterJoinExecution(String joinFlag, ExecutionEntity proinst, Long executionId){
		proinst.setVariableLocal(getJoinFlagHashCode(joinFlag, proinst) + "_" + "firstEnterJoinNodeExecution", executionId);
	}

	/**
	 * 删除首个进入汇聚节点的执行实例
	 * @param joinFlag
	 * @param proinst
	 */
	public static void removeFirstEnterJoinExecution(String joinFlag, ExecutionEntity proinst){
		proinst.removeVariableLocal(getJoinFlagHashCode(joinFlag, proinst) + "_" + "firstEnterJoinNodeExecution");
	}

	public static String getJoinFlag(DelegateExecution execution, String flowNodeId){

		// The join flag comes from the history record of the execution's current activity
		// instance, not from the flow node.
		HistoricActivityInstanceEntity actInst = Context.getCommandContext().getHistoricActivityInstanceEntityManager().findById(execution.getCurrentActInstId());
		return actInst.getJoinFlag();
	}

	public static String getNumber(String nodeId, ExecutionEntity proinst){
		
		// "MAIN" is a pseudo node id for the main branch and has no flow element, so it is used
		// as-is in keys.
		if ( "MAIN".equals(nodeId) ) {
			return nodeId;
		}
		BpmnModel bp	= ProcessDefinitionUtil.getBpmnModel(proinst.getProcessDefinitionId(), proinst.getProcessInstanceId());		 
		FlowElement elem = bp.getMainProcess().getFlowElement(nodeId);
		if (elem != null) {
			return elem.getNumber();
		}
		// An id not found in the main process yields an empty number, so keys built from it start
		// with the separator.
		return "";
	}


	/**
	 * The join flag has three '$'-separated parts. The first and third are element ids replaced by
	 * their numbers, and the middle part is kept. For example, "F1$2$J1", with numbers nF and nJ,
	 * becomes "nF$2$nJ". An empty flag gives "".
	 */
	public static String getJoinFlagHashCode(String joinFlag, ExecutionEntity proinst) {
		if (WfUtils.isEmpty(joinFlag)){
			return "";
		}
		Process process = ProcessDefinitionUtil.getBpmnModel(proinst.getProcessDefinitionId(), proinst.getProcessInstanceId()).getMainProcess();
		String[] brachers = joinFlag.split("\\$");
		StringBuilder sb = new StringBuilder();
		sb.append(process.getFlowElement(brachers[0]).getNumber()).append("$").append(brachers[1]).append("$").append(process.getFlowElement(brachers[2]).getNumber());
		return sb.toString();
	}

	/**
	 * Marks the join of the paired fork as rejected when any outgoing branch of that fork has
	 * result "reject" in the current enter cycle. The stored value "JOIN_" plus the fork id is
	 * what meetJoinCondition later sees as non-empty.
	 */
	public static void setJoinNodeRejectKey(Process process, FlowNode curNode, ExecutionEntity proinst)
	{
		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
		NodeForkJoinModel model	= models.get(curNode.getId());
		String forkNodeId		= model.getPairForkNodeId();
		int enterCycle			= ForkJoinUtils.getEnterForkCycle(forkNodeId, proinst);
		FlowNode forkNode				= (FlowNode)process.getFlowElement(forkNodeId);
		// A fork id that does not resolve to an element leaves the reject key untouched.
		if (forkNode == null) {
			return;
		}
		List<SequenceFlow> outFlows	= forkNode.getOutgoingFlows();
		for (SequenceFlow flow : outFlows ) {
			// Results are looked up per target element id, the same ids that
			// setForkResult(FlowNode, ...) writes.
			if ("reject".equals(ForkJoinUtils.getItemForkResult(forkNodeId, flow.getTargetRef(), enterCycle, proinst))) {
				String joinNodeRejectKey = "JOIN_" + forkNodeId;
				ForkJoinUtils.setJoinNodeRejectKey(forkNodeId, enterCycle, proinst, joinNodeRejectKey);
				break;
			}
		}
	}

	/**
	 * Applies only when the enclosing fork's pass type after an inner reject is "all". If the
	 * current node leaves its fork structure for a target in a different structure, and that
	 * target is not its own latest join, the listener ends the sibling branches with "reject".
	 */
	public static void markOtherBranchsEnd(Process process, FlowNode curNode, ExecutionEntity execution, List<SequenceFlow> outgoingSequenceFlows)
	{
		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
		NodeForkJoinModel model	= models.get(curNode.getId());
		if (model != null) {
			String forkNodeId	= model.getLatestForkNode();
			if ( WfUtils.isNotEmpty(forkNodeId) ) {
				if ("all".equals(((FlowNode)process.getFlowElement(forkNodeId)).getPassTypeAfterInnerReject())) {
					// Only the first outgoing flow is examined, so the list must not be empty.
					String targetNodeId	= outgoingSequenceFlows.get(0).getTargetFlowElement().getId();
					NodeForkJoinModel targetModel	= models.get(targetNodeId);
					if (model.getForkStructure()!= null &&( targetModel!= null && (! model.getForkStructure().equals(targetModel.getForkStructure())) && ! targetNodeId.equals(model.getLatestJoinNode()))) {
						ForkNodeRejectListener.markOtherBranchsEnd(Context.getCommandContext(), execution, execution.getProcessInstanceId(), curNode.getId(), targetNodeId, "","reject");
					}
				}
			}
		}
	}

	/**
	 * 更新当前节点所在分支的结果变量
	 * @param flowNode
	 * @param proinst
	 * @param process
	 * @param auditType
	 * @param nextNodeId
	 */
	public static void updateForkResultVar(FlowNode flowNode, ExecutionEntity proinst, Process process, String auditType, String nextNodeId){

		// 无需处理重置信息的类型
		if ( WfUtils.isEmpty(auditType)) {
			return;
		}
		// 处理当前节点分支结果信息
		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
		// Stores auditType as the result of the current node's branch. The branch is named by the
		// last '$' segment of the fork structure, so structure "F1$Task2" gives target "Task2". A
		// node outside any fork is stored under "MAIN" with cycle 0.
		NodeForkJoinModel model	= models.get(flowNode.getId());
		if (model != null ) {
			String structure		= model.getForkStructure();
			String forkNodeId		= model.getLatestForkNode();
			//主分支单独处理
			forkNodeId				= WfUtils.isEmpty(forkNodeId) ? "MAIN" : forkNodeId;
			int enterCycle			= "MAIN".equals(forkNodeId) ? 0 : ForkJoinUtils.getEnterForkCycle(forkNodeId, proinst);
			String forkFirstNode	= "";
			if ( structure != null && structure.lastIndexOf('$') > -1 ) {
				forkFirstNode		= structure.substring(structure.lastIndexOf('$')+1);
			}
			ForkJoinUtils.setForkResult(forkNodeId, forkFirstNode, enterCycle, proinst, auditType);
			// A reject inside a real fork records the current node id as the reject key, which
			// holds the join in meetJoinCondition.
			if ( ! "MAIN".equals(forkNodeId) && ("reject".equals(auditType) || "forceReject".equals(auditType))) {
				//如果下一节点仍在当前分支结构内，则不赋值
				boolean flag	= true;
				if (WfUtils.isNotEmpty(nextNodeId)) {
					// nextNodeId may hold several comma-separated ids. Any one whose fork
					// structure contains the current structure means the flow stays inside the
					// branch, so no reject key is set.
					String[] nextNodeIds = nextNodeId.split("\\,");
					for (String nnid : nextNodeIds) {
						NodeForkJoinModel nm = models.get(nnid);
						if (nm != null && nm.getForkStructure() != null && structure != null && nm.getForkStructure().contains(structure)){
							flag = false;
							break;
						}
					}
				}
				if (flag) {
					ForkJoinUtils.setJoinNodeRejectKey(forkNodeId, enterCycle, proinst, flowNode.getId());
				}
			}
		}
	}

	/**
	 * 设置分支节点各出线目标的结果：已选出线为emptyVal，其余为forkResult_notIn
	 * @param flowNode
	 * @param outgoingSequenceFlows
	 * @param proinst
	 */
	public static void setForkResult(FlowNode flowNode, List<SequenceFlow> outgoingSequenceFlows, ExecutionEntity proinst)
	{
		// Nothing is written while the fork's enter cycle is 0. Otherwise chosen flows get the
		// empty-value marker and the rest get the not-in marker, keyed by target element id.
		int enterCycle		= ForkJoinUtils.getEnterForkCycle(flowNode.getId(), proinst);
		if ( enterCycle > 0 ) {
			for (SequenceFlow s : flowNode.getOutgoingFlows()) {
				if (outgoingSequenceFlows.contains(s)) {
					ForkJoinUtils.setForkResult(flowNode.getId(), s.getTargetFlowElement().getId(), enterCycle, proinst, VariableConstants.FORK_RESULT_EMPTYVAL);
				} else {
					ForkJoinUtils.setForkResult(flowNode.getId(), s.getTargetFlowElement().getId(), enterCycle, proinst, VariableConstants.FORK_RESULT_NOTIN);
				}
			}
		}
	}

	public static boolean isForkNode(FlowNode flowNode) {
		// A null fork flag counts as false. The node must also leave only when all branches meet
		// to count as a fork.
		return flowNode.getFork() != null && flowNode.getFork() && FlowNode.OUTSET_LEAVEWHENALLMEET.equals(flowNode.getOutSet());
	}

	public static boolean isJoinNode(FlowNode flowNode) {
		// A null join flag counts as false. The node must also enter only when all branches arrive
		// to count as a join.
		return flowNode.getJoin() != null && flowNode.getJoin() && FlowNode.INSET_ENTERWHENALLARRIVE.equals(flowNode.getInSet());
	}
}
