/*
 * Starts an RPA task node by queuing an asynchronous job that launches the RPA process. It first
 * checks that the node names both a robot and an RPA process code. After queuing the job, execute
 * records a comment announcing the launch, links that comment to the process and activity instance
 * in a third-party process relation row, writes an operation log, and then continues with the
 * inherited task behavior. When either setting is empty, nothing is queued or recorded and a
 * WFException is thrown.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.RPATask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.util.RPAUtil;
import kd.bos.workflow.exception.WFException;

/**
 * RPA类型任务节点
 */
public class RPATaskActivityBehavior extends TaskActivityBehavior {

	/**
	 * Model element for this node: it supplies the robot id and process code checked in execute,
	 * and the activity id stored in the relation row.
	 */
	private RPATask rpaTask;

	public RPATaskActivityBehavior(RPATask rpaTask) {
		this.rpaTask = rpaTask;
	}

	@Override
	public void execute(DelegateExecution execution) {
		// The cast gives access to entity-level getters, such as getCurrentActInstId, which the
		// job creation and the record methods need.
		ExecutionEntity executionEntity = (ExecutionEntity) execution;
		// 要先校验是否必填，如果不填，则无法开启流转异步任务
		if (WfUtils.isNotEmpty(rpaTask.getRpaRobotId()) && WfUtils.isNotEmpty(rpaTask.getRpaProcCode())) {
			CommandContext commandContext = Context.getCommandContext();
			JobManager jobManager = commandContext.getJobManager();
			// The job is built from the execution entity and only queued, so the RPA process
			// starts outside this call and nothing here waits for it.
			JobEntity message = jobManager.createStartRPAProcessJob(executionEntity);
			jobManager.scheduleAsyncJob(message);
			// 记录发起RPA流程消息，以及组件与RPA流程的关系表
			recordSendStartRPAProcMsgAndTrdProcRelation(commandContext, executionEntity);
			// The inherited task behavior runs only after the job is queued and the comment,
			// relation and log are written.
			super.execute(execution);
		} else {
			// This path queues no job and writes no record; the debug line shows which of the two
			// settings was empty.
			logger.debug(String.format("rpaRobotId or rpaProcCode is null. rpaRobotId: %1$s, rpaProcCode: %2$s ",
					rpaTask.getRpaRobotId(), rpaTask.getRpaProcCode()));
			throw new WFException(ResManager.loadKDString("RPA流程和RPA机器人不能为空，请检查流程配置。",
					"RPATaskActivityBehavior_1", "bos-wf-engine", new Object[] {}));
		}
	}

	/**
	 * The comment must be created and inserted first, because the relation row stores its id and
	 * the operation log is built from it.
	 */
	private void recordSendStartRPAProcMsgAndTrdProcRelation(CommandContext commandContext, ExecutionEntity execution) {
		CommentEntity commentEntity = recordComment(commandContext, execution);
		recordRelation(commandContext, execution, commentEntity.getId());
		// 记录日志
		RPAUtil.recordOperationLog(commandContext, commentEntity, execution.getProcessDefinitionId());
	}

	private CommentEntity recordComment(CommandContext commandContext, ExecutionEntity execution) {
		// Limits the history lookup to the eight columns read below; the %s pattern just joins
		// them with commas.
		String fields = String.format("%s,%s,%s,%s,%s,%s,%s,%s", "activityId", "activityName", "billno", "businessKey",
				"activityType", "entitynumber", "executionType", "processInstanceId");
		// The current activity instance must already have a history row, because its getters are
		// called below with no null check.
		HistoricActivityInstanceEntity actInst = commandContext.getHistoricActivityInstanceEntityManager()
				.findById(execution.getCurrentActInstId(), fields);
		CommentEntityManager commentManager = commandContext.getCommentEntityManager();
		CommentEntity commentEntity = commentManager.create();
		commentEntity.setStarterId(execution.getStartUserId());
		commentEntity.setStartNameFormat(execution.getStarUserNameFormat());
		commentEntity.setMessage(RPAUtil.getSendStartRPAProcMsgText());
		// The assignee is the robot name from RPAUtil, not a user, so the entry appears under the
		// robot.
		commentEntity.setAssignee(RPAUtil.getRobotName());
		commentEntity.setTime(WfUtils.now());
		// The step number is computed by the comment manager for this process instance.
		commentEntity.setStep(commentManager.calculateStep(execution.getProcessInstanceId()));
		commentEntity.setType("comment");
		commentEntity.setTerminalWay(RequestContext.get().getClient());
		commentEntity.setActivityId(actInst.getActivityId());
		commentEntity.setActivityName(actInst.getActivityName());
		commentEntity.setBillNo(actInst.getBillNo());
		commentEntity.setBusinessKey(actInst.getBusinessKey());
		// The category field holds the activity type from the history row.
		commentEntity.setCategory(actInst.getActivityType());
		// The entity name comes from the execution, while the entity number and bill number come
		// from the history row.
		commentEntity.setEntityName(execution.getEntraBillName());
		commentEntity.setEntityNumber(actInst.getEntityNumber());
		commentEntity.setExecutionType(actInst.getExecutionType());
		commentEntity.setProcessInstanceId(actInst.getProcessInstanceId());
		commentEntity.setProcessType(execution.getProcessType());
		// The caller reads getId() from the returned entity to link the relation row to this
		// comment.
		commentManager.insert(commentEntity);
		return commentEntity;
	}

	/**
	 * Inserts one TYPE_RPA relation row that ties the process instance, business key, activity
	 * instance and comment together.
	 */
	private void recordRelation(CommandContext commandContext, ExecutionEntity execution, Long commentId) {
		TrdProcRelationEntityManager manager = commandContext.getTrdProcRelationEntityManager();
		TrdProcRelationEntity relation = manager.create();
		relation.setProcInstId(execution.getProcessInstanceId());
		relation.setType(TrdProcRelationEntityConstants.TYPE_RPA);
		relation.setEntityNumber(execution.getEntityNumber());
		relation.setBusinessKey(execution.getBusinessKey());
		relation.setCommentId(commentId);
		relation.setActInstId(execution.getCurrentActInstId());
		// The activity id is taken from the model element, not from the execution.
		relation.setActivityId(rpaTask.getId());
		manager.insert(relation);
	}
}
