/*
 * Marks a subscription as a signal subscription and decides its scope from the process instance
 * id. Both constructors force the signal event type. The two scope checks are exact complements,
 * so each subscription is either instance-scoped or global, never both.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.WfUtils;

/**
 * 信号事件订阅：有执行实例（流程实例）的为实例范围，否则为全局订阅（如信号启动事件）
 */
public class SignalEventSubscriptionEntityImpl extends EventSubscriptionEntityImpl implements SignalEventSubscriptionEntity {

	private static final long serialVersionUID = 1L;

	public SignalEventSubscriptionEntityImpl() {
		setEventType(SignalEventSubscriptionEntityConstants.EVENT_TYPE);
	}

	public SignalEventSubscriptionEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
		setEventType(SignalEventSubscriptionEntityConstants.EVENT_TYPE);
	}

	@Override
	public boolean isProcessInstanceScoped() {
		return WfUtils.isNotEmpty(getProcessInstanceId());
	}

	@Override
	public boolean isGlobalScoped() {
		return WfUtils.isEmpty(getProcessInstanceId());
	}
}
