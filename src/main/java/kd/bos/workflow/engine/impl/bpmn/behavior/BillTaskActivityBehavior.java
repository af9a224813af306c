/*
 * Runs a bill node in the workflow. On entry it takes one of four paths: it skips straight out; it
 * creates a user task when a manual push or draw conversion first reaches a non-boot node; it
 * hands control to an attached call activity; or it leaves at once. It stays put only when the
 * parent bill execution's operation does not match the node's operations in the cases checked.
 * execute() stores a transient skip flag that leave() reads, and otherwise leave() holds the
 * execution at the node until the close condition, a waited operation or a waited event is met.
 * The incoming sequence flow, taken directly or found by walking historic activity instances back,
 * decides task creation, the task's participation type and whether a to-do is created.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.WaitActions;
import kd.bos.workflow.bpmn.model.WaitCloseEvent;
import kd.bos.workflow.bpmn.model.WaitCloseOperation;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.billconv.BillConvertConstant;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 单据节点行为
 * 
 */
public class BillTaskActivityBehavior extends UserTaskActivityBehavior {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept in its own typed field so the bill-specific settings (id, operation list, close config,
	 * call activity) can be read without casting the superclass element.
	 */
	protected BillTask billTask;

	public BillTaskActivityBehavior(BillTask billTask) {
		super(billTask);
		this.billTask = billTask;
	}

	@Override
	public void execute(DelegateExecution exec) {

		// Set on each execute and read later by leave(), so leave() sees the skip decision of the
		// execute() on the same execution.
		boolean skipWhenBoot = BizFlowUtil.ifSkipWhenBootThenRecordExecutionType(exec, billTask);
		exec.setTransientVariableLocal("billTaskSkipWhenBoot", skipWhenBoot);

		// Either skip source leaves through leaveByRightWay before the wait-close subscription is
		// inserted and before any task is created.
		if (skipWhenBoot || DynamicFlowUtil.isSkipCurNode(exec)) {
			// skip当前节点
			logger.debug("leave by skip" + skipWhenBoot);
			leaveByRightWay(exec);
		} else {
			ExecutionEntity execution = (ExecutionEntity) exec;
			// 插入等待关闭事件订阅
			insertWaitActionsEventSubscription(execution);

			// The incoming flow carries the conversion definition. It can be null when the node
			// has several or no incoming flows and the history walk finds none; then conversion is
			// null and newTask is false.
			SequenceFlow incomingFlow = this.getIncomingFlow(execution);
			logger.debug(String.format("sequenceFlow[%s]", incomingFlow == null ? null : incomingFlow.getNumber()));
			BillRelationshipModel conversion = incomingFlow == null ? null : incomingFlow.getBillRelationshipModel();
			// 手推／手工拉单转换且尚未生成任务的非启动节点，创建本节点任务
			String stateKey = String.format("%s.%s", VariableConstants.BILLTASK_CONVERSION_TASK, this.billTask.getId());
			// A task is made only when all of these hold: the relation type is the
			// bot-target-bills type, the mode is push or draw (exact match), the state variable
			// keyed by this node id is still unset, and the node is not the boot node. For
			// example, a draw conversion reaching this node a second time finds a task id already
			// stored under the key and goes to the else branch.
			boolean newTask = conversion != null && BillConvertConstant.RELATIONTYPE_BOTPTARGETBILLS.equals(conversion.getRelationType())
					&& (BillConvertConstant.CONVERSIONMODE_PUSH.equals(conversion.getConversionMode())
							|| BillConvertConstant.CONVERSIONMODE_DRAW.equals(conversion.getConversionMode()))
					&& execution.getVariable(stateKey) == null
					&& BizFlowUtil.isNonBootNode(execution, this.billTask);

			logger.debug(String.format("bk[%s],stateKey[%s]-RelationType[%s]-isNonBootNode[%s]",
					execution.getBusinessKey(), execution.getVariable(stateKey),
					conversion == null ? "" : conversion.getRelationType(),
					BizFlowUtil.isNonBootNode(execution, this.billTask)));
			// 生成新任务
			if (newTask) {
				// The superclass creates the user task. The task is read back from the execution
				// afterwards, so this call must come first.
				super.execute(execution);
				// 变更任务参与方式
				TaskEntity task = execution.getCurrentTask();
				// Replaces the participation type to match push or draw. Storing the task id under
				// stateKey right after makes any later pass fail the null check in newTask, so the
				// task is not created twice.
				this.setTaskExecutionType(task, incomingFlow);
				// 记录任务信息，标识已处理此任务
				execution.setVariableLocal(stateKey, task.getId());
			} else {
				CallActivity callActivity = this.billTask.getCallActivity();
				// A bound call activity takes over instead of leaving. The key set first joins the
				// node id and the current activity instance id with a dot, e.g. node BT1 with
				// instance 42 gives BT1.42, and it is set before the call activity's behavior
				// executes on the same execution.
				if (callActivity != null) {
					// 业务流程子流程关联的节点标识
					String bizCallActivityCode = String.format("%s.%s", this.billTask.getId(),
							execution.getCurrentActInstId());
					execution.setVariable(VariableConstants.BIZFLOWCALLACTIVITYKEY, bizCallActivityCode);
					ActivityBehavior activityBehavior = (ActivityBehavior) callActivity.getBehavior();
					activityBehavior.execute(execution);
				} else {
					// 校验转换单据节点操作和本节点定义的操作是否匹配
					if (execution.getParent() != null && execution.getParent().isBillExecution()) {
						// The operation check runs only when the parent is a bill execution and
						// has a non-empty operation variable; in every other case the node leaves
						// below.
						String op = (String) execution.getParent().getVariableLocal(VariableConstants.OPERATION);
						if (WfUtils.isNotEmpty(op)) {
							// An empty operation list on the node accepts any operation. Otherwise
							// the list is split on commas and matched exactly, so with
							// operationStr "submit,audit" the op "audit" continues and "save" does
							// not.
							boolean continueFlow = WfUtils.isEmpty(this.billTask.getOperationStr());
							if (WfUtils.isNotEmpty(this.billTask.getOperationStr())) {
								continueFlow = Arrays.asList(this.billTask.getOperationStr().split(",")).contains(op);
							}
							// 操作不匹配[不继续流转]，需要分流执行
							if (!continueFlow) {
								String converionMode = conversion == null ? null : conversion.getConversionMode();
								String convertType = (String) execution.getParent().getVariableLocal(VariableConstants.BILLCONVERTYPE);
								String bootNodeId = (String) execution.getVariable(VariableConstants.BOOTNODEID);
								// && binds tighter than ||, so the node waits in two cases. It
								// waits when the mode is push or draw (case-insensitive) and the
								// convert type is one of the two named calculators. It also waits
								// when this node is the boot node, whatever the conversion.
								boolean wait = (BillConvertConstant.CONVERSIONMODE_PUSH.equalsIgnoreCase(converionMode)
										|| BillConvertConstant.CONVERSIONMODE_DRAW.equalsIgnoreCase(converionMode))
										&& ("manualMountMultiSrcsBillCalculate".equalsIgnoreCase(convertType)
												|| "selfBillCalculator".equalsIgnoreCase(convertType))
										|| this.billTask.getId().equalsIgnoreCase(bootNodeId);
								// Waiting flags the mismatch in a local variable and returns
								// without leaving. With no wait the mismatch is only logged, and
								// the node still leaves below.
								if (wait) {
									// 标记操作不匹配，停留在本节点
									execution.setVariableLocal(VariableConstants.MOUNTOPERATIONNOTMATCH, Boolean.TRUE);
									logger.debug(String.format("operation is not match[%s-%s],with[%s-%s]",
											execution.getBusinessKey(), execution.getEntityNumber(), converionMode,
											convertType));
									return;
								}
								logger.debug(String.format("operation can leave[%s-%s],with[%s-%s]",
										execution.getBusinessKey(), execution.getEntityNumber(), converionMode,
										convertType));
							}
						}
					}
					// 离开当前节点
					leaveByRightWay(execution);
				}
			}
		}
	}

	/** 插入等待关闭事件订阅 */
	private void insertWaitActionsEventSubscription(ExecutionEntity execution) {
		// A subscription is inserted only when the close config has a close condition and its wait
		// actions name an event with a non-empty number. It is keyed by this node id and that
		// event number.
		WaitCloseEvent closeEvent = getWaitCloseEvent();
		if (closeEvent != null && WfUtils.isNotEmpty(closeEvent.getNumber())) {
			// 创建等待关闭事件订阅
			Context.getCommandContext().getEventSubscriptionEntityManager()
					.insertWaitActionsEventSubscription(execution, billTask.getId(), closeEvent.getNumber());
		}
	}

	/** 获取事件 */
	private WaitCloseEvent getWaitCloseEvent() {
		// Stays null unless a close condition and wait actions both exist, so the close condition
		// gates the event here just as it gates waiting in leave().
		WaitCloseEvent closeEvent = null;
		BillCloseConfig billCloseConfig = billTask.getBillCloseConfig();
		if (billCloseConfig != null && billCloseConfig.getBillCloseCondition() != null) {
			WaitActions waitActions = billCloseConfig.getWaitActions();
			if (waitActions != null) {
				closeEvent = waitActions.getCloseEvent();
			}
		}
		return closeEvent;
	}

	/**
	 * 变更参与方式
	 * 
	 * @param task  任务信息
	 * @param incomingFlow  流入线
	 */
	private void setTaskExecutionType(TaskEntity task, SequenceFlow incomingFlow) {
		// Nothing changes without a flow or a conversion model. Any mode other than push or draw
		// maps to byHand.
		if (incomingFlow != null && incomingFlow.getBillRelationshipModel() != null) {
			String conversionMode = incomingFlow.getBillRelationshipModel().getConversionMode();
			String executionType = "byHand";
			if (BillConvertConstant.CONVERSIONMODE_PUSH.equals(conversionMode)) {
				executionType = "manualpush";
			} else if (BillConvertConstant.CONVERSIONMODE_DRAW.equals(conversionMode)) {
				executionType = "manualdraw";
			}
			//修改任务参与方式
			CommandContext commandContext = Context.getCommandContext();
			commandContext.getTaskEntityManager().changeTaskExecutionType(task, executionType);
		}
	}

	/**
	 * 获取流入线
	 */
	private SequenceFlow getIncomingFlow(ExecutionEntity execution) {
		// With exactly one incoming flow, that flow is returned directly. Otherwise history is
		// walked back: each pass loads the current activity instance and the instance found
		// through its source element id. A sequence flow ends the walk as the result, and a flow
		// node other than this activity ends it with null. A source equal to this activity moves
		// the cursor back, so repeated visits to this node are followed.
		try {
			List<SequenceFlow> seqs = this.billTask.getIncomingFlows();
			if (seqs == null || seqs.size() != 1) {
				// 向上查找流入线
				CommandContext commandContext = Context.getCommandContext();
				HistoricActivityInstanceEntityManager actInstMgr = commandContext
						.getHistoricActivityInstanceEntityManager();
				String curActId = execution.getActivityId();
				Long curActInstId = execution.getCurrentActInstId();
				int max = 0;
				SequenceFlow flow = null;
				HistoricActivityInstanceEntity actInst = null, sequenceActInst = null;
				// max starts at 0, so the first pass always runs. It then takes the step of the
				// first instance, and that step caps the passes. A pass that finds no source
				// instance changes nothing and repeats until the cap, giving null.
				for (int index = 0; index < max || max == 0; index++) {
					actInst = actInstMgr.findById(curActInstId);
					if (max == 0) {
						max = actInst.getStep();
					}
					sequenceActInst = actInstMgr.findById(actInst.getSourceElementId(), "activityId");
					if (sequenceActInst != null) {
						FlowElement element = ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(),
								execution.getProcessInstanceId(), sequenceActInst.getActivityId());
						if (element instanceof SequenceFlow) {
							flow = (SequenceFlow) element;
							break;
						} else if (element instanceof FlowNode && !element.getId().equalsIgnoreCase(curActId)) {
							break;
						}
						if (element.getId().equalsIgnoreCase(curActId)) {
							curActInstId = actInst.getSourceElementId();
						}
					}
				}
				return flow;
			}
			return seqs.get(0);
		} catch (RuntimeException e) {
			// Any runtime failure during the lookup is rethrown as an engine exception that names
			// the activity and keeps the cause.
			throw new WFEngineException(String.format(ResManager.loadKDString("单据节点[%s]计算入口线失败，请关注数据正确性。",
					"BillTaskActivityBehavior_1", "bos-wf-engine", new Object[0]), execution.getActivityId()), e);
		}
	}

	@Override
	public TaskEntity buildTaskEntity(DelegateExecution execution) {
		// The bill is loaded with only its creator field. The creator id then fills both starter
		// and sender, each with a plain and a formatted name.
		TaskEntity task = super.buildTaskEntity(execution);
		try {
			DynamicObject billInfo = WfUtils.findBusinessObject(execution.getBusinessKey(), execution.getEntityNumber(),
					"creator");
			long creator = billInfo.getLong("creator_id");
			ILocaleString createName = WfUtils.findUserName(creator);
			ILocaleString createNameFormat = ParticipantHelper.getUserNameFormatValue(creator,
					(ExecutionEntity) execution,new LocaleString());
			task.setStarterId(creator);
			task.setStartName(createName);
			task.setStartNameFormat(createNameFormat);

			task.setSenderId(String.valueOf(creator));
			task.setSenderName(createName);
			task.setSenderNameFormat(createNameFormat);
		} catch (Exception exception) {
			// Any failure here, such as a bill without a creator field, is only logged, so the
			// sender fallback below can apply when no sender is set.
			logger.warn("bill has no creator field...");
		}
		// Fallback: the process start user becomes the sender, with its plain name only.
		if (WfUtils.isEmpty(task.getSenderId())) {
			Long startUserId = execution.getStartUserId();
			task.setSenderId(String.valueOf(startUserId));
			task.setSenderName(WfUtils.findUserName(startUserId));
		}

		// An empty or willHandled handle state becomes unConverted; any other state set by the
		// superclass is kept.
		if (WfUtils.isEmpty(task.getHandleState()) || "willHandled".equalsIgnoreCase(task.getHandleState())) {
			task.setHandleState("unConverted");
		}

		// The form key is set to the task's entity number.
		task.setFormKey(task.getEntityNumber());
		return task;
	}

	@Override
	public void leave(DelegateExecution execution) {
		// Reads the flag that execute() stored. A node skipped at boot leaves without any
		// close-condition or wait-action check.
		if (Boolean.TRUE.equals(execution.getTransientVariableLocal("billTaskSkipWhenBoot"))) {
			logger.debug(String.format("%s is skipped when boot. executionId: %s", this.billTask.getId(),
					execution.getId()));
			super.leave(execution);
			return;
		}
		BillCloseConfig billCloseConfig = billTask.getBillCloseConfig();
		// Without a close condition none of the waiting logic applies, and the node leaves at the
		// end.
		if (billCloseConfig != null && billCloseConfig.getBillCloseCondition() != null) {
			ExecutionEntity executionEntity = (ExecutionEntity) execution;
			// 满足关闭条件，离开
			if (BizFlowUtil.isMeetBillCloseCondition(billTask, executionEntity)) {
				logger.debug(String.format("Meet the closing conditions, leave. executionId: %s, actId: %s",
						execution.getId(), billTask.getId()));
				super.leave(execution);
				return;
			}
			WaitActions waitActions = billCloseConfig.getWaitActions();
			if (waitActions != null) {
				WaitCloseEvent closeEvent = waitActions.getCloseEvent();
				List<WaitCloseOperation> operations = waitActions.getOperations();
				boolean hasOperation = operations != null && !operations.isEmpty();
				// Wait actions count only when they carry something: at least one operation, or an
				// event with a number. If both are empty, control falls through and the node
				// leaves.
				boolean hasEvent = closeEvent != null && WfUtils.isNotEmpty(closeEvent.getNumber());
				// 有设置等待动作，则进行判断，有一个满足条件则离开：1.等待操作 2.等待事件
				if (hasOperation || hasEvent) {
					//	等待操作 满足触发
					if (hasOperation && canLeaveByOperation(executionEntity, operations)) {
						super.leave(executionEntity);
						return;
					}
					// 等待事件 满足触发
					if (hasEvent && canLeaveByEvent(executionEntity, closeEvent)) {
						super.leave(executionEntity);
						return;
					}
					// Neither wait action matched, so returning without calling super.leave keeps
					// the execution at this node.
					logger.debug(String.format(
							"conditions or event are not met, wait... executionId: %s, actId: %s, hasOperation: %s, hasEvent: %s ",
							execution.getId(), billTask.getId(), hasOperation, hasEvent));

					return;
				}
			}
		}
		// Reached when there is no close condition, no wait actions, or wait actions with neither
		// operations nor an event.
		super.leave(execution);
	}

	/** 满足操作条件将离开 */
	private boolean canLeaveByOperation(DelegateExecution execution, List<WaitCloseOperation> operations) {
		// Configured operation numbers go into a set for lookup; duplicates collapse.
		Set<String> opers = new HashSet<>(operations.size());
		for (WaitCloseOperation operation : operations) {
			opers.add(operation.getNumber());
		}
		// The operations variable is read from the parent execution, so a parent is expected here.
		DelegateExecution billExecution = execution.getParent();
		String operation = null;
		// Only the last entry of the comma-separated list is compared, e.g. "save,submit,audit"
		// gives "audit", which must be one of the configured numbers. A missing variable leaves
		// operation null and fails the match.
		String oper = (String) billExecution.getVariableLocal(VariableConstants.OPERATIONS);
		if (oper != null) {
			String[] os = oper.split(",");
			operation = os[os.length - 1];
		}

		if (operation != null && opers.contains(operation)) {
			logger.debug(String.format("Operation matching, leave. executionId: %s, actId: %s, operation: %s",
					execution.getId(), billTask.getId(), operation));
			return true;
		}

		logger.debug(String.format("Waiting operations are not met. executionId: %s, actId: %s, operation: %s",
				execution.getId(), billTask.getId(), operation));
		return false;
	}

	/** 满足事件条件将离开 */
	private boolean canLeaveByEvent(DelegateExecution execution, WaitCloseEvent closeEvent) {
		// billCloseConfig-closeEvent-condition 判断条件是否满足
		if (closeEvent.getCondition() != null && ConditionUtil.hasTrueCondition(closeEvent.getCondition(), execution,
				String.format("%s-billCloseConfig-closeEvent-condition", billTask.getId()))) {
			// A true event condition is enough on its own. A missing condition falls through to
			// the transient flag check.
			logger.debug(String.format("CloseEvent Condition is true, leave. executionId: %s, actId: %s",
					execution.getId(), billTask.getId()));
			return true;
		}
		// 判断瞬时变量标识事件满足触发的条件
		if (Boolean.TRUE.equals(execution.getTransientVariable(VariableConstants.SATISFIESWAITACTIONSCONDITION))) {
			// Otherwise the event counts as met only when the transient wait-actions flag is
			// exactly TRUE; null or false fails.
			logger.debug(String.format("Event matching, leave. executionId: %s, actId: %s, event: %s",
					execution.getId(), billTask.getId(), closeEvent.getNumber()));
			return true;
		}
		logger.debug(String.format("Waiting conditions are not met. executionId: %s, actId: %s", execution.getId(),
				billTask.getId()));
		return false;
	}

	/**
	 * 扩展后判断是否可以创建待办
	 * 
	 * @param commandContext   命令上下文
	 * @param taskId  任务标识
	 * @param execution 执行对象
	 * @return  是否可以创建待办
	 */
	@Override
	protected boolean canCreateTodo(CommandContext commandContext, String taskId, DelegateExecution execution) {
		// To-dos are suppressed only when the incoming flow's conversion mode is exactly auto. No
		// flow, no conversion model or any other mode allows them.
		String type = "";
		// Computes the incoming flow again, which can repeat the history walk done in execute().
		SequenceFlow incomingFlow = this.getIncomingFlow((ExecutionEntity) execution);
		if (incomingFlow != null) {
			BillRelationshipModel conversionInfo = incomingFlow.getBillRelationshipModel();
			if (conversionInfo != null) {
				type = conversionInfo.getConversionMode();
			}
			if ("auto".equals(type)) {
				return false;
			}
		}
		return true;
	}
}
