/*
 * Command that looks up signal event subscriptions by event name and hands each one to the
 * subscription manager, along with a copied payload and an async flag. The first constructor
 * targets one execution and always runs synchronously. The second searches across executions, can
 * limit the search to one definition version, and may run asynchronously. Every matching
 * subscription receives the same payload map and the same flag, in the order the query returns
 * them.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SignalEventSubscriptionEntityConstants;

/**
 * 信号到达：交给订阅了该信号的事件订阅处理；给定执行实例时只处理该执行实例的订阅，给定版本时只处理该版本流程定义的订阅。
 * 流程变量作为事件负载带给订阅所在的执行实例；异步时由启动作业处理。
 */
public class SignalEventReceivedCmd implements Command<Void> {

	protected final String eventName;
	protected final Long executionId;
	protected final Map<String, Object> payload;
	protected final boolean async;
	protected final String version;

	public SignalEventReceivedCmd(String eventName, Long executionId, Map<String, Object> processVariables) {
		this.eventName = eventName;
		this.executionId = executionId;
		// Copying the map keeps later changes by the caller out of the payload; a null map stays
		// null rather than becoming an empty map.
		this.payload = processVariables == null ? null : new HashMap<String, Object>(processVariables);
		this.async = false;
		this.version = null;
	}

	public SignalEventReceivedCmd(String eventName, boolean async, Map<String, Object> processVariables, String version) {
		this.eventName = eventName;
		this.executionId = null;
		this.payload = processVariables == null ? null : new HashMap<String, Object>(processVariables);
		this.async = async;
		this.version = version;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		EventSubscriptionEntityManager eventSubscriptionEntityManager = commandContext.getEventSubscriptionEntityManager();
		// The event type and event name filters are always present; executionId and version can
		// add up to two more, for at most four.
		List<QFilter> filters = new ArrayList<QFilter>(3);
		filters.add(new QFilter("eventType", "=", SignalEventSubscriptionEntityConstants.EVENT_TYPE));
		filters.add(new QFilter("eventName", "=", eventName));
		if (executionId != null) {
			filters.add(new QFilter("executionId", "=", executionId));
		}
		if (version != null) {
			filters.add(new QFilter("version", "=", version));
		}
		// When nothing matches, the loop does nothing and the command still returns null.
		List<EventSubscriptionEntity> signalEvents = eventSubscriptionEntityManager.findByQueryFilters(filters.toArray(new QFilter[0]));
		for (EventSubscriptionEntity signalEventSubscriptionEntity : signalEvents) {
			eventSubscriptionEntityManager.eventReceived(signalEventSubscriptionEntity, payload, async);
		}
		return null;
	}

}
