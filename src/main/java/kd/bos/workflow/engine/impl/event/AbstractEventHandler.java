package kd.bos.workflow.engine.impl.event;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 事件订阅处理器基类：事件到达时把负载（Map）设为执行实例变量，再触发订阅所在的执行实例继续。
 */
public abstract class AbstractEventHandler implements EventHandler {

	protected static Log logger = LogFactory.getLog(AbstractEventHandler.class);

	@Override
	@SuppressWarnings("unchecked")
	public void handleEvent(EventSubscriptionEntity eventSubscription, Object payload, CommandContext commandContext) {
		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(eventSubscription.getExecutionId());
		if (payload instanceof Map) {
			execution.setVariables((Map<String, Object>) payload);
		}
		Context.getAgenda().planTriggerExecutionOperation(execution);
	}

}
