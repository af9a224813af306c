/*
 * Withdraws a process instance by deleting it. withdraw loads the instance and marks the shared
 * WithdrawContext as a delete-process withdrawal. It reverses messages and listeners through the
 * inherited reversal logic and dispatches the DELETECURRENT event. It then removes the instance's
 * runtime and history data and dispatches recoverHistory. During the inherited reversal, the
 * reverseCurrentActInstIter override writes a withdraw operation log for each activity instance
 * that has a task. withdrawContext and taskIds are inherited fields.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawLifecycle;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;

public class DeleteProcessWithdrawOp extends AbstractReveserWithdrawOp {
	protected static Log logger = LogFactory.getLog(DeleteProcessWithdrawOp.class);

	private Long procInstId;
	private String businesskey;
	private List<HiUserActInstEntity> userActInsts;

	public DeleteProcessWithdrawOp(Long procInstId, String businesskey, List<HiUserActInstEntity> userActInsts,
			WithdrawContext withdrawContext) {
		this.procInstId = procInstId;
		this.businesskey = businesskey;
		this.userActInsts = userActInsts;
		this.withdrawContext = withdrawContext;
	}

	/**
	 * <li>先递归回滚
	 * <li>再删除当前节点
	 * <li>最后彻底删除流程。
	 */
	@Override
	public WithdrawResult withdraw(CommandContext commandContext) {
		// The instance is loaded up front because deleteProcess later reads its entity number and
		// super execution.
		ExecutionEntity procInstance = commandContext.getExecutionEntityManager().findById(procInstId);
		withdrawContext.setProcInst(procInstance);
		withdrawContext.setWithdrawType(WithdrawContext.TYPE_DELETEPROCESS);
		// Reversal runs while the execution and history rows still exist; deleteProcess removes
		// them only afterwards.
		reverseExecuteMessageAndListeners(commandContext, userActInsts, procInstance);

		withdrawContext.getDispatcher().dispatch(WithdrawLifecycle.DELETECURRENT, withdrawContext,
				userActInsts, taskIds);
		deleteProcess(commandContext, procInstance);
		withdrawContext.getDispatcher().dispatch("recoverHistory", withdrawContext);

		return null;
	}

	/**
	 * 记录撤回操作日志
	 */
	@Override
	public void reverseCurrentActInstIter(CommandContext commandContext, HistoricActivityInstanceEntity actinst,
			Map<Long, ExecutionEntity> executionMap) {
		Long taskId = actinst.getTaskId();
		if (WfUtils.isNotEmpty(taskId)) {
			OperationLogEntity operationLog = new OperationLogEntityImpl();
			// The timestamp comes from the engine configuration's clock, not directly from the
			// system time.
			Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
			operationLog.setTaskId(taskId);
			operationLog.setCreateDate(date);
			operationLog.setType("withdraw");
			// 默认当前用户，撤回上下文指定了用户时以其为准
			Long userId = Long.parseLong(RequestContext.get().getUserId());
			if (WfUtils.isNotEmpty(withdrawContext.getUserId()))
				userId = withdrawContext.getUserId();
			operationLog.setOwnerId(userId);
			operationLog.setOwner(WfUtils.findUserName(userId));
			WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
		}
		// The log is written before delegating, and the inherited per-activity reversal still runs
		// for every activity, with or without a task.
		super.reverseCurrentActInstIter(commandContext, actinst, executionMap);
	}

	/**
	 * Deletes the runtime instance with reason PROCESS_INSTANCE_WITHDRAW, then user-activity
	 * history, activity history, messages, comments, task history and variable history, all by
	 * procInstId. Event logs are removed by business key instead.
	 */
	private void deleteProcess(CommandContext commandContext, ExecutionEntity procInstance) {
		commandContext.getExecutionEntityManager().deleteProcessInstance(procInstId, DeleteReason.PROCESS_INSTANCE_WITHDRAW,
				false);
		commandContext.getHiUserActInstEntityManager().deleteByProinstId(procInstId);
		commandContext.getHistoricActivityInstanceEntityManager()
				.deleteHistoricActivityInstancesByProcessInstanceId(procInstId);
		commandContext.getMessageService().deleteProcessIntacne(procInstId);
		commandContext.getCommentEntityManager().deleteCommentsByProcessInstanceId(procInstId);
		commandContext.getHistoricTaskInstanceEntityManager()
				.deleteHistoricTaskInstancesByProcessInstanceId(procInstId);
		commandContext.getHistoricVariableInstanceEntityManager()
				.deleteHistoricVariableInstanceByProcessInstanceId(procInstId);

		// 删除事件日志
		commandContext.getEventLogEntryEntityManager().deleteLogsByBusinessKey(businesskey);
		// 清除缓存
		String pk = businesskey;
		String entityNumber = procInstance.getEntityNumber();
		// The executing-job cache entry is removed at once; the GY variant is deferred to the
		// close listener below.
		WfCacheHelper.removeExecutingJobOfCurrentBusiness(pk, entityNumber);
		logger.debug("删除流程数据，并删除缓存。");
		ExecutionEntity parentExec = procInstance.getSuperExecution();
		// When the super execution is a BizFlow, its parent bill execution, if present, gets abort
		// type 2 and is persisted.
		if (null != parentExec && ModelType.BizFlow.name().equalsIgnoreCase(parentExec.getProcessType())) {
			ExecutionEntity billExec = parentExec.getParent();
			if (null != billExec && billExec.isBillExecution()) {
				// 设置单据执行终止类型
				billExec.setAbortType(2);
				// 更新
				commandContext.getExecutionEntityManager().update(billExec);
			}
		}

		// The GY cache entry is removed when the command context closes. pk and entityNumber are
		// effectively final locals captured by the anonymous listener.
		commandContext.addCloseListener(new DefaultCommandContextCloseListener(DeleteProcessWithdrawOp.class.getName()) {

			@Override
			public void closed(CommandContext commandContext) {
				super.closed(commandContext);
				WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(pk, entityNumber);
			}
		});
	}
}
