/*
 * Validates a reject from a user task to one or more nodes inside a fork branch, writes the
 * resulting routing into process variables, and then completes the task through BatchCompleteTask.
 * execute first checks its arguments and loads the task. It refuses the reject if
 * JudgeForkTaskCanRejectCmd reports that another node in the branch has already rejected. It then
 * resolves the decision option's audit type and compares fork-structure strings from the process's
 * fork/join models to choose between a plain reject and a reject into the fork interior. The
 * chosen target ids and routing type travel to BatchCompleteTask in the variables map, together
 * with the audit number and message.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

public class TaskRejectToInnerNodeCmd implements Command<Void> {

	protected Log logger = LogFactory.getLog(TaskRejectToInnerNodeCmd.class);
	
	private Long taskId;
	private Long userId;
	private String decOptionNumber; 
	private String auditMessage;
	/**
	 * Target node keys. Each must have a fork/join model, and no two may share the same fork
	 * structure.
	 */
	private List<String> innerNodeIds;
	private Map<String, Object> variables;
	
	/**
	 * Read only when the routing type stays reject-to-fork-inner and at least one target was
	 * collected; it then stores the current node key under a key built from the target ids.
	 */
	private boolean skipPath;

	public TaskRejectToInnerNodeCmd(Long taskId, Long userId,
			String decOptionNumber, String auditMessage,
			List<String> innerNodeIds,
			boolean skipPath,Map<String, Object> variables) {
		super();
		this.taskId = taskId;
		this.userId = userId;
		this.decOptionNumber = decOptionNumber;
		this.auditMessage = auditMessage;
		this.innerNodeIds = innerNodeIds;
		this.variables = variables;
		this.skipPath = skipPath;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// Every id, the decision number and a non-empty target list are required; variables may be
		// null and is handled below.
		if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(userId) || WfUtils.isEmpty(decOptionNumber)||innerNodeIds == null || 
				innerNodeIds.isEmpty()) {
			logger.warn(String.format("args:%s-%s",innerNodeIds==null ? "" :WfUtils.listToString(innerNodeIds, ","),variables==null? "":SerializationUtils.toJsonString(variables)));
			throw new WFException(WFErrorCode.completedTaskError(),
					String.format(ResManager.loadKDString("参数异常，请检查。", "TaskRejectToInnerNodeCmd_7", "bos-wf-engine", new Object[0])));
		}

		// A map passed in by the caller is not copied, so it receives all of the puts below.
		if (variables == null) {
			variables = new HashMap<String, Object>();
		}
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		if (task == null) {
			logger.warn(String.format("task[%s] not exist!", taskId));
			throw new WFException(WFErrorCode.completedTaskError(),
					String.format(ResManager.loadKDString("任务%s不存在。", "TaskRejectToInnerNodeCmd_1", "bos-wf-engine", new Object[0]), taskId));
		}
		
		// 判断分支内其他节点是否已经驳回。
		String taskDefKey = task.getTaskDefinitionKey();
		boolean otherNodesRejected = new JudgeForkTaskCanRejectCmd(task.getProcessInstanceId(), taskDefKey).execute(commandContext);
		if(otherNodesRejected) {
			logger.info(String.format("other nodes within the current branch have been rejected, so the current node can't be rejected. taskId:%s,userId:%s",taskId,userId));
			throw new WFException(WFErrorCode.completedTaskError(), ResManager.loadKDString("当前节点为分支内部节点，已经有其他分支节点驳回，暂时不能驳回。", "ApprovalPagePluginNew_22", "bos-wf-formplugin", new Object[0]));
		}

		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(task.getProcessInstanceId());
		UserTask ut = (UserTask) process.getFlowElement(taskDefKey);

		String auditType = null;
		// The loop has no break, so if several options share the number, the last one sets
		// auditType and the audit variables.
		for (DecisionOption op : ut.getDecisionOptions()) {
			if (decOptionNumber.equals(op.getNumber())) {
				auditType = op.getAuditType();
				variables.put(VariableConstants.AUDITNAME, new LocaleString(op.getName()));
				variables.put(VariableConstants.AUDITTYPE, op.getAuditType());
			}
		}
		if(WfUtils.isEmpty(auditType)) {
			throw new WFException(WFErrorCode.completedTaskError(), String.format(ResManager.loadKDString("未找到编码为“%s”的决策项。", "TaskRejectToInnerNodeCmd_8", "bos-wf-engine", new Object[0]), decOptionNumber));
		}
		
		// 校验目标节点是否属于同一个拆分节点的不同分支里。
		String nextNodeIds;
		StringBuilder nextNodeId = new StringBuilder();
		// Defaults to a reject into the fork interior. It switches to a plain reject only for a
		// single target on the current node's own path when the audit type is "reject".
		String dynType =VariableConstants.DYNTYPE_REJECTTOFORKINNER;
		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
		NodeForkJoinModel currentNodeModel = models.get(taskDefKey);
		// If the current node has no fork model, no targets are collected. NEXTNODEID and DYNTYPE
		// are then not written, but the AuditTask check below still runs because dynType keeps its
		// default.
		if (currentNodeModel != null) {
			// A "$" is appended so structures are compared with a trailing delimiter. For example,
			// current "A$B" becomes "A$B$", and target "A" matches as "A$".
			String srcStructure = currentNodeModel.getForkStructure() + "$";
			String frokNodeId = null;
			// 遍历校验目标节点编码是否存在 目标节点是否属于同一拆分节点分支
			Set<String> structures = new HashSet<>(innerNodeIds.size());
			for (String innerNodeId : innerNodeIds) {
				NodeForkJoinModel targetNodeModel = models.get(innerNodeId);
				if (targetNodeModel == null) {
					// 节点不存在
					throw new WFException(WFErrorCode.completedTaskError(),
							String.format(ResManager.loadKDString("任务%1$s驳回到分支内部时，找不到%2$s的拆分配置信息。", "TaskRejectToInnerNodeCmd_3", "bos-wf-engine", new Object[0]),
									taskId, innerNodeId));
				}
				String targetStructure = targetNodeModel.getForkStructure();
				if (structures.contains(targetStructure)) {
					// 该分支已经存在
					throw new WFException(WFErrorCode.completedTaskError(),
							String.format(ResManager.loadKDString("相同分支已有节点。", "TaskRejectToInnerNodeCmd_6", "bos-wf-engine", new Object[0]),
									taskId, innerNodeId));
				} else {
					structures.add(targetStructure);
				}
				// 如果当前节点的拆分节点结构信息包含目标节点的拆分节点结构信息，说明属于同一条路径下边，可以考虑动态驳回。
				if (srcStructure.contains(targetStructure + "$")) {
					// The target lies on the current node's own path. Only one target is then
					// allowed. With audit type "reject", the break skips the inner-node and
					// same-fork checks. Other audit types fall through to them.
					if (innerNodeIds.size() > 1) {
						throw new WFException(WFErrorCode.completedTaskError(),
								String.format(ResManager.loadKDString("节点“%s”不属于同一个拆分节点的内部节点。", "TaskRejectToInnerNodeCmd_4", "bos-wf-engine", new Object[0]),
										innerNodeId));						
					} else {
						if ("reject".equals(auditType)) {
							dynType =VariableConstants.DYNTYPE_REJECT;
							nextNodeId.append(innerNodeId).append(',');
							break;
						}
					}
				} else {
					// 目标节点不在当前节点所在路径上，此时当前节点只能驳回。
					if(!"reject".equals(auditType)) {
						throw new WFException(WFErrorCode.completedTaskError(),
								String.format(ResManager.loadKDString("分支内部节点只能驳回。", "TaskRejectToInnerNodeCmd_9", "bos-wf-engine", new Object[0]),
										taskId, innerNodeId));				
					}
				}
				//判断目标节点结构是否包含当前节点的拆分节点结构
				if(!targetStructure.contains(srcStructure)) {
					// The target must sit deeper than the current node's fork. For example,
					// current "A$" and target "A$B" passes, while target "C" fails.
					throw new WFException(WFErrorCode.completedTaskError(),
							String.format(ResManager.loadKDString("节点[%s]非内部节点。", "TaskRejectToInnerNodeCmd_5", "bos-wf-engine", new Object[0]),
									 innerNodeId));	
					
				}
				
				// 多个目标节点须属于同一个拆分节点。
				String tmpForkNodeId = targetNodeModel.getLatestForkNode();
				// The first target fixes the fork node, and every later target must report the
				// same latest fork node.
				if (WfUtils.isEmpty(frokNodeId)) {
					frokNodeId = tmpForkNodeId;
				} else {
					if (frokNodeId != null && !frokNodeId.equals(tmpForkNodeId)) {
						throw new WFException(WFErrorCode.completedTaskError(),
								String.format(ResManager.loadKDString("节点“%s”不属于同一个拆分节点的内部节点。", "TaskRejectToInnerNodeCmd_4", "bos-wf-engine", new Object[0]),
										WfUtils.listToString(innerNodeIds,",")));
					}
				}
				// Each id is followed by a comma; the trailing comma is removed below.
				nextNodeId.append(innerNodeId).append(',');
			}

		}
		// 驳回到分支内部节点只支持审批节点
		if(dynType.equals(VariableConstants.DYNTYPE_REJECTTOFORKINNER) && !"AuditTask".equals(task.getCategory())) {
			// Only tasks of category "AuditTask" may reject into a fork interior; a plain reject
			// is exempt from this check.
			throw new WFException(WFErrorCode.completedTaskError(),
					String.format(ResManager.loadKDString("当前节点非审批节点，不支持驳回到分支。", "TaskRejectToInnerNodeCmd_2", "bos-wf-engine", new Object[0]),
							task.getCategory()));
		}
		
		if(nextNodeId.length() > 0) {
			// 根据参数进行分支动态建立。
			nextNodeIds = nextNodeId.substring(0, nextNodeId.length() - 1);
			variables.put(VariableConstants.NEXTNODEID, nextNodeIds);
			variables.put(VariableConstants.DYNTYPE, dynType);

			// 需要跳过路径时记录当前节点
			if(VariableConstants.DYNTYPE_REJECTTOFORKINNER.equals(dynType) && skipPath)
				variables.put(String.format("%s-%s",nextNodeIds,VariableConstants.NODE_REJECTTOFORKINNERANDSKIP), taskDefKey);
		}

		// The audit number and message are written even when no target ids were recorded.
		variables.put(VariableConstants.AUDITNUMBER, decOptionNumber);
		variables.put(VariableConstants.AUDITMESSAGE, auditMessage);
		// The task is completed as a one-element batch; the variables map carries all the routing
		// decided above.
		new BatchCompleteTask(new Long[] { taskId }, userId, false, variables).execute(commandContext);

		return null;
	}

}
