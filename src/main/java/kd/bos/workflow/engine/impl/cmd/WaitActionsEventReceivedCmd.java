/*
 * Handles a received wait event for bill tasks whose close configuration defines wait actions. It
 * supplies the base command with element-specific parts: the close event number, its condition and
 * the subscription type "waitactions". Both lookups go through getWaitCloseEvent and return null
 * for any element that is not a BillTask or lacks the close configuration, wait actions or close
 * event.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.WaitActions;
import kd.bos.workflow.bpmn.model.WaitCloseEvent;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

public class WaitActionsEventReceivedCmd extends AbstractWaitEventReceivedCmd {

    public WaitActionsEventReceivedCmd(Long subscriptionId, Map<String, Object> payload, boolean async) {
        super(subscriptionId, payload, async);
    }

    public WaitActionsEventReceivedCmd(String eventNumber, Long executionId, Map<String, Object> payload, boolean async) {
        super(eventNumber, executionId, payload, async);
    }

    @Override
    protected String getWaitEvent(FlowElement element) {
        WaitCloseEvent closeEvent = getWaitCloseEvent(element);
        if (closeEvent != null) {
            return closeEvent.getNumber();
        }
        return null;
    }

    @Override
    protected ConditionalRuleEntity getWaitCondition(FlowElement element) {
        WaitCloseEvent closeEvent = getWaitCloseEvent(element);
        if (closeEvent != null) {
            return closeEvent.getCondition();
        }
        return null;
    }

    /**
     * Walks BillTask to close config to wait actions to close event and stops at the first missing
     * link; for example, a BillTask with no close config yields null.
     */
    private WaitCloseEvent getWaitCloseEvent(FlowElement element) {
        WaitCloseEvent event = null;
        if (element instanceof BillTask) {
            BillTask billTask = (kd.bos.workflow.bpmn.model.BillTask) element;
            BillCloseConfig closeConfig = billTask.getBillCloseConfig();
            if (closeConfig != null) {
                WaitActions waitActions = closeConfig.getWaitActions();
                if (waitActions != null) {
                    event = waitActions.getCloseEvent();
                }
            }
        }
        return event;
    }

    @Override
    protected String getWaitEventSubscriptionType() {
        // Subscription type that distinguishes these from the "waitevent" subscriptions used for
        // wait tasks.
        return "waitactions";
    }

}
