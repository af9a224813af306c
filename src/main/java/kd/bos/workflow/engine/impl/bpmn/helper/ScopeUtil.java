package kd.bos.workflow.engine.impl.bpmn.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CompensateEventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Helpers for the scopes of an execution.
 */
public class ScopeUtil {

	private ScopeUtil() {
	}

	/**
	 * Throws the compensation to the subscribed compensate nodes, the latest subscribed first. The
	 * passed variables are set on each compensating execution before it goes on, and are handed
	 * to the event as its payload.
	 */
	public static void throwCompensationEvent(List<CompensateEventSubscriptionEntity> eventSubscriptions,
			DelegateExecution execution, boolean async, Map<String, Object> passVars) {
		CommandContext commandContext = Context.getCommandContext();
		// Sorting works on a copy, so the caller's list keeps its own order.
		List<CompensateEventSubscriptionEntity> subscriptions = new ArrayList<CompensateEventSubscriptionEntity>(eventSubscriptions);
		Collections.sort(subscriptions, new Comparator<CompensateEventSubscriptionEntity>() {
			@Override
			public int compare(CompensateEventSubscriptionEntity o1, CompensateEventSubscriptionEntity o2) {
				Date d1 = o1.getCreateDate();
				Date d2 = o2.getCreateDate();
				if (d1 == null || d2 == null) {
					// A subscription without a create date sorts after all dated ones. Two undated
					// ones compare equal and keep their relative order.
					return d1 == d2 ? 0 : (d1 == null ? 1 : -1);
				}
				// The arguments are reversed, so the newest comes first. For example, a
				// subscription created at 10:05 is thrown before one created at 10:00.
				return d2.compareTo(d1);
			}
		});
		for (CompensateEventSubscriptionEntity subscription : subscriptions) {
			// A null or empty map sets no variables, but it is still handed to eventReceived as
			// the payload.
			if (passVars != null && !passVars.isEmpty()) {
				ExecutionEntity compensatingExecution = commandContext.getExecutionEntityManager().findById(subscription.getExecutionId());
				// An execution that can no longer be found gets no variables, but its subscription
				// is still thrown.
				if (compensatingExecution != null) {
					compensatingExecution.setVariablesLocal(passVars);
				}
			}
			commandContext.getEventSubscriptionEntityManager().eventReceived(subscription, passVars, async);
		}
	}
}
