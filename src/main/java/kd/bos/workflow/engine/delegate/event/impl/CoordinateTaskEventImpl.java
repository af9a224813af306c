/*
 * A task event for coordination that carries the initiator ids, the ids of the users asked to
 * coordinate, the opinion text and the coordination scene. All four values are fixed at
 * construction and exposed through getters only.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.CoordinateTaskEvent;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskCoordinateScene;

public class CoordinateTaskEventImpl extends TaskEventImpl implements CoordinateTaskEvent{
	
	List<Long> coordinateUserIds;
	
	List<Long> coordinateInitiatorIds;

	ILocaleString coordinateOpinion;
	
	TaskCoordinateScene coordinateScene;

	/**
	 * The initiator ids come before the user ids in this parameter list. Each value is stored as
	 * passed, and nulls are accepted without a check.
	 */
	public CoordinateTaskEventImpl(ActivitiEventType type, TaskEntity taskEntity, List<Long> coordinateInitiatorIds,List<Long> coordinateUserIds, ILocaleString coordinateOpinion,TaskCoordinateScene coordinateScene) {
		super(type, taskEntity);
		this.coordinateInitiatorIds=coordinateInitiatorIds;
		this.coordinateUserIds = coordinateUserIds;
		this.coordinateOpinion=coordinateOpinion;
		this.coordinateScene=coordinateScene;
	}

	@Override
	public List<Long> getCoordinateUserIds() {
		// Returns the stored list itself, so changes made through it by the caller or the creator
		// show in both places.
		return coordinateUserIds;
	}

	@Override
	public List<Long> getCoordinateInitiatorIds() {
		return coordinateInitiatorIds;
	}

	@Override
	public ILocaleString getCoordinateOpinion() {
		return coordinateOpinion;
	}
	
	@Override
	public TaskCoordinateScene getCoordinateScene() {
		return coordinateScene;
	}
}
