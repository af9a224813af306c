/*
 * Stores delayed broadcast events and later matches them to wait tasks. insertDelayBroadcastJob
 * persists a job tagged with this handler type, with the event number as its operation and the
 * execution's trace number. consumeDelayBroadcastJob, given an execution and its wait task, finds
 * such jobs by event number and business key. It marks the first job whose scope and event
 * condition match as successful and writes the consuming execution's identity into that job's
 * configuration. Each job is therefore consumed by one wait task, and the caller learns from the
 * boolean result whether a match was found.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.event.util.WaitEventUtil;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 *  延时广播事件
 *
 */
public class DelayBroadcastJobHandler {

    /**
     * This value is stored in jobHandlerType, and consumeDelayBroadcastJob filters on it.
     */
    public static final String TYPE = "delay-broadcast";

    private Log log = LogFactory.getLog(getClass());

    /**
     * 插入延时广播任务
     *
     * @param executionId
     * @param eventNumber
     * @param payload
     */
    public void insertDelayBroadcastJob(CommandContext commandContext, Long executionId, String eventNumber, Map<String, Object> payload) {

        // The result is used directly, so executionId must name an existing execution.
        ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);

        JobEntity jobEntity = commandContext.getJobManager().createDelayBroadcastJob(execution, payload);
        // The operation field keeps the event number, which the consume side compares with the
        // wait task's timing event.
        jobEntity.setOperation(eventNumber);
        jobEntity.setBizTraceNo(execution.getBizTraceNo());
        // The end time is set at insert. A successful consume overwrites it with the consumption
        // time.
        jobEntity.setEndTime(WfUtils.now());

        commandContext.getJobEntityManager().insert(jobEntity);
    }

    /**
     * 消费延时广播任务
     *
     * @param commandContext
     * @param execution
     * @param waitTask
     * @return
     */
    public boolean consumeDelayBroadcastJob(CommandContext commandContext, ExecutionEntity execution, WaitTask waitTask) {
        JobEntityManager jobEntityManager = commandContext.getJobEntityManager();
        // The wait task's timing event number is compared with the operation stored on the
        // broadcast jobs.
        String eventNumber = waitTask.getTimingModel().getEvent();

        // A set removes duplicate keys. For BizFlow processes, the business keys of conversion
        // bills on the same trace number are added, so broadcasts raised on converted bills also
        // count.
        Set<String> businesskeys = new HashSet<>();
        businesskeys.add(execution.getBusinessKey());
        //流程产品，考虑转换单任务，需要查询主单+转换单所有的任务
        if (ModelType.BizFlow.name().equalsIgnoreCase(execution.getProcessType())) {
            businesskeys.addAll(commandContext.getExeConversionEntityManager().getAllConversionBusinesskeys(execution.getBizTraceNo()));
        }

        //根据等待事件，businesskey找延时广播
        QFilter[] qFilters = {new QFilter("jobHandlerType", QCP.equals, DelayBroadcastJobHandler.TYPE),
                new QFilter("operation", QCP.equals, eventNumber),
                new QFilter("businessKey", QCP.in, businesskeys)};
        // The query returns only jobs that match all three filters: this handler type, the same
        // event, and a business key in the set.
        List<JobEntity> entities = jobEntityManager.findByQueryFilters(qFilters);

        // With no candidates the wait task keeps waiting, and the method reports false.
        if (entities.isEmpty()) {
            log.debug(String.format("findDelayBroadcastJob: entities is empty.%s", WfUtils.listToString(businesskeys, ",")));
            return false;
        }
        for (JobEntity entity : entities) {
            String configuration = entity.getJobHandlerConfiguration();
            // Without a configuration there is no scope or event data to test, so the job is
            // skipped.
            if (WfUtils.isEmpty(configuration)) {
                log.debug(String.format("findDelayBroadcastJob: entityId: %s configuration is empty.", entity.getId()));
                continue;
            }
            Map<String, Object> config = SerializationUtils.fromJsonString(configuration, Map.class);
            String scope = (String) config.get("scope");
            String biztraceNo = (String) config.get("biztraceno");
            // A job qualifies when its scope is SCOPE_BIZTRACENO and its stored trace number
            // equals this execution's biztraceno variable. It also qualifies, whatever its scope,
            // when it was raised by the same process instance.
            String traceNo = (String) execution.getVariable("biztraceno");
            log.debug(String.format("entityId: %s, scope: %s, biztraceNo: %s, traceNo: %s",
                    entity.getId(), scope, biztraceNo, traceNo));

            //配置范围是本流程或本单据转换
            if ((WfConstanst.SCOPE_BIZTRACENO.equals(scope) && biztraceNo != null && biztraceNo.equals(traceNo)) ||
                    execution.getProcessInstanceId().equals(entity.getProcessInstanceId())) {

                //轮询等待节点执行条件，符合条件则给消费者信息对应生成
                boolean ret = WaitEventUtil.hasTrueEventCondition(waitTask, execution, config);
                // hasTrueEventCondition tests the wait task's condition against the execution and
                // the broadcast configuration. When it is false, the job stays untouched and the
                // loop moves on to the next candidate.
                log.debug(String.format("condition result: %s", ret));
                if (ret) {
                    // Only the first job that matches is consumed, and any later candidates are
                    // left for other wait tasks.
                    entity.setSuccess(true);
                    entity.setEndTime(WfUtils.now());

                    Map<String, Object> consumer = new HashMap();
                    consumer.put("procInstId", execution.getProcessInstanceId());
                    consumer.put("executionId", execution.getId());
                    consumer.put("activityId", waitTask.getId());
                    consumer.put("entityNumber", execution.getEntityNumber());
                    consumer.put("businessKey", execution.getBusinessKey());
                    // The consumer block records which instance, execution, activity and bill took
                    // the broadcast.
                    config.put("consumer", consumer);//给消费者数据信息对应生成

                    entity.setJobHandlerConfiguration(SerializationUtils.toJsonString(config));

                    // The changed configuration and success flag are persisted before true is
                    // returned.
                    jobEntityManager.update(entity);

                    return true;
                }
            } else {
                log.debug(String.format("mismatch entityId: %s config: %s", entity.getId(), config));
            }
        }

        // Reached when every candidate was skipped, was out of scope, or had a false condition.
        return false;
    }
}
