package kd.bos.workflow.bpmn.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.converter.field.TransIgnore;

/**
 *	活动 <br>
 *	可以挂接边界事件、可以多实例执行的流程节点基类
 */
public abstract class Activity extends FlowNode {

	protected boolean forCompensation;
	protected MultiInstanceLoopCharacteristics loopCharacteristics;
	/**
	 * Filled when the model is read: the boundary events attached to this activity.
	 */
	@JsonIgnore
	protected List<BoundaryEvent> boundaryEvents = new ArrayList<BoundaryEvent>();
	protected List<MapExceptionEntry> mapExceptions = new ArrayList<MapExceptionEntry>();

	public boolean isForCompensation() {
		return forCompensation;
	}

	public void setForCompensation(boolean forCompensation) {
		this.forCompensation = forCompensation;
	}

	public MultiInstanceLoopCharacteristics getLoopCharacteristics() {
		return loopCharacteristics;
	}

	public void setLoopCharacteristics(MultiInstanceLoopCharacteristics loopCharacteristics) {
		this.loopCharacteristics = loopCharacteristics;
	}

	@TransIgnore
	@JsonIgnore
	public List<BoundaryEvent> getBoundaryEvents() {
		return boundaryEvents;
	}

	public void setBoundaryEvents(List<BoundaryEvent> boundaryEvents) {
		this.boundaryEvents = boundaryEvents;
	}

	public List<MapExceptionEntry> getMapExceptions() {
		return mapExceptions;
	}

	public void setMapExceptions(List<MapExceptionEntry> mapExceptions) {
		this.mapExceptions = mapExceptions;
	}

	/**
	 * The loop characteristics are cloned; the exception mappings are shared, they are never
	 * changed after reading. Boundary events are not copied, they are attached again when the model
	 * is read.
	 */
	public void setValues(Activity otherActivity) {
		super.setValues(otherActivity);
		setForCompensation(otherActivity.isForCompensation());
		// When the other activity has no loop characteristics, this one keeps the ones it already
		// had.
		if (otherActivity.getLoopCharacteristics() != null) {
			setLoopCharacteristics(otherActivity.getLoopCharacteristics().clone());
		}

		// A new list holding the same entries, so adding to one activity's list leaves the other's
		// alone. A null list becomes empty.
		mapExceptions = new ArrayList<MapExceptionEntry>();
		if (otherActivity.getMapExceptions() != null) {
			mapExceptions.addAll(otherActivity.getMapExceptions());
		}
	}
}
