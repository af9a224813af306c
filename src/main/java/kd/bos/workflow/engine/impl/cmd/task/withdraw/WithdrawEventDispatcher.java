/*
 * Maps a lifecycle event name to the listeners registered for it and calls them in list order,
 * passing the context and any extra arguments. Only the recover-history and withdraw-over events
 * have listeners, one each, so every other event name passes without effect.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.cmd.task.withdraw.listener.WithdrawEndListener;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.listener.WithdrawRecoverListener;

public class WithdrawEventDispatcher {

	private Map<String, List<IWithdrawListener>> listenerTypeInstances = new HashMap<String, List<IWithdrawListener>>();
	
	private void init() {
		List<IWithdrawListener> listeners;
		// 关键数据恢复
		listeners = new ArrayList<IWithdrawListener>();
		listeners.add(new WithdrawRecoverListener());
		listenerTypeInstances.put(WithdrawLifecycle.RECOVERHISTORY, listeners);
		// 流程撤回完成
		listeners = new ArrayList<IWithdrawListener>();
		listeners.add(new WithdrawEndListener());
		listenerTypeInstances.put(WithdrawLifecycle.WITHDRAWOVER, listeners);
	}

	private WithdrawEventDispatcher() {
		init();
	}
	
	/**
	 * Each call builds and initializes a new dispatcher, so no two dispatchers share listener
	 * objects.
	 */
	public static WithdrawEventDispatcher getInstance(){
		return new WithdrawEventDispatcher();
	}
	
	public void dispatch(String withdrawType, WithdrawContext context, Object... args) {
		List<IWithdrawListener> listeners = listenerTypeInstances.get(withdrawType);
		// An event name with no entry, including null, falls through here without error.
		if (listeners != null) {
			for (IWithdrawListener listener : listeners) {
				listener.onEvent(context, args);
			}
		}
	}

}
