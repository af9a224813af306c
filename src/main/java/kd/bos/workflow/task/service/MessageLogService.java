package kd.bos.workflow.task.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * The log of the to-dos handed to the message channels (wf_taskjob): one row per channel call,
 * with the task, process and bill, the to-do state and how handling went (todostate: UNTREATED,
 * DEALSUCCESS, DEALFAIL).
 */
public class MessageLogService {

    private static final String ENTITY = "wf_taskjob";
    private static final String UNTREATED = "UNTREATED";
    private static final String DEALSUCCESS = "DEALSUCCESS";
    private static final String DEALFAIL = "DEALFAIL";

    /** Logs a to-do handed to the channel right away (not through a job). */
    public void insertTaskJob(MessageContext ctx, ToDoInfo model, String channel, String todoState) {
        DynamicObject log = newLog(ctx, model, channel, todoState);
        SaveServiceHelper.save(new DynamicObject[] { log });
    }

    /**
     * Follows an "async-todo" job: a new job is logged as untreated, a job that failed (changed
     * with an error) as failed, and a job that is gone (done) as handled.
     */
    @SuppressWarnings("unchecked")
    public void createOrUpdateTaskJobFromEntity(JobEntity job, String eventType) {
        // For a new job the to-do comes from its handler configuration. The keys context, model
        // and service give the log's context, to-do and channel. With no configuration nothing is
        // logged.
        if (ActivitiEventType.ENTITY_CREATED.getCode().equals(eventType)) {
            Map<String, Object> payload = SerializationUtils.fromJsonString(job.getJobHandlerConfiguration(), Map.class);
            if (payload == null) {
                return;
            }
            MessageContext ctx = SerializationUtils.fromJsonString((String) payload.get("context"), MessageContext.class);
            ToDoInfo model = SerializationUtils.fromJsonString((String) payload.get("model"), ToDoInfo.class);
            DynamicObject log = newLog(ctx, model, (String) payload.get("service"), UNTREATED);
            // Links the row to the job; later events find the row only by this id.
            log.set("jobid", job.getId());
            SaveServiceHelper.save(new DynamicObject[] { log });
            return;
        }
        String todoState;
        // A deleted job counts as handled unless it carries an error message. Any other event
        // changes the log only when the job has an error; without one nothing is written.
        if (ActivitiEventType.ENTITY_DELETED.getCode().equals(eventType)) {
            todoState = WfUtils.isEmpty(job.getExceptionMessage()) ? DEALSUCCESS : DEALFAIL;
        } else if (WfUtils.isNotEmpty(job.getExceptionMessage())) {
            todoState = DEALFAIL;
        } else {
            return;
        }
        DynamicObject[] logs = BusinessDataServiceHelper.load(ENTITY, "id,todostate,exceptionmsg,modifyDate",
                new QFilter[] { new QFilter("jobid", "=", job.getId()) });
        if (logs == null || logs.length == 0) {
            return;
        }
        // Every row logged for the job gets the same state and message.
        for (DynamicObject log : logs) {
            log.set("todostate", todoState);
            // Caps the stored message at 990 characters.
            log.set("exceptionmsg", WfUtils.subStringForMax(job.getExceptionMessage(), 990));
            log.set("modifyDate", WfUtils.now());
        }
        SaveServiceHelper.save(logs);
    }

    private DynamicObject newLog(MessageContext ctx, ToDoInfo model, String channel, String todoState) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        log.set("channel", channel);
        log.set("todostate", todoState);
        // Either part may be null, as when a key is absent from the job payload; its columns are
        // then left unset.
        if (model != null) {
            log.set("taskid", model.getTaskId());
            // The state is stored by enum name; a missing state leaves the column null.
            log.set("state", model.getState() == null ? null : model.getState().name());
        }
        if (ctx != null) {
            log.set("processinstanceid", ctx.getProcessInstanceId());
            log.set("businesskey", ctx.getBusinessKey());
            log.set("entitynumber", ctx.getEntityNumber());
        }
        log.set("createDate", WfUtils.now());
        log.set("modifyDate", WfUtils.now());
        return log;
    }
}
