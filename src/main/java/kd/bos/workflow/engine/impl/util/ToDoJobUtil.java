/*
 * Runs workflow jobs again on demand within the current command context. Failed and dead-letter
 * jobs are first turned into a plain JobEntity and then passed to reExecuteJob. reExecuteJob finds
 * the handler registered for the job's handler type and runs it with the context flagged as a
 * scheduled, non-immediate retry. Both wrappers add one to the stored job's retry count and save
 * it whether or not the run succeeds.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public class ToDoJobUtil {

    /**
     * Context attribute set to false before each re-run; reExecuteJob does not remove it
     * afterwards.
     */
    public static final String IMMEDIATELY_RETRY = "immediately";
    /**
     * Context attribute set to true only while a handler runs.
     */
    public final static String SCHDULEEVN = "scheduleEnv";

    private ToDoJobUtil() {

    }

    public static void reExecuteJob(CommandContext commandContext, JobEntity jobEntity) {
        Map<String, JobHandler> jobHandlers = commandContext.getProcessEngineConfiguration().getJobHandlers();
        // The handler is chosen by the job's handler type from the engine configuration's handler
        // map.
        JobHandler jobHandler = jobHandlers.get(jobEntity.getJobHandlerType());

        try {
            commandContext.addAttribute(IMMEDIATELY_RETRY, false);
            commandContext.addAttribute(SCHDULEEVN, true);
            jobHandler.execute(jobEntity, jobEntity.getJobHandlerConfiguration(), null, commandContext);
        } finally {
            // Removed in finally so that a throwing handler does not leave the flag on the shared
            // command context.
            commandContext.removeAttribute(SCHDULEEVN);
        }
    }

    public static void reExecuteFailedJob(CommandContext commandContext, FailedJobEntity failedJobEntity) {
        try {
            JobEntity jobEntity = commandContext.getFailedJobEntityManager().getJobEntityFromFailedJob(failedJobEntity);
            reExecuteJob(commandContext, jobEntity);
        } finally {
            // Runs even when conversion or execution throws, so every attempt is counted. Example:
            // retries 2 becomes 3 and is saved, and any exception still propagates.
            failedJobEntity.setRetries(failedJobEntity.getRetries() + 1);
            SaveServiceHelper.save(new DynamicObject[]{failedJobEntity.getDynamicObject()});
        }
    }

    public static void reExecuteDeadLetterJob(CommandContext commandContext, DeadLetterJobEntity deadJob) {
        try {
            // Builds a fresh job from the dead-letter record, keeping its id and copying its retry
            // count before the increment below.
            JobEntity jobEntity = commandContext.getJobEntityManager().create();
            jobEntity.setJobType(deadJob.getJobType());
            jobEntity.setRetries(deadJob.getRetries());
            jobEntity.setExecutionId(deadJob.getExecutionId());
            jobEntity.setProcessInstanceId(deadJob.getProcessInstanceId());
            jobEntity.setProcessDefinitionId(deadJob.getProcessDefinitionId());
            jobEntity.setBusinessKey(deadJob.getBusinessKey());
            jobEntity.setEntityNumber(deadJob.getEntityNumber());
            jobEntity.setJobHandlerType(deadJob.getJobHandlerType());
            jobEntity.setElementId(deadJob.getElementId());
            jobEntity.setOperation(deadJob.getOperation());
            jobEntity.setJobHandlerConfiguration(deadJob.getJobHandlerConfiguration());
            jobEntity.setId(deadJob.getId());
            reExecuteJob(commandContext,jobEntity);
        } finally {
            // Counted and saved in finally, as for failed jobs.
            deadJob.setRetries(deadJob.getRetries() + 1);
            SaveServiceHelper.save(new DynamicObject[]{deadJob.getDynamicObject()});
        }
    }

    /**
     * Parses the nested model JSON string in the handler configuration, sets check to false in it
     * and returns the re-serialised configuration.
     */
    @Deprecated
    private static String getConfiguration(String handleCfg) {
        JSONObject configuration = JSON.parseObject(handleCfg);
        String modelStr = configuration.getString("model");
        JSONObject model = JSON.parseObject(modelStr);
        model.put("check", false);
        configuration.put("model", model.toJSONString());
        return configuration.toJSONString();
    }


}
