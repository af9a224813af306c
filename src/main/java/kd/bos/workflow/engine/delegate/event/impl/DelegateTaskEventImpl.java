/*
 * A task event for delegation that carries a list of delegation properties and a trigger scene
 * string, both fixed when it is built and returned unchanged by the getters.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import java.util.List;

import kd.bos.workflow.engine.delegate.DelegateTaskEventProperties;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.DelegateTaskEvent;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class DelegateTaskEventImpl extends TaskEventImpl implements DelegateTaskEvent {


	List<DelegateTaskEventProperties> delegateTaskEventProperties;

	String triggerScene;

	/**
	 * Neither argument is checked, so a null list or scene is stored and later returned as null.
	 */
	public DelegateTaskEventImpl(ActivitiEventType type, TaskEntity taskEntity,List<DelegateTaskEventProperties> eventProperties,String triggerScene) {
		super(type, taskEntity);
		this.delegateTaskEventProperties=eventProperties;
		this.triggerScene=triggerScene;
	}

	@Override
	public List<DelegateTaskEventProperties> getDelegateTaskEventProperties() {
		return delegateTaskEventProperties;
	}

	@Override
	public String getTriggerScene() {
		return triggerScene;
	}
}
