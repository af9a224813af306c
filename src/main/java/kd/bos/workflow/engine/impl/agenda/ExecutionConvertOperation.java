/*
 * Converts the bill behind the current execution into its target bills and starts a new child
 * execution for each of them. run() asks the bill conversion calculator for the result, and can
 * stop early on termination, a blocking result or an exception. It can also filter the targets or
 * let the original execution continue natively. convertExecutionAndContinue then finds or creates
 * a bill-level execution for each target business key and hangs a new child execution under it
 * that is planned to continue. When at least one child was created, completedTask closes the
 * source tasks or marks them as converting. targetBills and variables are set in the constructor
 * and read or replaced during run().
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.bpm.calculator.BillCalculatorExecutor;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.BillExecutionState;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBotpCalcExecption;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.util.concurrent.ConcurrentDataUpdateUtil;

public class ExecutionConvertOperation extends AbstractOperation {

	protected static Log logger = LogFactory.getLog(ExecutionConvertOperation.class);

	public static final String CONVERSION_SCENE_DOWNBILLCOMING = "downBillComing";

	/**
	 * Maps a target entity number to its set of business keys. The first constructor seeds it, and
	 * a non-empty calculator result replaces it.
	 */
	private Map<String, Set<String>> targetBills = new HashMap<String, Set<String>>();
	/**
	 * Starts empty; a non-null caller map replaces it outright. Its OPERATION entry overrides the
	 * per-bill operations from the calculator.
	 */
	private Map<String, Object> variables = new HashMap<String, Object>();
	/**
	 * Id of the sequence flow that led here. Only the second constructor sets it; when it is null,
	 * the flow is recovered from history before source tasks are closed.
	 */
	private String incomingFlow;

	public ExecutionConvertOperation(CommandContext commandContext,
			ExecutionEntity execution, String tagentityNumber,
			Collection<String> businesskeys, Map<String, Object> variables) {
		super(commandContext, execution);
		// Copying into a HashSet collapses duplicate keys, e.g. ["A","A","B"] becomes {A,B}, so
		// each target bill is mounted at most once.
		targetBills.put(tagentityNumber, new HashSet<String>(businesskeys));
		if (variables != null) {
			this.variables = variables;
		}
	}

	public ExecutionConvertOperation(CommandContext commandContext,
			ExecutionEntity execution, String incomingFlow) {
		super(commandContext, execution);
		this.incomingFlow = incomingFlow;
	}

	@Override
	public void run() {
		final FlowElement currentFlowElement = getCurrentFlowElement(execution);
		if (currentFlowElement == null) {
			throw new WFException(WFErrorCode.engineError(), "has not current element when execute asyncExecutionConvertOperation! ");
		}
		try (TraceSpan tracer = Tracer.create(WfTracerHelper.PROCESSFLOW,
				WfTracerHelper.wrapTagValue("AsyncExecutionConvertOperation", currentFlowElement.getId()));) {
			logger.debug(String.format("AsyncExecutionConvertOperation[%s],execution[%s]",
					currentFlowElement.getId(), execution.getId()));
			SequenceFlow inFlow = null;
			if (incomingFlow != null) {
				// The flow is looked up by definition and instance id, so inFlow is null exactly
				// when no incoming flow id was given.
				inFlow = (SequenceFlow) ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(), execution.getProcessInstanceId(), incomingFlow);
			}

			// A terminating next node skips conversion altogether; the execution is planned to
			// continue with the flag set to true.
			if (DynamicFlowUtil.isNextNodeTerminate(execution)) {
				// 下一个节点跳转至结束节点，单据不需要转换，自然也不需要转到结束节点
				Context.getAgenda().planContinueProcessOperation(execution, true);
				logger.debug(String.format("execution[%s-%s] is terminated", execution.getId(), execution.getBusinessKey()));
				return;
			}
			// By default the only source of the conversion is this execution; the calculator can
			// widen this to several original executions.
			Collection<ExecutionEntity> originalExecutions = new ArrayList<>(1);
			originalExecutions.add(execution);
			BillCalculatorExecutor billConversionCalculator = commandContext.getBillConversionCalculator();
			BillCalculatorResult result = billConversionCalculator.execute(execution, inFlow, variables);
			logger.debug("result1 : " + result);
			// A WFBotpCalcExecption is rethrown as is. Any other exception is wrapped together
			// with the execution, the result and inFlow's target element, or null when there is no
			// inFlow.
			if (result.getException() != null) {
				Exception e = result.getException();
				if (e instanceof WFBotpCalcExecption) {
					throw (WFBotpCalcExecption) e;
				}
				throw ExceptionUtil.createBillCalcExeption(e, execution, result, inFlow == null ? null : inFlow.getTargetFlowElement());
			}
			// A blocking result ends the operation: nothing continues and no target execution is
			// created.
			if (BillCalculatorResult.isBlocking(result)) {
				return;
			}
			// The flag is a transient local variable and is removed here, so it only skips
			// filtering once.
			if (execution.getTransientVariableLocal(VariableConstants.MOUNTBYSRCEXC_FILTEREDFLAG) != null) {
				// 联查src单据转换时，已经过滤过的，此处不需要二次去过滤
				logger.debug(
						String.format("the bill:[%s] mount bizFlow by src bill, it has already been filtered, no need to filter again.", targetBills.toString()));
				execution.removeTransientVariableLocal(VariableConstants.MOUNTBYSRCEXC_FILTEREDFLAG);
			} else if (inFlow != null && billConversionCalculator.isSupportTargetBillsFilter(commandContext, execution, inFlow)) {
				billConversionCalculator.doFilter(result, inFlow);
			}
			logger.debug("result2 : " + result);
			// A native continue plans the original execution onward with the manual-conversion
			// flag. Target executions are still created unless the target bill map is empty.
			if (BillCalculatorResult.isNativeContinue(result)) {
				Context.getAgenda().planContinueProcessOperation(execution, BillCalculatorResult.isManualConversion(result));
				if (result.getTargetBills().isEmpty()) {
					return;
				}
			}

			// An empty calculator result keeps the targets seeded by the constructor.
			if (!result.getTargetBills().isEmpty()) {
				targetBills = result.getTargetBills();
			}
			if (result.getOriginalExecutions() != null && !result.getOriginalExecutions().isEmpty()) {
				originalExecutions = result.getOriginalExecutions();
			}
			convertExecutionAndContinue(inFlow, originalExecutions, result.getConversionType(), result.getTargetBillsOperation());

			if ("selfBillCalculator".equals(result.getConversionType())) {
				ConcurrentDataUpdateUtil.updateActivityName(execution, commandContext);
			}
		}
	}

	private void convertExecutionAndContinue(SequenceFlow inFlow, Collection<ExecutionEntity> originalExecutions, String convertType,
			Map<String, String> targetBillOperations) {
		// billExecution is the execution's parent when one exists, and parent is that one's parent
		// in turn. New bill executions therefore attach up to two levels above this execution.
		ExecutionEntity billExecution = execution.getParentId() != null ? execution.getParent() : execution;
		// With no targets the execution simply continues, and no source task is closed.
		if (targetBills.isEmpty()) {
			Context.getAgenda().planContinueProcessOperation(execution);
		} else {
			ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
			ExecutionEntity parent = billExecution.getParentId() != null ? billExecution.getParent() : billExecution;
			// Defaults to 0. If the history record is found, its source element id is used, except
			// for a SequenceFlow record, which uses its own id. For example, a record of type
			// SequenceFlow with id 55 gives 55.
			Long currentActInstId = 0L;
			HistoricActivityInstanceEntity currentActInst = commandContext.getHistoricActivityInstanceEntityManager()
					.findById(execution.getCurrentActInstId());
			if (currentActInst != null) {
				currentActInstId = currentActInst.getSourceElementId();
				if ("SequenceFlow".equals(currentActInst.getActivityType())) {
					currentActInstId = currentActInst.getId();
				}
			}
			// The keys are entity number, business key and element id concatenated with no
			// separator. For example, "bill", "100" and "node1" give "bill100node1".
			Map<String, BillExecutionState> execs = executionMgr.findAllBillExecution(execution.getProcessInstanceId());
			boolean createExecution = false;
			for (Map.Entry<String, Set<String>> entry : targetBills.entrySet()) {
				String tagEntityNumber = entry.getKey();
				for (String tagPk : entry.getValue()) {
					String key = String.format("%s%s%s", tagEntityNumber, tagPk, execution.getCurrentFlowElement().getId());
					BillExecutionState state = execs.get(key);
					// A target whose bill execution already has a child and is not aborted is
					// skipped, so repeated runs do not mount the same bill twice.
					if (state != null && state.isExistChild() && state.isNotAbort()) {
						logger.debug(String.format("%s is exist in billexecution, no need for mount.", key));
						continue;
					}
					logger.debug(String.format("%s is not exist in billexecution or child is null or is abort[%s].", key,
							state == null ? "null" : state.toString()));
					// Records that at least one target needed a new child execution; only then are
					// source tasks closed.
					if (!createExecution) {
						createExecution = true;
					}
					ExecutionEntity anotherbillExecution = null;
					// A known bill execution that is aborted or has no child is reused, with its
					// abort type cleared, instead of creating another one.
					if (state != null && WfUtils.isNotEmpty(state.getId())) {
						anotherbillExecution = executionMgr.findById(state.getId());
						anotherbillExecution.setAbortType(0);
					} else {
						// A new bill execution starts inactive, is flagged as a bill execution and
						// sits on the current element. It copies the bill type and entity name
						// when the bill's properties supply them, and the conversion link to the
						// source executions is recorded for it.
						anotherbillExecution = executionMgr.createChildExecution(parent);
						anotherbillExecution.setEntityNumber(tagEntityNumber);
						anotherbillExecution.setBusinessKey(tagPk);
						anotherbillExecution.setBillNo(TaskBehaviorUtil.getTaskBillNo(tagEntityNumber, String.valueOf(tagPk)));
						Map<String, Object> entityProperties = WfUtils.getEntityProperties(tagEntityNumber, String.valueOf(tagPk));
						if (!entityProperties.isEmpty()) {
							String billType = (String) entityProperties.get("billType");
							if (WfUtils.isNotEmpty(billType)) {
								anotherbillExecution.setBillType(billType);
							}
							ILocaleString entityName = (LocaleString) entityProperties.get("entityName");
							if (WfUtils.isNotEmpty(entityName)) {
								anotherbillExecution.setEntraBillName(entityName);
							}
						}
						anotherbillExecution.setCurrentActInstId(currentActInstId);
						anotherbillExecution.setBillExecution(true);
						anotherbillExecution.setActive(false);
						anotherbillExecution.setCurrentFlowElement(execution.getCurrentFlowElement());
						anotherbillExecution.setActivityId(execution.getCurrentFlowElement().getId());
						commandContext.getExeConversionEntityManager().recordExeConversionEntity(originalExecutions, anotherbillExecution, convertType);
					}
					// Each target gets its own child execution under the bill execution. The child
					// carries a local flag keyed by BILLTASK_CONVERSION_TASK plus the current
					// element id.
					ExecutionEntity anotherExecution = executionMgr.createChildExecution(anotherbillExecution);
					anotherExecution.setActivityName(execution.getActivityName());
					String stateKey = String.format("%s.%s", VariableConstants.BILLTASK_CONVERSION_TASK,
							getCurrentFlowElement(execution).getId());
					anotherExecution.setVariableLocal(stateKey, true);
					String operation;
					// An OPERATION entry in variables wins over the per-business-key operation
					// map. The operation and the convert type are stored on the bill execution
					// only when the operation is non-empty.
					if (variables != null && variables.get(VariableConstants.OPERATION) != null) {
						operation = (String) variables.get(VariableConstants.OPERATION);
					} else {
						operation = targetBillOperations.get(tagPk);
					}
					if (WfUtils.isNotEmpty(operation)) {
						anotherbillExecution.setVariableLocal(VariableConstants.OPERATION, operation);
						anotherbillExecution.setVariableLocal(VariableConstants.BILLCONVERTYPE, convertType);
					}
					FlowElement currentElement = this.execution.getCurrentFlowElement();
					anotherExecution.setCurrentFlowElement(currentElement);
					commandContext.getCirculateRelationEntityManager().recordCirculateRelationShip(anotherExecution, currentElement);
					String currentElementEntityNumber = null;
					// The element's entity number comes straight from IEntitySupport or, for an
					// AutoTask, from a metadata lookup of its entity id. Any other element type
					// yields null, and then bizTargetEntity is not set.
					if (currentElement instanceof IEntitySupport) {
						currentElementEntityNumber = ((IEntitySupport) currentElement).getEntityNumber();
					} else if (currentElement instanceof AutoTask) {
						String entityId = ((AutoTask) currentElement).getEntityId();
						currentElementEntityNumber = MetadataDao.getNumberById(entityId);
					}
					// The target entity is recorded only when it differs from the element's
					// entity, compared case-insensitively.
					if ((currentElementEntityNumber != null) && (!tagEntityNumber.equalsIgnoreCase(currentElementEntityNumber))) {
						anotherExecution.setVariableLocal("bizTargetEntity", tagEntityNumber);
					}
					Context.getAgenda().planContinueProcessOperation(anotherExecution);
				}
			}
			if (createExecution) {
				// With the first constructor inFlow can still be null here, so the flow is
				// recovered from the activity history.
				inFlow = inFlow == null ? getIncomingFlow() : inFlow;
				completedTask(inFlow, originalExecutions);
			}
		}
	}

	/**
	 * Returns the flow from the current history record's activity id when that record is a
	 * SequenceFlow. Otherwise it uses the record named by the source element id, and throws an
	 * engine error if that record is missing. Returns null when there is no current record.
	 */
	private SequenceFlow getIncomingFlow() {
		HistoricActivityInstanceEntityManager hiActMgr = commandContext.getHistoricActivityInstanceEntityManager();
		HistoricActivityInstanceEntity currentActInst = hiActMgr.findById(execution.getCurrentActInstId());
		if (currentActInst == null) {
			return null;
		}
		String flowId;
		if ("SequenceFlow".equals(currentActInst.getActivityType())) {
			flowId = currentActInst.getActivityId();
		} else {
			HistoricActivityInstanceEntity sequence = hiActMgr.findById(currentActInst.getSourceElementId());
			if (sequence == null) {
				throw new WFException(WFErrorCode.engineError(), "");
			}
			flowId = sequence.getActivityId();
		}
		return (SequenceFlow) ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(), execution.getProcessInstanceId(),
				flowId);
	}

	/**
	 * A source with a live task is marked "converting" if the task cannot be closed over this
	 * flow. Otherwise its circulation records are completed and the task is completed without
	 * continuing. A source without a live task is closed only when allowed: its children are
	 * deleted, it is deactivated and its records are completed.
	 */
	private void completedTask(SequenceFlow flow, Collection<ExecutionEntity> originalExecutions) {
		for (ExecutionEntity e : originalExecutions) {
			TaskEntity task = e.getCurrentTask();
			if (task != null && !task.isFromHistory()) {
				if (!BizFlowUtil.canCloseTask(task, flow)) {
					task.setHandleState("converting");
					commandContext.getTaskEntityManager().update(task);
				} else {
					updateCirculateRelationState(e);
					BizFlowUtil.completeBillTaskNotContinue(commandContext, e, task);
				}
			} else { // 当前任务节点不生成任务，也需要判断闭合
				if (BizFlowUtil.canCloseTask(e, flow)) {
					commandContext.getExecutionEntityManager().deleteChildrenExecutions(e.getId());
					e.setActive(false);
					updateCirculateRelationState(e);
                }
			}
		}
	}

	/**
	 * 将该单据（按businesskey）对应的流转关系记录全部标记为完成。
	 */
	private void updateCirculateRelationState(ExecutionEntity e) {
		CirculateRelationEntityManager entityManager = this.commandContext.getCirculateRelationEntityManager();
		List<CirculateRelationEntity> entities = entityManager
				.findByQueryFilters(new QFilter[] { new QFilter("businesskey", "=", e.getBusinessKey()) });
		if (entities.isEmpty()) {
			return;
		}
		for (CirculateRelationEntity entity : entities) {
			entity.setStatus("complete");
			entityManager.update(entity);
		}

	}
}
