/*
 * Withdraws the workflow attached to a bill, which is found by its business key. initData picks
 * the bill's first unfinished approval process and reads the withdraw type and operation name from
 * the parameter map. getValidate checks the flow state of that process and of its approval parent.
 * withdraw then chooses one operation: handle a bill that has no process, abandon, send back to
 * the submit node, keep the submit node, or delete the process. A child approval process is
 * withdrawn first and its approval parent after it, both through doWithdraw.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.AbandonWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.AddressProcessWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.BackPreTaskWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.DeleteProcessWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.SaveSubmitNodeWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.ContinueStateWithdrawValidator;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.exception.WFErrorCode;

public class UnsubmitBillDealProcessCmd extends AbstractWithdrawCmd {

	/**
	 * This logger hides the parent's logger, so messages logged by execute itself still appear
	 * under AbstractWithdrawCmd.
	 */
	protected static Log logger = LogFactory.getLog(UnsubmitBillDealProcessCmd.class);

	/**
	 * Keys into the param map; param must be non-null and each value must be a String or null,
	 * otherwise the casts in initData and doWithdraw throw.
	 */
	public static final String PARAM_WITHDRAWTYPE = "withdrawType";
	public static final String PARAM_OPERATIONNAME = "operationName";
	/**
	 * Only an exact match on this withdraw type selects the abandon path; any other value, or
	 * none, takes the approval-based path.
	 */
	public static final String WITHDRAWTYPE_ABANDON = "abandon";
	
	private String businesskey;
	private Map<String, Object> param;
	/**
	 * Stays null when the bill has no unfinished approval process; a null here skips all
	 * validation and sends withdraw to AddressProcessWithdrawOp.
	 */
	private HistoricProcessInstanceEntity historyProcInstance;
	
	public UnsubmitBillDealProcessCmd(String businesskey, Map<String, Object> param) {
		this.businesskey = businesskey;
		this.param = param;
	}

	@Override
	public void initData(CommandContext commandContext) {
		withdrawContext.setScene(WithdrawContext.SCENE_BILL);
		List<HistoricProcessInstanceEntity> hiProcInsts = commandContext.getHistoricProcessInstanceEntityManager()
				.findNotEndProcessesByBusinesskey(businesskey);
		// Only the first AuditFlow entry in the returned order is kept; processes of other types
		// on the same bill are ignored.
		for (HistoricProcessInstanceEntity i : hiProcInsts) {
			if (ProcessType.AuditFlow.name().equals(i.getProcessType())) {
				historyProcInstance = i;
				break;
			}
		}
		String withdrawType = (String) param.get(PARAM_WITHDRAWTYPE); 
		withdrawContext.setWithdrawType(withdrawType);
		String operationName = (String) param.get(PARAM_OPERATIONNAME);
		withdrawContext.setOperationName(operationName);
	}
	
	@Override
	public List<IWithdrawValidate> getValidate(CommandContext commandContext) {
		List<IWithdrawValidate> validates = new ArrayList<IWithdrawValidate>();
		if (historyProcInstance != null) {
			// Looks up the runtime execution by the historic instance's id, so this code relies on
			// the two sharing one id.
			ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(historyProcInstance.getId());
			boolean isSub = execution.getSuperExecution() != null && ProcessType.AuditFlow.name().equals(execution.getSuperExecution().getProcessType());
			if(isSub){
				// 如果是子流程，需判断父流程流转状态
				validates.add(new ContinueStateWithdrawValidator(execution.getSuperExecution()));
			}
			FlowElement ele = execution.getCurrentFlowElement();
			if(ele != null && "CallActivity".equals(ele.getType())){
				// 如果执行实例停留在调用节点，需判断其调用的子流程流转状态
				validates.add(new ContinueStateWithdrawValidator(execution, businesskey));
			}else{
				// 流程流转状态
				validates.add(new ContinueStateWithdrawValidator(execution));
			}
		}
		return validates;
	}

	@Override
	public WithdrawResult withdraw(CommandContext commandContext) {
		// 没有流程信息
		if (historyProcInstance == null) {
			new AddressProcessWithdrawOp(businesskey).withdraw(commandContext);
			return null;
		}
		
		// A parent id is not enough on its own: the parent must also be an approval process for
		// this to count as a sub-process.
		Long superProcInstId = historyProcInstance.getSuperProcessInstanceId();
		boolean isSubProc = WfUtils.isNotEmpty(superProcInstId);
		if (isSubProc) {
			ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(superProcInstId);
			isSubProc = ProcessType.AuditFlow.name().equals(execution.getProcessType());
		}

		// 执行当前流程实例的操作
		Long procInstId = historyProcInstance.getProcessInstanceId();
		logger.debug(String.format("执行%s的撤回，当前流程实例Id%s-父流程实例Id%s", businesskey, procInstId, superProcInstId));
		// The child runs first, and isSubProc tells doWithdraw to leave abandoning to the parent.
		doWithdraw(commandContext, procInstId, isSubProc, superProcInstId);

		// 若父流程仍为审批流，同时撤回父流程
		if (isSubProc) {
			// The parent is fetched again because the child's withdrawal ran in between; it is
			// then handled as a top-level process.
			ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(superProcInstId);
			if (ProcessType.AuditFlow.name().equals(execution.getProcessType())) {
				logger.debug("执行父流程撤回。");
				doWithdraw(commandContext, superProcInstId, false, null);
			}
		}
		
		return null;
	}
	
	private void doWithdraw(CommandContext commandContext, Long procInstId, boolean isSubProc, Long supProcId) {
		
		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(procInstId);
		// Overwrites the context's shared process slot, so after a parent withdrawal the listeners
		// see the parent, not the child.
		withdrawContext.setProcInst(execution);
		
		// 作废场景
		String withdrawType = (String) param.get(PARAM_WITHDRAWTYPE);
		// Example: withdrawType "abandon" on a child returns at once, and the later parent call
		// reaches AbandonWithdrawOp, so only the parent is abandoned directly.
		if (WITHDRAWTYPE_ABANDON.equals(withdrawType)) {
			if(isSubProc){
				logger.debug("子流程终止由父流程触发。");
				return;
			}
			logger.debug("流程已审批、执行终止流程。");
			new AbandonWithdrawOp(execution, withdrawContext).withdraw(commandContext);
			return;
		}
		
		List<HiUserActInstEntity> userActInsts = commandContext.getHiUserActInstEntityManager().findCurrentUserActInsts(procInstId);
		logger.debug("关键信息：" + WfUtils.listToString(userActInsts, ","));

		// 判断流程是否未审批，若审批，进一步判断是否允许一审后单据撤回，若允许则驳回到提交节点
		boolean isApproved = false;
		// The process counts as approved if any current entry has a last user-node id without
		// StartSignal; for example, ids "StartSignal_1" and "UserTask_3" give true. An empty list
		// gives false, and a null id throws, which execute wraps as canNotWithdraw.
		for (HiUserActInstEntity i : userActInsts) {
			if (!i.getLastUserNodeActId().contains(IWithdrawValidate.STARTSIGNAL)) {
				isApproved = true;
				break;
			}
		}
		// An approved child matches neither branch below, so no operation runs here and the
		// parent's pass handles it.
		if (isApproved) {
			if (!isSubProc) {
				// Without this setting, an approved top-level process cannot be withdrawn and the
				// caller gets a localized error.
				if (WfConfigurationUtil.isAllowBillUnsubmitAfterUserNode()) {
					List<Long> hiTaskActInstIds = new ArrayList<Long>();
					// Fills hiTaskActInstIds as a side effect; the loop below keeps only the
					// current entries whose last node activity instance is one of those ids.
					HistoricTaskInstanceEntity hiTask = getHistoricTask(commandContext, userActInsts, hiTaskActInstIds);
					logger.debug("执行驳回到提交节点后再次提交后撤回。找打历史任务:" + hiTask.getId());
					
					List<HiUserActInstEntity> hiTaskUserActInsts = new ArrayList<HiUserActInstEntity>();
					for (HiUserActInstEntity i : userActInsts) {
						Long lastedNodeActInstId = i.getLastNodeActinstId();
						if(hiTaskActInstIds.contains(lastedNodeActInstId)) {
							hiTaskUserActInsts.add(i);
						}
					}
					logger.debug("关键信息：" + WfUtils.listToString(hiTaskUserActInsts, ","));
					
					new BackPreTaskWithdrawOp(procInstId, hiTask, hiTaskUserActInsts, withdrawContext).withdraw(commandContext);
				} else {
					throw new KDException(WFErrorCode.withdrawErrorWithMessage(), new Object[] {
							ResManager.loadKDString("流程已经审批，不能撤回。", "UnsubmitBillDealProcess_1", "bos-wf-engine", new Object[0]) });
				}
			}
		} else {
			// 开启强管控且非子流程时保留提交节点；否则删除流程
			if (WfConfigurationUtil.isSupportStrongControl() && !isSubProc) {
				new SaveSubmitNodeWithdrawOp(procInstId, userActInsts, withdrawContext).withdraw(commandContext);
			} else {
				new DeleteProcessWithdrawOp(procInstId, businesskey, userActInsts, withdrawContext).withdraw(commandContext);
			}
		}
	}
	
	/**
	 * Finds the submit task behind the current entries, adds the ids of that task's activity
	 * instances to hiTaskActInstIds, and returns it; throws canNotWithdraw when no user task is
	 * found.
	 */
	private HistoricTaskInstanceEntity getHistoricTask(CommandContext commandContext, List<HiUserActInstEntity> userActInsts, List<Long> hiTaskActInstIds){
		// 查找所有关键信息的LastestNodeActId集合，根据其找出提交关键任务的hitaskId
		List<Long> lastedNodeActInstIds = new ArrayList<Long>();
		for (HiUserActInstEntity _userActInst : userActInsts) {
			Long lastedNodeActInstId = _userActInst.getLastNodeActinstId();
			if (!lastedNodeActInstIds.contains(lastedNodeActInstId)) {
				lastedNodeActInstIds.add(lastedNodeActInstId);
			}
		}

		QFilter idsFilter = new QFilter("id", "in", lastedNodeActInstIds);
		List<HistoricActivityInstanceEntity> actInsts = commandContext.getHistoricActivityInstanceEntityManager()
				.findByQueryFilters(new QFilter[] { idsFilter });

		Long hiTaskId = null;
		// Order follows the query result: each UserTask resets hiTaskId, so the last one wins, and
		// an activity is collected only if it matches the hiTaskId in effect when it is reached.
		// Example: A(UserTask, task 7), B(other, task 7), C(other, task 9) give task 7 with the
		// ids of A and B; if B came before A, B would be left out.
		for (HistoricActivityInstanceEntity actInst : actInsts) {
			String activityType = actInst.getActivityType();
			Long itemHiTaskId = actInst.getTaskId();
			// An activity without a task id never counts, even when it is a UserTask.
			if (WfUtils.isEmpty(itemHiTaskId)) {
				continue;
			}
			if ("UserTask".equals(activityType)) {
				hiTaskId = itemHiTaskId;
			}
			if (itemHiTaskId.equals(hiTaskId)) {
				hiTaskActInstIds.add(actInst.getId());
			}
		}
		// If no UserTask among the activities has a task id, there is no submit task and the
		// withdrawal fails.
		if (WfUtils.isEmpty(hiTaskId)) {
			throw new KDException(WFErrorCode.canNotWithdraw(),
					new Object[] { ResManager.loadKDString("找不到提交节点任务。", "UnsubmitBillDealProcess_2", "bos-wf-engine", new Object[0]) });
		}
		return commandContext.getHistoricTaskInstanceEntityManager().findById(hiTaskId);
	}
}
