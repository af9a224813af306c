/*
 * Runs an asynchronous auto-circulation job. It first rebuilds the user task from the job's
 * process model, then reads the task id, the recipient user ids and an optional localized message
 * from the job's JSON configuration. It hands all of these to the engine's task helper. A null
 * job, or a job whose execution check fails, stops early without circulating anything.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * @Description: 异步处理自动传阅<br>
 */
public class CirculateJobHandler extends AbstractJobHandler {

	/**
	 * Handler type key that getType reports for auto-circulation jobs.
	 */
	public static final String TYPE = "async-circulate";

	/**
	 * Configuration key for the circulation message, stored as a map that LocaleString.fromMap
	 * turns into a localized string.
	 */
	public static final String CIRCULATIONMSG = "circulationMsg";

	public static final String TASKID = "taskId";

	/**
	 * Configuration key for the recipient list. Each element is converted through its string form,
	 * so numbers and numeric strings are both accepted.
	 */
	public static final String USERIDS = "userIds";

	private Log logger = LogFactory.getLog(this.getClass().getName());

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		// A null job has no model, element or configuration to read, so it is only logged and the
		// method returns.
		if (job == null) {
			log.error("发送自动传阅消息前参数Job为null");
			return;
		}
		// executionExist checks the execution against the job, and nothing is circulated when it
		// reports false.
		if (!executionExist(execution, job)) {
			return;
		}
		ProcessEngineConfigurationImpl processEngineConfigurationImpl = commandContext
				.getProcessEngineConfiguration();
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(job.getProcessDefinitionId(),
				job.getProcessInstanceId());
		// The job's element id must name a user task in the model, or this cast fails with a
		// ClassCastException.
		UserTask userTask = (UserTask) bpmnModel.getFlowElement(job.getElementId());
		Map<String, Object> payload = restoreContext(configuration);

		// The deserialized task id must be a Long for this cast to succeed.
		Long taskId = (Long) payload.get(TASKID);

		Object suggestion = payload.get(CIRCULATIONMSG);
		ILocaleString circulationMsg = null;
		if (suggestion != null) {
			circulationMsg = LocaleString.fromMap((Map) suggestion);
		}
		// A missing or empty recipient list leaves userIds empty, and the helper is still called.
		// For example, ["1001", 1002] becomes [1001L, 1002L].
		List<Long> userIds = new ArrayList<Long>();
		List<Object> uIds = (List<Object>) payload.get(USERIDS);
		if (CollectionUtil.isNotEmpty(uIds)) {
			for (Object o : uIds) {
				userIds.add(Long.valueOf(o.toString()));
			}
		}
		this.logger.debug(String.format("异步处理已接收并处理自动传阅参数：userTask：%s，taskId：%s，userIds：%s，suggestion：%s", userTask, taskId, userIds,
				circulationMsg));
		processEngineConfigurationImpl.getTaskHelper().taskAutoCirculate(commandContext, userTask, execution, taskId,
				userIds, circulationMsg);
	}

}
