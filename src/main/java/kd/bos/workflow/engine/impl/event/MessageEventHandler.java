/*
 * Reports the message event subscription type for this handler; all other event handling is
 * inherited from AbstractEventHandler.
 */
package kd.bos.workflow.engine.impl.event;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.MessageEventSubscriptionEntityConstants;

/**
 * 消息事件：消息到达时触发订阅所在的执行实例继续。
 */
public class MessageEventHandler extends AbstractEventHandler {

	@Override
	public String getEventHandlerType() {
		return MessageEventSubscriptionEntityConstants.EVENT_TYPE;
	}

}
