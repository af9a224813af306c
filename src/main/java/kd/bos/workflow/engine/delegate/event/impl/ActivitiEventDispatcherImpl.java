/*
 * Thin front for an ActivitiEventSupport created in the constructor. Every add and remove call is
 * forwarded to it unchanged, and dispatchEvent forwards only while the enabled flag is true.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * 引擎事件派发器：关闭时不派发；开启时交给 {@link ActivitiEventSupport} 按全局、类型、试运行、试运行方案的顺序通知监听。
 */
public class ActivitiEventDispatcherImpl implements ActivitiEventDispatcher {

	protected ActivitiEventSupport eventSupport;
	/**
	 * Starts true. Turning it off blocks only dispatching; listeners can still be added and
	 * removed meanwhile and are kept.
	 */
	protected boolean enabled = true;

	public ActivitiEventDispatcherImpl() {
		// Each dispatcher gets its own support, so listeners registered on one dispatcher instance
		// are not seen by another.
		eventSupport = new ActivitiEventSupport();
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void addEventListener(ActivitiEventListener listenerToAdd) {
		eventSupport.addEventListener(listenerToAdd);
	}

	@Override
	public void addEventListener(ActivitiEventListener listenerToAdd, ActivitiEventType... types) {
		eventSupport.addEventListener(listenerToAdd, types);
	}

	@Override
	public void addTestingEventListener(ActivitiEventListener listener, ActivitiEventType... types) {
		// Testing and testing-plan listeners each go to a separate registration method on the
		// support, together with their event types.
		eventSupport.addTestingListener(listener, types);
	}

	@Override
	public void addTestingPlanEventListener(ActivitiEventListener listener, ActivitiEventType... types) {
		eventSupport.addTestingPlanListener(listener, types);
	}

	@Override
	public void removeEventListener(ActivitiEventListener listenerToRemove) {
		eventSupport.removeEventListener(listenerToRemove);
	}

	@Override
	public void dispatchEvent(ActivitiEvent event) {
		// Events raised while disabled are dropped, not queued, so re-enabling does not replay
		// them.
		if (enabled) {
			eventSupport.dispatchEvent(event);
		}
	}

}
