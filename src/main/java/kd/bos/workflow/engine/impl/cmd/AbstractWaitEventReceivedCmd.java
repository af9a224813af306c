/*
 * Handles an incoming wait event for process executions, either right away or by queuing jobs. In
 * synchronous mode execute loads one subscription by subscriptionId and passes it, with the
 * payload, to the engine's event handler registered for its event type. In asynchronous mode it
 * finds subscriptions by event number and by either business trace number or process instance id
 * from the payload. It keeps those whose model element waits for this event and whose condition
 * holds, and schedules one async job for each. Subclasses define which element property names the
 * event, which holds the condition, and the subscription type.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.event.util.WaitEventUtil;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.event.EventHandler;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

public abstract class AbstractWaitEventReceivedCmd implements Command<Void> {
    protected Log log = LogFactory.getLog(this.getClass());
    protected Long subscriptionId;
    protected String eventNumber;
    /**
     * Only the first constructor sets eventNumber and executionId, and only the second sets
     * subscriptionId, which the synchronous path reads.
     */
    protected Long executionId;
    /**
     * Keys read from it include processInstanceId, scope, biztraceno, params and eventParams; the
     * async path also writes subscriptionId and type into it.
     */
    protected Map<String, Object> payload;
    protected boolean async;


    public AbstractWaitEventReceivedCmd(String eventNumber, Long executionId, Map<String, Object> payload, boolean async) {
        this.eventNumber = eventNumber;
        this.executionId = executionId;
        this.payload = payload;
        this.async = async;
    }

    public AbstractWaitEventReceivedCmd(Long subscriptionId, Map<String, Object> payload, boolean async) {
        this.subscriptionId = subscriptionId;
        this.payload = payload;
        this.async = async;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (async) {
            processEventAsync(commandContext);
        } else {
            log.debug(String.format("begin process waitEvent... %s", subscriptionId));
            EventSubscriptionEntity eventSubscriptionEntity =
                    commandContext.getEventSubscriptionEntityManager().findById(subscriptionId);
            processEventSync(commandContext, eventSubscriptionEntity);
        }

        return null;
    }

    protected void processEventAsync(CommandContext commandContext) {
        String businessKey = (String) payload.get("businessKey");
        log.debug("businessKey: " + businessKey);
        List<EventSubscriptionEntity> eventSubscriptionEntities = getEventSubscriptionEntities(commandContext);
        // A null or empty result only logs the event number and execution id, and nothing is
        // scheduled.
        if (eventSubscriptionEntities != null && !eventSubscriptionEntities.isEmpty()) {
            log.debug("begin scheduleEvent...");
            scheduleMatchedEventsAsync(commandContext, eventSubscriptionEntities);
        } else {
            log.debug(String.format("Cann't find EventSubscriptionEntity! eventNumber: %s, executionId: %s", eventNumber, executionId));
        }
    }

    protected void processEventSync(CommandContext commandContext, EventSubscriptionEntity eventSubscriptionEntity) {
        String type = eventSubscriptionEntity.getEventType();
        EventHandler eventHandler = commandContext.getProcessEngineConfiguration().getEventHandler(type);
        // With no handler registered for the type, the event is only logged and dropped.
        if (eventHandler != null) {
            eventHandler.handleEvent(eventSubscriptionEntity, payload, commandContext);
            return;
        }
        log.debug(String.format("the %s EventHandler is null!", type));
    }

    protected List<EventSubscriptionEntity> getEventSubscriptionEntities(CommandContext commandContext) {
        // A non-empty executionId selects the scope-aware lookup with the subclass's subscription
        // type; otherwise the lookup uses the fixed type waitevent and the payload's process
        // instance id.
        if (WfUtils.isNotEmpty(this.executionId))
            return getProcessEventSubscriptionEntities(commandContext);
        Long procInstanceId = (Long)this.payload.get("processInstanceId");
        return commandContext.getEventSubscriptionEntityManager().findEventSubscriptionsByNameAndProcessInstanceId("waitevent", this.eventNumber, procInstanceId);
    }

    protected void scheduleMatchedEventsAsync(CommandContext commandContext, List<EventSubscriptionEntity> eventSubscriptionEntities) {
        for (EventSubscriptionEntity eventSubscriptionEntity : eventSubscriptionEntities) {
            if (checkCondition(commandContext, eventSubscriptionEntity))
                scheduleEventAsync(commandContext, eventSubscriptionEntity);
        }
    }

    protected List<EventSubscriptionEntity> getProcessEventSubscriptionEntities(CommandContext commandContext) {
        List<EventSubscriptionEntity> entities = null;
        EventSubscriptionEntityManager manager = commandContext.getEventSubscriptionEntityManager();
        String scope = (String) this.payload.get("scope");
        // When the payload scope equals SCOPE_BIZTRACENO, subscriptions are matched by the
        // payload's biztraceno; any other scope, including none, falls back to the payload's
        // processInstanceId.
        if (WfConstanst.SCOPE_BIZTRACENO.equals(scope)) {
            String bizTraceNo = (String) this.payload.get("biztraceno");
            entities = manager.findEventSubscriptionsByNameAndBizTraceNo(getWaitEventSubscriptionType(), this.eventNumber, bizTraceNo);
        } else {
            Long procInstanceId = (Long) this.payload.get("processInstanceId");
            entities = manager.findEventSubscriptionsByNameAndProcessInstanceId(getWaitEventSubscriptionType(), this.eventNumber, procInstanceId);
        }
        return entities;
    }

    protected boolean checkCondition(CommandContext commandContext, EventSubscriptionEntity entity) {
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(entity.getProcessDefinitionId(), entity
                .getProcessInstanceId());
        FlowElement element = bpmnModel.getFlowElement(entity.getActivityId());
        String event = getWaitEvent(element);
        // The subscription counts only if the model element names the same event, compared
        // ignoring case; a null event from the subclass rejects it.
        if (event == null || !event.equalsIgnoreCase(entity.getEventName()))
            return false;
        ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(entity.getExecutionId());
        String variableKey = WaitEventUtil.getEventParamsVariableKey(element.getId(), event);
        // The two transient variables exist only for the condition check and are removed in the
        // finally block on every exit, so they never stay on the execution after this method
        // returns.
        try {
            Object params = this.payload.get("params");
            if (params != null)
                execution.setTransientVariable(variableKey, params);
            Object evtParams = this.payload.get("eventParams");
            if (evtParams != null)
                execution.setTransientVariable("eventParams", evtParams);
            ConditionalRuleEntity condition = getWaitCondition(element);
            String identify = "EVENT-WAIT-CONDITION";
            // The condition key depends on the element kind: WaitTask and BillTask get their own
            // condition types, and any other element keeps EVENT-WAIT-CONDITION.
            if (element instanceof WaitTask)
                identify = ConditionType.EVENT_WAIT_SKIP.getType();
            if (element instanceof BillTask)
                identify = ConditionType.EVENT_BILL_SKIP.getType();
            String key = ConditionUtil.getConInstKey(element.getId(), identify);
            // No configured condition means the event always matches; otherwise it matches only
            // when hasTrueCondition succeeds, and a failed check is logged with its expression and
            // plugin.
            if (condition == null) {
                return true;
            }
            if (ConditionUtil.hasTrueCondition(condition, execution, key)) {
                return true;
            }
            log.debug(String.format("条件不满足！ Expression: %s  Plugin: %s", new Object[] { condition
                            .getExpression(), condition.getPlugin() }));
        } finally {
            execution.removeTransientVariable(variableKey);
            execution.removeTransientVariable("eventParams");
        }
        return false;
    }

    protected abstract String getWaitEvent(FlowElement paramFlowElement);

    protected abstract ConditionalRuleEntity getWaitCondition(FlowElement paramFlowElement);

    protected abstract String getWaitEventSubscriptionType();

    /**
     * Writes the current subscription's id and event type into the shared payload map before
     * building the job, so each job is created while the map holds the values of the subscription
     * it is for.
     */
    protected void scheduleEventAsync(CommandContext commandContext, EventSubscriptionEntity eventSubscriptionEntity) {
        JobManager jobManager = commandContext.getJobManager();
        this.payload.put("subscriptionId", eventSubscriptionEntity.getId());
        this.payload.put("type", eventSubscriptionEntity.getEventType());
        JobEntity message = jobManager.createWaitEventJobByEventScription(eventSubscriptionEntity, this.payload);
        jobManager.scheduleAsyncJob(message);
    }
}
