/*
 * Starts a process instance from a queued start event. It first refuses to start when the bill
 * already has a matching unfinished instance, and records the reason on the job. It then sets the
 * business trace number and delivers the restored configuration to the event subscription whose id
 * is stored in it. A missing subscription raises an engine exception.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class StartProcessEventJobHandler extends AbstractJobHandler {

	public static final String TYPE = "start-process-event";
	private Log log = LogFactory.getLog(StartProcessEventJobHandler.class);

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {

		log.info("execute start process job ,id is [ " + job.getId() + "]");
		Map<String, Object> map = restoreContext(configuration);
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcDefId(job.getProcessDefinitionId());

		// 判断当前单据流程实例是否已经存在
		if (bpmnModel != null) {
			// The process type selects the duplicate rule. An audit flow is blocked by any
			// instance already running for the bill. A no-code flow is never blocked. Other types
			// are blocked only by an unfinished instance of the same definition.
			String processType = bpmnModel.getMainProcess().getProcessType();
			String businessKey = job.getBusinessKey();
			String processInstanceId = "";
			// 先判断该任务实例是否存在，不存在则继续实例化
			if (ModelType.AuditFlow.name().equals(processType)) {
				// 判断单据是否已在流程中
				processInstanceId = commandContext.getExecutionEntityManager().inProcess(businessKey);
			} else if (ModelType.NoCodeFlow.name().equals(processType)) {
				// 无代码流程不做限制
			} else {
				// 同业务单据同流程是否存在，通过 是否有相同业务单据和相同流程定义并且未完成的实例
				processInstanceId = commandContext.getExecutionEntityManager().inSameProcess(businessKey,
						job.getProcessDefinitionId());
			}
			// Any non-empty instance id counts as a duplicate; the empty start value keeps no-code
			// flows unblocked.
			boolean isSameProcess = WfUtils.isNotEmpty(processInstanceId);
			// 创建子流程任务时不受已存在实例影响
			if ("createSubProcess".equals(map.get("jobAction"))) {
				isSameProcess = false;
			}

			// A duplicate returns without throwing, leaving the reason in the job's exception
			// message.
			if (isSameProcess) {
				log.info(String.format("the processInstance[%s] of businesskey[%s] is exist!", processInstanceId,
						businessKey));
				job.setExceptionMessage(
						String.format("the processInstance[%s] of businesskey[%s] is exist!", processInstanceId, businessKey));
				return;
			}
		}

		String entityNumber = (String) map.get("_entityNumber_");
		String businessKey = (String) map.get("_businessKey_");
		// The trace number uses the underscore-named entity and key entries from the
		// configuration, not the job fields checked above.
		BizFlowUtil.setBizTraceNo(commandContext, entityNumber, businessKey, map, job, BizFlowUtil.isBizFlow(bpmnModel));

		// The subscription id stored in the configuration chooses which start-event subscription
		// receives the map.
		Long subscriptId = (Long) WfUtils.pop(map, "_CONFIGURATIONID_");

		EventSubscriptionEntityManager eventSubscriptionEntityManager = commandContext
				.getEventSubscriptionEntityManager();

		log.info(String.format("eventSubscriptionEntityManager job[%s],subscriptid[%s]", job.getId(), subscriptId));
		EventSubscriptionEntity eventSubscriptionEntity = eventSubscriptionEntityManager.findById(subscriptId);

		if (eventSubscriptionEntity != null) {
			eventSubscriptionEntityManager.eventReceived(eventSubscriptionEntity, map, false);
		} else {

			log.info(String.format(
					"execute in " + this.getClass().getName() + ",eventSubscriptionEntity is null,job[%s]", job.getId()));

			throw new WFEngineException(null, WFErrorCode.cannotFindSignal(), subscriptId);
		}
	}
}
