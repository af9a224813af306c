/*
 * Clears dynamic-process content of a given type from a task's current activity instance. execute
 * first records a "withdraw" operation log, then resolves the task's execution through the
 * inherited getExecutionEntity. It then looks up resource rows for that instance, activity,
 * current activity instance and type. When the lookup returns an empty list it returns
 * "noresource" instead of throwing; otherwise DynProcessProcessorHelper.clearDynProcess does the
 * clearing and its result is returned.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;

public class TaskAddSignClearCmd extends TaskAddSignValidate implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Task whose execution selects the process instance, activity and activity instance to clear.
     */
    private Long taskId;
    /**
     * Dynamic resource type, used both in the lookup and in clearDynProcess.
     */
    private String type;

	public TaskAddSignClearCmd(Long taskId, String type) {
		this.taskId = taskId;
		this.type = type;
	}

	/**
	 * The log is saved before the lookup, so an entry is written even when "noresource" is
	 * returned.
	 */
	@Override
	public String execute(CommandContext commandContext) {
		//1、保存操作日志
		saveOperationLog(commandContext, taskId);
		//2、获取执行实例对象
		ExecutionEntity execution = getExecutionEntity(commandContext, taskId);
		//3、删除动态流程前的校验
		// 查询动态流程资源表数据
		QFilter qInstanceId = new QFilter("processinstanceid", "=", execution.getProcessInstanceId());
		QFilter qActivityId = new QFilter("activityid", "=", execution.getActivityId());
		// Restricting to the execution's current activity instance limits the match to content
		// added at this step.
		QFilter qActInstId = new QFilter("activityinstanceid", "=", execution.getCurrentActInstId());
		QFilter qType = new QFilter("type", "=", type);
		QFilter[] qFilters = {qActivityId, qActInstId, qType, qInstanceId};
		List<DynamicResourceEntity> dynamicResourceEntities = commandContext.getDynamicResourceEntityManager()
				.findByQueryFilters(qFilters);
		//不存在动态流程的错误提示
		if(dynamicResourceEntities != null && dynamicResourceEntities.isEmpty()) {
			return "noresource";
		}
		//4、清理动态流程
		return DynProcessProcessorHelper.clearDynProcess(execution, type);
	}

	/**
	 * 保存操作日志
	 */
	private void saveOperationLog(CommandContext commandContext, Long taskId) {
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		operationLog.setTaskId(taskId);
		operationLog.setCreateDate(date);
		operationLog.setType("withdraw");
		// getUserId returns a string that must parse as a long, or parseLong throws
		// NumberFormatException before anything is recorded.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		operationLog.setOwnerId(userId);
		operationLog.setOwner(WfUtils.findUserName(userId));
		operationLog.setNote(WfUtils.getPromptWordLocaleString("清除加签", "TaskAddSignClearCmd_0", "bos-wf-engine"));

		WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
	}
    
}
