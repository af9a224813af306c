/*
 * Runs a registered task-center operation for an expired task when its timer job fires. The task
 * id comes from the job's configuration string. The operation number and its optional parameters
 * come from the job's separate handler configuration JSON. Job fields fill the operation context,
 * and the looked-up operation is then executed with those parameters.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.task.center.operation.IOperation;
import kd.bos.workflow.engine.task.center.operation.OperationsRegister;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

/**
 * 超期处理任务处理器
 */
public class ExpireModelJobHandler extends AbstractJobHandler {
	
	public static final String TYPE = "expireModelJobHandler";
	
	public static final String TASKID = "taskId";
	
	public static final String OPERATIONNUMBER = "operationNumber";
	
	public static final String OPERATIONCONFIG = "operationConfig";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {

		Map<String, Object> context = restoreContext(configuration);
		// The cast expects a Long under this key; if the key is absent, the task id is null.
		Long taskId = (Long) context.get(TASKID);
		
		String jobHandlerConfig = job.getJobHandlerConfiguration();
		// With empty handler configuration the job does nothing at all.
		if (WfUtils.isNotEmpty(jobHandlerConfig)) {
			Map<String, Object> configMap = SerializationUtils.fromJsonString(jobHandlerConfig, Map.class);
			IOperation operation = OperationsRegister.getInstance()
					.getOperation(configMap.get(OPERATIONNUMBER).toString());
			
			OperationContext operationContext = new OperationContext();
			operationContext.setBusinessKey(job.getBusinessKey());
			operationContext.setElementId(job.getElementId());
			operationContext.setEntityNumber(job.getEntityNumber());
			operationContext.setProcessDefinitionId(job.getProcessDefinitionId());
			operationContext.setProcessInstanceId(job.getProcessInstanceId());
			operationContext.setTaskId(taskId);
			
			Map<String, Object> params = new HashMap<>();
			// Without an operationConfig entry the operation receives an empty map, not null.
			if (configMap.get(OPERATIONCONFIG) != null) {
				params = SerializationUtils.fromJsonString(configMap.get(OPERATIONCONFIG).toString(), Map.class);
			}
			
			operation.execute(operationContext, params);
		}
	}
	

}
