/*
 * Handles a received wait event for wait tasks, reading the event number and condition from the
 * task's timing model and using subscription type "waitevent". It overrides asynchronous
 * processing: matching subscriptions are scheduled, and a delay broadcast job is then inserted
 * with the same execution id, event number and payload. Elements that are not WaitTask instances,
 * and wait tasks without a timing model, yield null for both event and condition.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.DelayBroadcastJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;

public class WaitEventReceivedCmd extends AbstractWaitEventReceivedCmd {

    public WaitEventReceivedCmd(Long subscriptionId, Map<String, Object> payload, boolean async) {
        super(subscriptionId, payload, async);
    }

    public WaitEventReceivedCmd(String eventNumber, Long executionId, Map<String, Object> payload, boolean async) {
        super(eventNumber, executionId, payload, async);
    }

    @Override
    protected void processEventAsync(CommandContext commandContext) {
        // businessKey is read from the payload only for the debug log.
        String businessKey = (String)payload.get("businessKey");
        log.debug("businessKey: " + businessKey);
        List<EventSubscriptionEntity> eventSubscriptionEntities = super.getEventSubscriptionEntities(commandContext);
        // && binds tighter than ||, so scheduling happens when subscriptions were found, or when
        // WfUtils.isNotEmpty reports no executionId even if the list is null or empty; for
        // example, no subscriptions with an executionId only logs, while no subscriptions without
        // one still schedules.
        if (eventSubscriptionEntities != null && !eventSubscriptionEntities.isEmpty()
                || !WfUtils.isNotEmpty(executionId)) {
            // 获取事件订阅集合，进行事件分发
            log.debug("begin scheduleEvent...");
            scheduleMatchedEventsAsync(commandContext, eventSubscriptionEntities);
        } else {
            log.debug(String.format("no event subscription can be found. %s %s", eventNumber, executionId));
        }
        // Reached on both branches, after any scheduling, so every asynchronously processed event
        // inserts this job.
        DelayBroadcastJobHandler handler = new DelayBroadcastJobHandler();
        handler.insertDelayBroadcastJob(commandContext, executionId, eventNumber, payload);
    }

    @Override
    protected String getWaitEvent(FlowElement element) {
        TimingModel timingModel = getTimingModel(element);
        if (timingModel != null) {
            return timingModel.getEvent();
        }
        return null;
    }

    @Override
    protected ConditionalRuleEntity getWaitCondition(FlowElement element) {
        TimingModel timingModel = getTimingModel(element);
        if (timingModel != null) {
            return timingModel.getCondition();
        }
        return null;
    }

    /**
     * Returns null unless the element is a WaitTask; a WaitTask may still return null if it has no
     * timing model.
     */
    private TimingModel getTimingModel(FlowElement element) {
        TimingModel timingModel = null;
        if (element instanceof WaitTask) {
            WaitTask waitTask = (WaitTask)element;
            timingModel = waitTask.getTimingModel();
        }
        return timingModel;
    }

    @Override
    protected String getWaitEventSubscriptionType() {
        // Subscription type that distinguishes these from the "waitactions" subscriptions used for
        // bill tasks.
        return "waitevent";
    }

}
