/*
 * Handles jobs of type "timer-start-event" by starting a process. It reads the start activity id
 * from the job's JSON configuration and loads the job's process definition. It then passes both,
 * in a TimingStartProcessParam, to a starter chosen by the definition's type.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.timing.ProcessStarterFactory;
import kd.bos.workflow.engine.timing.TimingStartProcessParam;

/**
 * 定时启动流程：按流程类型取启动器，从指定的开始节点为取到的单据启动流程。
 */
public class TimerStartEventJobHandler implements JobHandler {

	public static final String TYPE = "timer-start-event";

	private static final String ACTIVITYID = "activityId";

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * 作业配置中的 activityId 为开始节点，流程定义为作业的流程定义。
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		Map<String, Object> config = SerializationUtils.fromJsonString(configuration, Map.class);
		// If parsing yields null, activityId stays null and the starter gets no start node. A
		// non-string value under this key would fail the cast.
		String activityId = config == null ? null : (String) config.get(ACTIVITYID);
		// The definition is looked up by the job's process definition id, not through the
		// execution argument.
		ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager().findById(job.getProcessDefinitionId());
		startProcess(commandContext, processDefinition, activityId);
	}

	public void startProcess(CommandContext commandContext, ProcessDefinitionEntity processDefinition, String activityId) {
		TimingStartProcessParam param = new TimingStartProcessParam();
		param.setProcessDefinition(processDefinition);
		param.setStartActivityId(activityId);
		// The starter is picked by processDefinition.getType(), so processDefinition must not be
		// null here.
		ProcessStarterFactory.getProcessStarter(processDefinition.getType()).startProcess(commandContext, param);
	}

}
