/*
 * A task event for a coordination transfer that carries the coordinating user ids, the transfer
 * ids, the transfer opinion and the scene. All of them are set once in the constructor and read
 * through getters.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.CoordinateTransferTaskEvent;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskCoordinateScene;

public class CoordinateTransferTaskEventImpl extends TaskEventImpl implements CoordinateTransferTaskEvent {
	
	List<Long> coordinateUserIds;

	List<Long> coordinateTransferIds;
	
	ILocaleString transferOpinion;
	
	TaskCoordinateScene coordinateScene;
	
	
	/**
	 * Here the user ids come first and the transfer ids second, the reverse of the id order in
	 * CoordinateTaskEventImpl's constructor. Values, nulls included, are stored as passed without
	 * checks.
	 */
	public CoordinateTransferTaskEventImpl(ActivitiEventType type, TaskEntity taskEntity,List<Long> coordinateUserIds,List<Long> coordinateTransferIds,ILocaleString transferOpinion,TaskCoordinateScene coordinateScene) {
		super(type, taskEntity);
		this.coordinateUserIds=coordinateUserIds;
		this.coordinateTransferIds=coordinateTransferIds;
		this.transferOpinion=transferOpinion;
		this.coordinateScene=coordinateScene;
	}
	
	@Override
	public List<Long> getCoordinateUserIds() {
		return coordinateUserIds;
	}
	
	@Override
	public List<Long> getCoordinateTransferIds() {
		// Returns the list passed to the constructor, not a copy.
		return coordinateTransferIds;
	}
	
	@Override
	public ILocaleString getTransferOpinion() {
		return transferOpinion;
	}

	@Override
	public TaskCoordinateScene getCoordinateScene() {
		return coordinateScene;
	}
	
}
