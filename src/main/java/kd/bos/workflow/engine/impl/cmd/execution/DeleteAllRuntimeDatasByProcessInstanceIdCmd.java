/*
 * Deletes every stored trace of one process instance and then, one level at a time, of every
 * process instance recorded as its child. execute checks the id, runs deleteProcessInstanceDatas
 * for this instance, then looks up historic instances whose superProcessInstanceId equals this id
 * and runs a new command of the same class for each. Each of those does the same for its own
 * children, so the whole tree below the instance is cleared through one shared CommandContext. The
 * runtime execution is looked up before anything is removed, because it decides whether end
 * listeners fire and whether a terminate message is sent afterwards.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.manager.RuntimeParseLogManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class DeleteAllRuntimeDatasByProcessInstanceIdCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 6176482478301997488L;
	/**
	 * Event name passed to the message service when a running instance has been removed.
	 */
	private static final String TERMINATE = "terminate";
	/**
	 * All-lowercase column name used by the shared qFilters array; other tables are filtered on
	 * "processInstanceId" or "procinstid" instead, depending on each entity's field name.
	 */
	private static final String PROCESSINSTANCEID = "processinstanceid";
	/**
	 * This manager is resolved by its class name string through getEntityManager rather than by a
	 * class reference.
	 */
	private static final String EVENTLOGENTRYESENTITYMANAGER="kd.bos.workflow.engine.impl.log.manager.EventLogEntryEsEntityManager";

	protected Long processInstanceId;
	private Log log = LogFactory.getLog(this.getClass());

	public DeleteAllRuntimeDatasByProcessInstanceIdCmd(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// A null id would turn every delete filter below into a comparison against null, so it is
		// rejected before anything is deleted.
		if (processInstanceId == null) {
			throw new WFIllegalArgumentException("processInstanceId is null");
		}
		deleteProcessInstanceDatas(commandContext);
		// Children are found by their own superProcessInstanceId value, so deleting this
		// instance's historic row first does not hide them from this query.
		QFilter[] filters = { new QFilter("superProcessInstanceId", "=", processInstanceId) };
		List<HistoricProcessInstanceEntity> children = commandContext.getHistoricProcessInstanceEntityManager()
				.findByQueryFilters(filters);
		if (children != null && !children.isEmpty()) {
			for (HistoricProcessInstanceEntity child : children) {
				// Recursion goes depth-first: each child clears its own data and then its own
				// children before the next sibling is handled.
				new DeleteAllRuntimeDatasByProcessInstanceIdCmd(child.getId()).execute(commandContext);
			}
		}
		return null;
	}

	private void deleteProcessInstanceDatas(CommandContext commandContext) {
		log.debug("DeleteAllRuntimeDatasByProcessInstanceIdCmd processInstanceId : " + processInstanceId);
		// Built once and reused for every table whose column is the lowercase "processinstanceid";
		// the other calls build a fresh array with the column name that table expects.
		QFilter[] qFilters = getFilters(PROCESSINSTANCEID);
		// execution删除
		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(processInstanceId);
		// An execution exists only while the instance is still running, so the listener and
		// message steps are skipped for instances that have already finished.
		if (execution != null) {
			commandContext.getExecutionEntityManager().deleteProcessInstance(processInstanceId, null, false);
			// 触发流程结束脚本
			kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(),
					execution.getProcessInstanceId());
			// End listeners run after the runtime rows are deleted, using the execution object
			// loaded before the deletion.
			commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
					.executeExecutionListeners(process, execution, "end");
		}

		// Deleted by primary key only when the historic row exists, so a missing row is not an
		// error.
		HistoricProcessInstanceEntity entity = commandContext.getHistoricProcessInstanceEntityManager()
				.findById(processInstanceId);
		if (entity != null) {
			commandContext.getHistoricProcessInstanceEntityManager().delete(entity);// 根据主键删除数据
		}

		// task删除
		commandContext.getTaskEntityManager().deleteTasksByProcessInstanceId(processInstanceId, null, true);

		// task identityLink删除
		commandContext.getIdentityLinkEntityManager().deleteIdentityLinksByProcessInstanceId(processInstanceId);

		// trdComment删除
		commandContext.getTrdCommentEntityManager().deleteByFilters(getFilters("processInstanceId"));

		// task dynamicresource删除
		commandContext.getDynamicResourceEntityManager().deleteByFilters(getFilters("processInstanceId"));

		// task 预计算
		commandContext.getPreComputorEntityManager().deleteInstanceByProcInstId(processInstanceId);

		// task feedback
		commandContext.getFeedbackEntityManager().deleteByFilters(getFilters("processInstanceId"));

		// 历史数据
		commandContext.getHistoricActivityInstanceEntityManager()
				.deleteHistoricActivityInstancesByProcessInstanceId(processInstanceId);
		commandContext.getHistoricTaskInstanceEntityManager()
				.deleteHistoricTaskInstancesByProcessInstanceId(processInstanceId);
		commandContext.getHistoricIdentityLinkEntityManager()
				.deleteHistoricIdentityLinksByProcInstance(processInstanceId);
		commandContext.getHistoricDynamicResourceEntityManager().deleteByFilters(getFilters("processInstanceId"));
		commandContext.getHistoricVariableInstanceEntityManager()
				.deleteHistoricVariableInstanceByProcessInstanceId(processInstanceId);
		commandContext.getCommentEntityManager().deleteCommentsByProcessInstanceId(processInstanceId);

		// 历史反馈意见
		commandContext.getHistoricFeedbackEntityManager().deleteByFilters(qFilters);

		// 历史附件
		commandContext.getHistoricAttachmentEntityManager().deleteByFilters(qFilters);
		// 操作点访问实例
		commandContext.getAuditPointInstanceEntityManager().deleteByFilters(qFilters);
		// hi_proccompact
		commandContext.getHistoricProcCompactEntityManager()
				.deleteHistoricActInstWideEntityByProcInstId(processInstanceId);

		commandContext.getHiUserActInstEntityManager().deleteByProinstId(processInstanceId);

		commandContext.getRuleTaskRelationEntityManager().deleteByFilters(getFilters(PROCESSINSTANCEID));

		commandContext.getConditionParseLogManager().deleteByFilters(getFilters(PROCESSINSTANCEID));

		commandContext.getCirculateRelationEntityManager().deleteByFilters(getFilters("procinstid"));

		commandContext.getTrdProcRelationEntityManager().deleteByFilters(getFilters("procinstid"));

		commandContext.getExeConversionEntityManager().deleteByFilters(getFilters("procinstid"));

		commandContext.getHistoricConditionRuleInstanceEntityManager()
				.deleteHisCondRuleInstByProcInstId(processInstanceId);

		// Jobs are cleared from each job table in turn (plain, failed, timer, dead-letter,
		// historic record and suspended), each filtered on the camel-case column name.
		commandContext.getJobEntityManager().deleteByFilters(getFilters("processInstanceId"));
		commandContext.getFailedJobEntityManager().deleteByFilters(getFilters("processInstanceId"));
		commandContext.getTimerJobEntityManager().deleteByFilters(getFilters("processInstanceId"));
		commandContext.getDeadLetterJobEntityManager().deleteByFilters(getFilters("processInstanceId"));
		commandContext.getHistoricJobRecordEntityManager().deleteByFilters(getFilters("processInstanceId"));
		commandContext.getSuspendedJobEntityManager().deleteByFilters(getFilters("processInstanceId"));

		commandContext.getEventLogEntryEntityManager().deleteByFilters(qFilters);

		// wf_detail_log // 审批过程控制日志表
		commandContext.getDetailLogEntityManager().deleteByFilters(getFilters("procinstid"));

		// wf_taskhandlelog // 任务后处理结果表
		commandContext.getTaskHandleLogEntityManager().deleteByFilters(getFilters("processInstanceId"));

		// wf_durationdetail
		commandContext.getDurationDetailEntityManager().deleteByFilters(getFilters(PROCESSINSTANCEID));

		// t_wf_operation_log
		commandContext.getOperationLogEntityManager().deleteByFilters(getFilters("procinstid"));

		// 清理运行时校验日志
		commandContext.getEntityManager(RuntimeParseLogManager.class).deleteByFilters(qFilters);

		// 清理扩展链接日志
		commandContext.getEntityManager(EVENTLOGENTRYESENTITYMANAGER).deleteByFilters(qFilters);

		// Writes an operation log entry under "wf_execution" with a localized caption and the
		// instance id, whether or not a running execution was found.
		WfUtils.addLog("wf_execution", ResManager.loadKDString("删除流程", "DeleteAllRuntimeDatasByProcessInstanceIdCmd_2", "bos-wf-engine"), String.format("proInstanceId:[%s]", processInstanceId));
		
		// 发送消息
		if (execution != null) {
			// Asynchronous terminate notice, sent only when a running execution was deleted, that
			// is, when the same check that fired the end listeners was true.
			commandContext.getMessageService().sendProcessInstanceAsync(processInstanceId, TERMINATE);
		}

	}

	/**
	 * Each call returns a new one-element array matching the given column to this command's
	 * instance id.
	 */
	private QFilter[] getFilters(String property) {
		return new QFilter[] { new QFilter(property, "=", processInstanceId) };
	}

}
