package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

public class RuntimeUtil {
    
    // 流程是否运行中
    public static boolean isBizRunning(CommandContext commandContext, String businessKey) {
        // Checks run left to right and stop at the first true, so the job query runs only when
        // isStarting is false, and the timer query only when both earlier checks are false.
        if (isStarting(commandContext, businessKey) || isRunning(commandContext, businessKey) || isRetring(commandContext, businessKey)) {
            return true;
        }
        return false;
    }
    
    // 是否启动中
    public static boolean isStarting(CommandContext commandContext, String businessKey) {
        // The answer comes only from WfCacheHelper's executing marker for this key; the command
        // context is not consulted.
        return WfCacheHelper.isCurrentExecuting(businessKey);
    }
    
    // 是否运行中
    public static boolean isRunningByProcInst(CommandContext commandContext, Long procInstId) {
        // Only id, rootJobId and jobHandlerType are loaded; hasRunningJob reads just id and
        // jobHandlerType.
        List<JobEntity> jobs =
            commandContext.getJobEntityManager().findJobsByProcInstId(procInstId, String.format("%s,%s,%s", "id", "rootJobId", "jobHandlerType"));
        return hasRunningJob(jobs);
    }

    public static boolean isRunning(CommandContext commandContext, String businessKey) {
        List<JobEntity> jobs = commandContext.getJobEntityManager().findJobsByBusinessKey(businessKey, String.format("%s,%s,%s", "id", "rootJobId", "jobHandlerType"));
        return hasRunningJob(jobs);
    }

    /**
     * Returns true at the first job with a listed handler type. Inside a job thread, the job that
     * thread is executing is skipped, so a job checking its own document does not count itself.
     * Example: [the current thread's "async-continuation" job, an "async-timing" job] gives false,
     * because the first is skipped and the second type is not listed.
     */
    private static boolean hasRunningJob(List<JobEntity> jobs) {
        boolean running = false;
        if (jobs != null && jobs.size() > 0) {
            for (JobEntity job : jobs) {
                if (JobUtil.isInJobThread() && JobUtil.isCurrentThreadJob(job.getId())) {// 忽略当前触发job
                    continue;
                }
                if (!running && isRunningJob(job.getJobHandlerType())) {
                    running = true;
                }
                if (running) {
                    break;
                }
            }
        }
        return running;
    }

    /**
     * 相比isRunning(CommandContext commandContext, String businessKey)接口,本接口少了JobUtil.isCurrentThreadJob的判断
     */
    public static Set<String> isRunning(CommandContext commandContext, List<String> businessKeys) {
        Set<String> isRunningBusinesskeys = new HashSet<String>();
        List<JobEntity> jobs = commandContext.getJobEntityManager().findJobsByBusinessKeys(businessKeys,
            String.format("%s,%s,%s,%s", "id", "rootJobId", "jobHandlerType", "businessKey"));
        if(jobs != null && !jobs.isEmpty()){
            for(JobEntity job : jobs){
                if (isRunningJob(job.getJobHandlerType()) ) {
                    isRunningBusinesskeys.add(job.getBusinessKey());
                }
            }
        }
        return isRunningBusinesskeys;
    }
    
    // 是否重试中（有异步延迟定时器）
    public static boolean isRetring(CommandContext commandContext, String businessKey) {
        // A timer job of a listed type counts as a pending retry; the method returns at the first
        // match.
        List<TimerJobEntity> timerJobs = commandContext.getTimerJobEntityManager().findJobsByBusinessKey(businessKey, String.format("%s,%s","id", "jobHandlerType"));
        if (timerJobs != null && !timerJobs.isEmpty()) {
            for (TimerJobEntity timer : timerJobs) {
                if (isRunningJob(timer.getJobHandlerType())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    //单据批量判断接口
    public static Set<String> isRetring(CommandContext commandContext, List<String> businessKey) {
        List<TimerJobEntity> timerJobs = commandContext.getTimerJobEntityManager().findJobsByBusinessKeys(businessKey, String.format("%s,%s,%s", "id", "jobHandlerType",
            "businessKey"));
        Set<String> isRetringBusinesskeys = new HashSet<String>();
        if(timerJobs != null && !timerJobs.isEmpty()){
            for(TimerJobEntity timer : timerJobs){
                if(isRunningJob(timer.getJobHandlerType())){
                    isRetringBusinesskeys.add(timer.getBusinessKey());
                }
            }
        }
        return isRetringBusinesskeys;
    }

    // 只关注一些防止重复启动的异步任务
    public static boolean isRunningJob(String type) {
        return "address-process-event".equalsIgnoreCase(type) 
            || "async-continuation".equalsIgnoreCase(type)
            || "async-trigger".equalsIgnoreCase(type) 
            || "start-process-event".equalsIgnoreCase(type) 
            || "execute-behavior".equalsIgnoreCase(type)
            || "async-executionConversion".equalsIgnoreCase(type)
            || "start-callactivity-event".equalsIgnoreCase(type) 
            || "async-compensationTaskJob".equalsIgnoreCase(type)
            || "event-address-process".equalsIgnoreCase(type) 
            || "multi-async-continuation".equalsIgnoreCase(type);
    }

    // 防重复提交
    public static String[] getRunningJobStr() {
        // Holds the ten isRunningJob types plus "donothing-event". A new array is built on each
        // call, so callers may change it.
        return new String[] { "address-process-event",
                              "async-continuation",
                              "async-trigger",
                              "start-process-event",
                              "execute-behavior",
                              "async-executionConversion",
                              "start-callactivity-event",
                              "async-compensationTaskJob",
                              "event-address-process",
                              "donothing-event",
                              "multi-async-continuation"
                             };
    }

    // 死信队列
    public static String[] getDeadLetterJobStr() {
        // Holds the getRunningJobStr types plus "expireModelJobHandler", "async-timing" and
        // "wait-event": 14 types in all.
        return new String[] { "address-process-event",
                              "async-continuation",
                              "async-trigger",
                              "start-process-event",
                              "execute-behavior",
                              "async-executionConversion",
                              "expireModelJobHandler",
                              "start-callactivity-event",
                              "async-compensationTaskJob",
                              "event-address-process",
                              "donothing-event",
                              "async-timing", 
                              "wait-event",
                              "multi-async-continuation"
                            };
    }

    public static boolean isExist(CommandContext commandContext, Long processInstanceId) {
        // A process instance counts as existing when an execution row with that id is found.
        ExecutionEntity entity = commandContext.getExecutionEntityManager().findById(processInstanceId);
        return entity != null;
    }

    /**
     * Unlike the business-key form, this loads jobs without a field list and does not skip the
     * current thread's job.
     */
    public static boolean isRunning(CommandContext commandContext, Long processInstanceId) {
        List<JobEntity> jobs = commandContext.getJobEntityManager().findJobsByProcessInstanceId(processInstanceId);
        if (jobs != null && !jobs.isEmpty()) {
            for (JobEntity job : jobs) {
                if (isRunningJob(job.getJobHandlerType())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isRetring(CommandContext commandContext, Long processInstanceId) {
        List<TimerJobEntity> timerJobs = commandContext.getTimerJobEntityManager().findJobsByProcessInstanceId(processInstanceId);
        if (timerJobs != null && !timerJobs.isEmpty()) {
            for (TimerJobEntity timer : timerJobs) {
                if (isRunningJob(timer.getJobHandlerType())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isNeedToRemoveFailedJob(String handlerType, String handleCfg) {
        if ("async-todo".equals(handlerType)) {
            JSONObject configuration = JSON.parseObject(handleCfg);
            if (configuration == null) {
                return false;
            }
            String modelStr = configuration.getString("model");
            if (WfUtils.isEmpty(modelStr)) {
                return false;
            }
            // The model is parsed a second time because it is stored as nested JSON text; if
            // "state" is missing, it is null and the result is false.
            JSONObject model = JSON.parseObject(modelStr);
            String state = model.getString("state");
            if (ToDoInfo.State.DEAL.toString().equals(state) 
                || ToDoInfo.State.DELETE.toString().equals(state) 
                || ToDoInfo.State.ONLYCHECK.toString().equals(state)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
    
    public static boolean isTaskExist(CommandContext commandContext, String taskId) {
        // taskId must be the decimal text of a long, because Long.valueOf throws
        // NumberFormatException for null or non-numeric input.
        TaskEntity entity = commandContext.getTaskEntityManager().findById(Long.valueOf(taskId));
        if (entity != null) {
            return true;
        }
        return false;
    }
    public static boolean needHandleException(String jobHandlerType) {
        // Adds three types to the isRunningJob list. These match case-insensitively, except
        // "wait-event", which must match exactly.
        return isRunningJob(jobHandlerType) || "expireModelJobHandler".equalsIgnoreCase(jobHandlerType)
                || "async-timing".equalsIgnoreCase(jobHandlerType)
                || "wait-event".equals(jobHandlerType);
    }
}
