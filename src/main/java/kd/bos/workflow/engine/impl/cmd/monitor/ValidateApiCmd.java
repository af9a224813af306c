/*
 * Pre-checks a workflow management operation named by type and returns null when it may proceed,
 * or otherwise an EngineAPIExceptionEnum code string. For suspend, revoke, abort, jump, jumpView
 * and preComputor, id is a process instance id. For addsign and addsignView it is a task id. The
 * instance checks share checkEndOrRun, which reduces state to a number; each caller maps that
 * number to its own codes and may add a suspension check. The constructors match the operations:
 * srcId and destId serve jump, and addSignInfo serves addsign. A valid jump on a suspended
 * instance returns the literal "suspended".
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetJumpNodesCmd;
import kd.bos.workflow.engine.impl.cmd.task.AddSignConstant;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class ValidateApiCmd implements Command<String>, Serializable {
	private static final long serialVersionUID = -6869674312929218681L;
	private Long id;
	private String type;
	private String srcId;
	private String destId;
	private AddSignInfo addSignInfo;

	public ValidateApiCmd(Long id, String type) {
		this.id = id;
		this.type = type;
	}

	public ValidateApiCmd(Long id, String type, String srcId, String destId) {
		this.id = id;
		this.type = type;
		this.srcId = srcId;
		this.destId = destId;
	}

	public ValidateApiCmd(Long id, String type, AddSignInfo addSignInfo) {
		this.id = id;
		this.type = type;
		this.addSignInfo = addSignInfo;
	}

	@Override
	public String execute(CommandContext commandContext) {
		// A missing id or type gets the generic check code before dispatch; an unrecognised type
		// gets the same code in the default branch.
		if (id == null || type == null) {
			return EngineAPIExceptionEnum.CHECKERRORCODE.getCode();
		}

		switch (type) {
			case "suspend":
				return checkSuspended(commandContext);
			case "revoke":
				return checkRevokeSuspended(commandContext);
			case "abort":
				return checkAbort(commandContext);
			case "jump":
				return checkJump(commandContext);
			case "preComputor":
				return checkPreComputor(commandContext);
			case "addsign":
				return checkAddsign(commandContext);
			case "addsignView":
				return checkAddsignView(commandContext);
			case "jumpView":
				return checkJumpView(commandContext);
			default:
				return EngineAPIExceptionEnum.CHECKERRORCODE.getCode();
		}

	}

	/**
	 * Returns 1 when the historic instance or the child execution list is null. It returns 2 when
	 * any listed execution is its own process instance (id equals process instance id) with
	 * process type BizFlow, compared ignoring case. It returns 3 when the historic end time is
	 * set, 4 when RuntimeUtil reports the instance running or retrying, and 0 otherwise. The order
	 * matters: an ended business-flow instance yields 2, not 3.
	 */
	private int checkEndOrRun(CommandContext commandContext, Long processInstanceId) {
		HistoricProcessInstance hp = commandContext.getHistoricProcessInstanceEntityManager()
				.findById(processInstanceId);
		List<ExecutionEntity> executionList = commandContext.getExecutionEntityManager()
				.findChildExecutionsByProcessInstanceId(processInstanceId);
		if (hp == null || executionList == null) {
			return 1;
		}
		for (ExecutionEntity executionEntity : executionList) {
			if ((executionEntity.getId().equals(executionEntity.getProcessInstanceId())
					&& (ModelType.BizFlow.name().equalsIgnoreCase(executionEntity.getProcessType())))) {
				return 2;
			}
		}

		if (hp.getEndTime() != null) {
			return 3;
		}

		if (RuntimeUtil.isRunning(commandContext, processInstanceId)
				|| RuntimeUtil.isRetring(commandContext, processInstanceId)) {
			return 4;
		}
		return 0;

	}

	/**
	 * Suspending is allowed only after check 0 and only if the execution is not already in the
	 * SUSPENDED state.
	 */
	private String checkSuspended(CommandContext commandContext) {
		Long processInstanceId = this.id;
		int check = checkEndOrRun(commandContext, processInstanceId);
		switch (check) {
			case 1:
				return EngineAPIExceptionEnum.NOTEXIETRRORCODE.getCode();
			case 2:
				return EngineAPIExceptionEnum.BUSINESSERRORCODE.getCode();
			case 3:
				return EngineAPIExceptionEnum.FINISHERRORCODE.getCode();
			case 4:
				return EngineAPIExceptionEnum.RUNERRORCODE.getCode();
			default:
				ExecutionEntity executionEntity = commandContext.getExecutionEntityManager()
						.findById(processInstanceId);
				if (ManagementConstants.SUSPENDED.getStateCode().equals(executionEntity.getSuspensionState())) {
					return EngineAPIExceptionEnum.ALREADYERRORCODE.getCode();
				} else {
					return null;
				}
		}

	}

	/**
	 * The inverse of checkSuspended: cancelling a suspension requires the execution to be in the
	 * SUSPENDED state, otherwise the revoke-already code is returned.
	 */
	private String checkRevokeSuspended(CommandContext commandContext) {
		Long processInstanceId = this.id;
		int check = checkEndOrRun(commandContext, processInstanceId);
		switch (check) {
			case 1:
				return EngineAPIExceptionEnum.NOTEXIETRRORCODE.getCode();
			case 2:
				return EngineAPIExceptionEnum.REVOKEBUSINESSERRORCODE.getCode();
			case 3:
				return EngineAPIExceptionEnum.REVOKEFINISHERRORCODE.getCode();
			case 4:
				return EngineAPIExceptionEnum.REVOKERUNERRORCODE.getCode();

			default:
				ExecutionEntity executionEntity = commandContext.getExecutionEntityManager()
						.findById(processInstanceId);
				if (!ManagementConstants.SUSPENDED.getStateCode().equals(executionEntity.getSuspensionState())) {
					return EngineAPIExceptionEnum.REVOKEALREADYERRORCODE.getCode();
				} else {
					return null;
				}
		}

	}

	/**
	 * Abort has no suspension check, so a suspended instance that passes checkEndOrRun is allowed.
	 */
	private String checkAbort(CommandContext commandContext) {
		Long processInstanceId = this.id;
		int check = checkEndOrRun(commandContext, processInstanceId);
		switch (check) {
			case 1:
				return EngineAPIExceptionEnum.NOTEXIETRRORCODE.getCode();
			case 2:
				return EngineAPIExceptionEnum.ABORTEBUSINESSERRORCODE.getCode();
			case 3:
				return EngineAPIExceptionEnum.ABORTFINISHERRORCODE.getCode();
			case 4:
				return EngineAPIExceptionEnum.ABORTRUNERRORCODE.getCode();

			default:
				return null;
		}

	}

	/**
	 * Shares the SKIP codes with checkJump but stops after checkEndOrRun, without checking source
	 * or destination nodes or suspension.
	 */
	private String checkJumpView(CommandContext commandContext) {
		Long processInstanceId = this.id;
		int check = checkEndOrRun(commandContext, processInstanceId);
		switch (check) {
			case 1:
				return EngineAPIExceptionEnum.NOTEXIETRRORCODE.getCode();
			case 2:
				return EngineAPIExceptionEnum.SKIPBUSINESSERRORCODE.getCode();
			case 3:
				return EngineAPIExceptionEnum.SKIPFINISHERRORCODE.getCode();
			case 4:
				return EngineAPIExceptionEnum.SKIPRUNERRORCODE.getCode();
			default:
				return null;
		}

	}

	private String checkJump(CommandContext commandContext) {
		Long processInstanceId = this.id;
		// Both node ids are required before any lookup is made.
		if (destId == null || srcId == null) {
			return EngineAPIExceptionEnum.CHECKERRORCODE.getCode();
		}

		int check = checkEndOrRun(commandContext, processInstanceId);
		switch (check) {
			case 1:
				return EngineAPIExceptionEnum.NOTEXIETRRORCODE.getCode();
			case 2:
				return EngineAPIExceptionEnum.SKIPBUSINESSERRORCODE.getCode();
			case 3:
				return EngineAPIExceptionEnum.SKIPFINISHERRORCODE.getCode();
			case 4:
				return EngineAPIExceptionEnum.SKIPRUNERRORCODE.getCode();
			default:
				// The source must equal, ignoring case, the "value" of the first entry from
				// GetJumpNodesCmd. For example, srcId "audit1" matches value "AUDIT1"; an empty or
				// null list fails.
				List<Map<String, Object>> jumpNodes = new GetJumpNodesCmd(processInstanceId).execute(commandContext);
				if (jumpNodes == null || jumpNodes.isEmpty()
						|| !srcId.equalsIgnoreCase((String) jumpNodes.get(0).get("value"))) {
					return EngineAPIExceptionEnum.SRCNODEERRORCODE.getCode();
				} else {
					WorkflowService service = ServiceFactory.getService(WorkflowService.class);
					// The execution is loaded by entity name "wf_execution" through the repository
					// service. A missing execution or model is reported as a destination error,
					// not a not-exists error.
					ExecutionEntity execution = (ExecutionEntity) service.getRepositoryService()
							.findEntityById(processInstanceId, "wf_execution");
					if (execution == null) {
						return EngineAPIExceptionEnum.DESTNODEERRORCODE.getCode();
					} else {
						BpmnModel bpmnModel = service.getRepositoryService().getBpmnModel(
								execution.getProcessDefinitionId(), execution.getSchemeId(), processInstanceId);
						if (bpmnModel == null) {
							return EngineAPIExceptionEnum.DESTNODEERRORCODE.getCode();
						} else {
							// 流程实例存在节点，判断节点是否存在
							List<FlowElement> destJumpNodes = this
									.filterOptionalNodes(BpmnModelUtil.getJumpNodes(bpmnModel, srcId));
							if (destJumpNodes.isEmpty()) {
								return EngineAPIExceptionEnum.DESTNODEERRORCODE.getCode();
							}
							boolean isNotDestId = true;
							for (FlowElement flowElement : destJumpNodes) {
								if (destId.equalsIgnoreCase(flowElement.getId())) {
									isNotDestId = false;
									break;
								}
							}
							if (isNotDestId) {
								return EngineAPIExceptionEnum.DESTNODEERRORCODE.getCode();
							}

							// 挂起的流程实例返回 suspended
							ExecutionEntity executionEntity = commandContext.getExecutionEntityManager()
									.findById(processInstanceId);
							// The only non-null result of this method that is not an
							// EngineAPIExceptionEnum code; it signals a valid jump on a suspended
							// instance.
							if (ManagementConstants.SUSPENDED.getStateCode()
									.equals(executionEntity.getSuspensionState())) {
								return "suspended";
							}
							return null;
						}
					}
				}
		}
	}

	/**
	 * Keeps the input order and drops every StartEvent; an empty input gives an empty list.
	 */
	private List<FlowElement> filterOptionalNodes(List<FlowElement> nodesWithoutFilter) {
		List<FlowElement> filterNodes = new ArrayList<>(nodesWithoutFilter.size());

		for (FlowElement node : nodesWithoutFilter) {
			if (node instanceof StartEvent) {// 过滤开始节点
				continue;
			}
			filterNodes.add(node);
		}

		return filterNodes;
	}

	/**
	 * Case 4 is not mapped here, so a running or retrying instance falls to the default and is
	 * judged only on suspension.
	 */
	private String checkPreComputor(CommandContext commandContext) {
		Long processInstanceId = this.id;
		int check = checkEndOrRun(commandContext, processInstanceId);
		switch (check) {
			case 1:
				return EngineAPIExceptionEnum.NOTEXIETRRORCODE.getCode();
			case 2:
				return EngineAPIExceptionEnum.PREBUSINESSERRORCODE.getCode();
			case 3:
				return EngineAPIExceptionEnum.PREFINISHERRORCODE.getCode();
			default:
				ExecutionEntity executionEntity = commandContext.getExecutionEntityManager()
						.findById(processInstanceId);
				if (ManagementConstants.SUSPENDED.getStateCode().equals(executionEntity.getSuspensionState())) {
					return EngineAPIExceptionEnum.PRESUSPANDERRORCODE.getCode();
				} else {
					return null;
				}
		}
	}

	/**
	 * Checks run in a fixed order and the first failure's code is returned. The order is: request
	 * shape, users, deal-type combination, task history, coordinate record, runtime task, process
	 * type, delegation, node type, countersign flag, then before/after rules.
	 */
	private String checkAddsign(CommandContext commandContext) {
		Long taskId = this.id;
		// Must come first: the user and combination checks below dereference addSignInfo and its
		// user list without null checks.
		if (checkAddsignMsg()) {
			return EngineAPIExceptionEnum.CHECKERRORCODE.getCode();
		}
		if (this.checkAddsignUser()) {
			return EngineAPIExceptionEnum.ADDSIGNUSERERRORCODE.getCode();
		}
		if (this.checkAddsignMsgCombine()) {
			return EngineAPIExceptionEnum.ADDSIGNCOMERRORCODE.getCode();
		}

		// Existence is tested against the history table. A task found there but not returned by
		// the task entity manager below gets the suspend code.
		if (!QueryServiceHelper.exists("wf_hitaskinst", taskId)) {
			return EngineAPIExceptionEnum.ADDSIGNNOIDERRORCODE.getCode();
		}

		// 协调
		List<Long> idList = new ArrayList<>();
		// The coordinate-record helper takes a list, so the single task id is wrapped.
		idList.add(taskId);
		boolean coordinateRecored = CoordinateRecordUtil.getIsContainCoordinateRecored(idList);
		if (coordinateRecored) {
			return EngineAPIExceptionEnum.ADDSIGNCOORDINATEERRORCODE.getCode();
		}

		// 执行中的任务Id
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		// A suspension state of "2" is treated as suspended here; a null task gets the same code.
		if (task == null || "2".equals(task.getSuspensionState())) {
			return EngineAPIExceptionEnum.ADDSIGNSUSPENDERRORCODE.getCode();
		}

		// 业务流
		if (task.getProcessType() == null
				|| ModelType.BizFlow.name().equalsIgnoreCase(task.getProcessType())) {
			return EngineAPIExceptionEnum.ADDSIGNBUSINESSERRORCODE.getCode();
		}

		// Rejected when TaskDelegateUtil reports the task as delegated for the current user.
		if (TaskDelegateUtil.isDelegateTask(taskId, RequestContext.get().getCurrUserId())) {
			return EngineAPIExceptionEnum.ADDSIGNTOERRORCODE.getCode();
		}

		// 任务节点类型为人工任务
		BpmnModel bpmnModel = new GetBpmnModelCmd(task.getProcessDefinitionId(), task.getProcessInstanceId())
				.execute(commandContext);
		// A null model gives a null element, which fails the instanceof test and yields the
		// audit-node code.
		FlowElement element = bpmnModel == null ? null : bpmnModel.getFlowElement(task.getTaskDefinitionKey());
		if (!(element instanceof AuditTask)) {
			return EngineAPIExceptionEnum.ADDSIGNAUDITERRORCODE.getCode();
		}

		// 节点允许加签
		AuditTask auditTask = (AuditTask) element;
		if (!auditTask.isCountersigned()) {
			return EngineAPIExceptionEnum.ADDSIGNALLOWERRORCODE.getCode();
		}
		// 当前节点后加签
		if (AddSignConstant.ADDSIGNAFTER.equals(this.addSignInfo.getAddSignType())) {
			return this.checkAfter(element);
		}

		// 当前节点前加签
		if (AddSignConstant.ADDSIGNBEFORE.equals(this.addSignInfo.getAddSignType())) {
			return this.checkBefore(element, task);
		}

		return null;
	}

	private String checkAfter(FlowElement element) {
		// Adding signers after the current node is refused when that node is a YunzhijiaTask.
		if (element instanceof YunzhijiaTask) {
			return EngineAPIExceptionEnum.ADDSIGNALLERRORCODE.getCode();
		}
		return null;
	}

	private String checkBefore(FlowElement element, TaskEntity task) {
		FlowNode flowNode = (FlowNode) element;
		// Adding signers before is refused when the node is a join whose in-setting waits for all
		// incoming branches to arrive.
		if (flowNode != null && (flowNode.getJoin() != null) && flowNode.getJoin()
				&& FlowNode.INSET_ENTERWHENALLARRIVE.equals(flowNode.getInSet())) {
			return EngineAPIExceptionEnum.ADDSIGNCOMBINEERRORCODE.getCode();
		}
		return null;
	}

	private boolean checkAddsignMsg() {
		// Returns true, meaning invalid, when the info, its allow flag or its user list is
		// missing, or when the type is neither before nor after.
		if (this.addSignInfo == null || this.addSignInfo.getAllowAddSign() == null
				|| this.addSignInfo.getUserIds() == null) {
			return true;
		}

		String addSignType = this.addSignInfo.getAddSignType();// 加签类型
		if (AddSignConstant.ADDSIGNBEFORE.equals(addSignType) || AddSignConstant.ADDSIGNAFTER.equals(addSignType)) {
			return false;
		}
		return true;
	}

	private boolean checkAddsignUser() {
		// Returns true on the first null or empty id, on the current user's own id, or on an id
		// missing from bos_user. An empty list passes here, but it fails the combination check
		// because every accepted combination needs at least one user.
		List<Long> userIds = this.addSignInfo.getUserIds();
		for (Long userId : userIds) {
			if (WfUtils.isEmpty(userId)) {
				return true;
			}
			if (userId.equals(RequestContext.get().getCurrUserId())) {
				return true;
			}
			if (!QueryServiceHelper.exists("bos_user", userId)) {
				return true;
			}
		}
		return false;
	}

	private boolean checkAddsignMsgCombine() {
		String yzjType = this.addSignInfo.getYzjType(); // yzj 云之家的处理策略
		// one 单人处理, anyone 任意处理, seq 顺序处理 ,yzj 云之家
		String addSignDealType = this.addSignInfo.getAddSignDealType();// 加签方式
		// Accepted combinations: "one" needs exactly one user and no yzj type. Anyone or seq needs
		// two or more users and no yzj type. Yzj needs two or more users and yzjType PASS_BY_ONE
		// or ONE_VOTE_VETO. For example, seq with one user returns true and the caller reports the
		// combination code.
		boolean one = AddSignConstant.ADDSIGNDEALTYPEONE.equals(addSignDealType) && this.addSignInfo.getUserIds().size() == 1
				&& WfUtils.isEmpty(yzjType);
		boolean anyoneOrseq = (AddSignConstant.ADDSIGNDEALTYPEANYONE.equals(addSignDealType) || AddSignConstant.ADDSIGNDEALTYPESEQ.equals(addSignDealType))
				&& this.addSignInfo.getUserIds().size() > 1 && WfUtils.isEmpty(yzjType);
		boolean yzj = AddSignConstant.ADDSIGNDEALTYPEYZJ.equals(addSignDealType) && this.addSignInfo.getUserIds().size() > 1
				&& (YunzhijiaTask.PASS_BY_ONE.equals(yzjType) || YunzhijiaTask.ONE_VOTE_VETO.equals(yzjType));
		if (one || anyoneOrseq || yzj) {
			return false;
		}
		return true;
	}

	/**
	 * Repeats checkAddsign's task checks but never reads addSignInfo, so it works when that field
	 * is null, and it applies no before/after node rules.
	 */
	private String checkAddsignView(CommandContext commandContext) {
		Long taskId = this.id;

		if (!QueryServiceHelper.exists("wf_hitaskinst", taskId)) {
			return EngineAPIExceptionEnum.ADDSIGNNOIDERRORCODE.getCode();
		}

		List<Long> idList = new ArrayList<>();
		idList.add(taskId);
		boolean coordinateRecored = CoordinateRecordUtil.getIsContainCoordinateRecored(idList);
		if (coordinateRecored) {
			return EngineAPIExceptionEnum.ADDSIGNCOORDINATEERRORCODE.getCode();
		}

		// 执行中的任务Id
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		if (task == null || "2".equals(task.getSuspensionState())) {
			return EngineAPIExceptionEnum.ADDSIGNSUSPENDERRORCODE.getCode();
		}

		// 业务流
		if (task.getProcessType() == null
				|| ModelType.BizFlow.name().equalsIgnoreCase(task.getProcessType())) {
			return EngineAPIExceptionEnum.ADDSIGNBUSINESSERRORCODE.getCode();
		}

		if (TaskDelegateUtil.isDelegateTask(taskId, RequestContext.get().getCurrUserId())) {
			return EngineAPIExceptionEnum.ADDSIGNTOERRORCODE.getCode();
		}

		// 任务节点类型为人工任务
		BpmnModel bpmnModel = new GetBpmnModelCmd(task.getProcessDefinitionId(), task.getProcessInstanceId())
				.execute(commandContext);
		FlowElement element = bpmnModel == null ? null : bpmnModel.getFlowElement(task.getTaskDefinitionKey());
		if (!(element instanceof AuditTask)) {
			return EngineAPIExceptionEnum.ADDSIGNAUDITERRORCODE.getCode();
		}

		// 节点允许加签
		AuditTask auditTask = (AuditTask) element;
		if (!auditTask.isCountersigned()) {
			return EngineAPIExceptionEnum.ADDSIGNALLOWERRORCODE.getCode();
		}
		return null;
	}
}
