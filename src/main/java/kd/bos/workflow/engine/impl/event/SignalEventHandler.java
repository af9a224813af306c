/*
 * Reports the signal event subscription type for this handler; all other handling comes from
 * AbstractEventHandler.
 */
package kd.bos.workflow.engine.impl.event;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.SignalEventSubscriptionEntityConstants;

/**
 * 信号事件：信号到达时触发订阅所在的执行实例继续。
 */
public class SignalEventHandler extends AbstractEventHandler {

	@Override
	public String getEventHandlerType() {
		return SignalEventSubscriptionEntityConstants.EVENT_TYPE;
	}

}
