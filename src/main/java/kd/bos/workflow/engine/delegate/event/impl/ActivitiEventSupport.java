/*
 * Keeps event listeners in four groups and gives each event to them in a fixed order: listeners
 * for every type, then listeners for the event's type, then testing listeners while
 * WfUtils.isTesting() is true, then testing-plan listeners. Registration writes to copy-on-write
 * collections, so a dispatch can iterate while listeners are added or removed. When a listener
 * throws, its isFailOnException flag decides the outcome: either the dispatch stops with a
 * WFEngineException, or the exception is logged and skipped. The maps keyed by type are plain
 * HashMaps; the two addEventListener overloads and addTypedEventListener are synchronized, and the
 * testing adds are not.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class ActivitiEventSupport {
	
	protected static Log log = LogFactory.getLog(ActivitiEventSupport.class);

	/**
	 * Listeners that receive every event type; because this is a set, adding the same listener
	 * twice keeps one entry.
	 */
	protected Set<ActivitiEventListener> eventListeners = new CopyOnWriteArraySet<ActivitiEventListener>();

	/**
	 * Per-type lists, created on first use by addTypedEventListener; a type with no entry gets no
	 * typed delivery.
	 */
	protected Map<ActivitiEventType, List<ActivitiEventListener>> typedListeners = new HashMap<ActivitiEventType, List<ActivitiEventListener>>();
	/**
	 * Read only while WfUtils.isTesting() returns true.
	 */
	protected Map<ActivitiEventType, List<ActivitiEventListener>> testingListeners = new HashMap<ActivitiEventType, List<ActivitiEventListener>>();
	/**
	 * Read on every dispatch, whatever the testing flag is.
	 */
	protected Map<ActivitiEventType, List<ActivitiEventListener>> testingPlanListeners = new HashMap<ActivitiEventType, List<ActivitiEventListener>>();


	public synchronized void addEventListener(ActivitiEventListener listenerToAdd) {
		if (listenerToAdd == null) {
			throw new WFIllegalArgumentException("Listener cannot be null.");
		}
		eventListeners.add(listenerToAdd);
	}

	/**
	 * Returns the live map itself, so callers see and can change the current registrations.
	 */
	public Map<ActivitiEventType, List<ActivitiEventListener>> getTypedListeners() {
		return typedListeners;
	}

	/**
	 * A null or empty types array registers the listener for all types; otherwise it goes into one
	 * list per listed type, e.g. types {A, B} adds it to the lists for A and B only.
	 */
	public synchronized void addEventListener(ActivitiEventListener listenerToAdd, ActivitiEventType... types) {
		if (listenerToAdd == null) {
			throw new WFIllegalArgumentException("Listener cannot be null.");
		}
		if (types == null || types.length == 0) {
			addEventListener(listenerToAdd);
		} else {
			for (ActivitiEventType type : types) {
				addTypedEventListener(listenerToAdd, type);
			}
		}
	}

	/**
	 * Unlike addEventListener, an empty types array is accepted here and registers nothing; only a
	 * null array or listener throws.
	 */
	public void addTestingListener(ActivitiEventListener listenerToAdd, ActivitiEventType... types) {
		if (listenerToAdd != null && types != null) {
			for (ActivitiEventType type : types) {
				addTestingEventListener(listenerToAdd, type);
			}
		} else {
			throw new WFIllegalArgumentException("Listener or EventType cannot be null.");
		}
	}
	
	public void addTestingPlanListener(ActivitiEventListener listenerToAdd, ActivitiEventType... types) {
		if (listenerToAdd != null && types != null) {
			for (ActivitiEventType type : types) {
				addTestingPlanEventListener(listenerToAdd, type);
			}
		} else {
			throw new WFIllegalArgumentException("Listener or EventType cannot be null.");
		}
	}

	/**
	 * Removes the listener from the all-types set and from every typed list; a list left empty
	 * stays in the map, and testing and plan registrations are not touched.
	 */
	public void removeEventListener(ActivitiEventListener listenerToRemove) {
		eventListeners.remove(listenerToRemove);
		for (List<ActivitiEventListener> listeners : typedListeners.values()) {
			listeners.remove(listenerToRemove);
		}
	}

	public void removeTestingListener(ActivitiEventListener listenerToRemove) {
		for (List<ActivitiEventListener> listeners : testingListeners.values()) {
			listeners.remove(listenerToRemove);
		}
	}
	
	public void removeTestingPlanListener(ActivitiEventListener listenerToRemove) {
		for (List<ActivitiEventListener> listeners : testingPlanListeners.values()) {
			listeners.remove(listenerToRemove);
		}
	}

	/**
	 * Each group is walked in turn, so a listener registered both for all types and for this
	 * event's type is called twice.
	 */
	public void dispatchEvent(ActivitiEvent event) {
		if (event == null) {
			throw new WFIllegalArgumentException("Event cannot be null.");
		}
		if (event.getType() == null) {
			throw new WFIllegalArgumentException("Event type cannot be null.");
		}
		
		if (!eventListeners.isEmpty()) {
			for (ActivitiEventListener listener : eventListeners) {
				dispatchEvent(event, listener);
			}
		}
		List<ActivitiEventListener> typed = typedListeners.get(event.getType());
		if (typed != null && !typed.isEmpty()) {
			for (ActivitiEventListener listener : typed) {
				dispatchEvent(event, listener);
			}
		}

		if (WfUtils.isTesting()) {
			List<ActivitiEventListener> testing = testingListeners.get(event.getType());
			if (testing != null && !testing.isEmpty()) {
				for (ActivitiEventListener listener : testing) {
					dispatchEvent(event, listener);
				}
			}
		}
		// plan listeners are notified whether or not testing is active
		List<ActivitiEventListener> testing = testingPlanListeners.get(event.getType());
		if (testing != null && !testing.isEmpty()) {
			for (ActivitiEventListener listener : testing) {
				dispatchEvent(event, listener);
			}
		}
	}

	/**
	 * Only Exception is caught, so Errors pass through whatever the flag is; a fail-on-exception
	 * listener that throws stops the listeners after it from being called.
	 */
	protected void dispatchEvent(ActivitiEvent event, ActivitiEventListener listener) {
		try {
			listener.onEvent(event);
		} catch (Exception t) {
			if (listener.isFailOnException()) {
				throw new WFEngineException("Exception while executing event-listener", t);
			} else {
				log.warn("Exception while executing event-listener, which was ignored", t);
			}
		}
	}

	protected synchronized void addTypedEventListener(ActivitiEventListener listener, ActivitiEventType type) {
		// computeIfAbsent followed by get yields one shared list per type; the contains check
		// makes registering the same listener again a no-op.
		typedListeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>());
		List<ActivitiEventListener> listeners = typedListeners.get(type);
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	protected void addTestingEventListener(ActivitiEventListener listener, ActivitiEventType type) {
		testingListeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>());
		List<ActivitiEventListener> listeners = testingListeners.get(type);
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	protected void addTestingPlanEventListener(ActivitiEventListener listener, ActivitiEventType type) {
		testingPlanListeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>());
		List<ActivitiEventListener> listeners = testingPlanListeners.get(type);
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	

}
