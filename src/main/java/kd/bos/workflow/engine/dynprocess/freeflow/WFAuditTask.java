package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.List;

/**
 * An approval node of a free-flow model: its participants and its task listeners.
 */
public class WFAuditTask extends WFUserTask {

	/**
	 * Null until set, unlike the list inside WFParticipantModel, which starts empty.
	 */
	private WFParticipantModel participant;
	/**
	 * Kept apart from the executionListeners inherited from WFUserTask. Both stay null until set.
	 */
	private List<WFListener> taskListeners;

	public WFParticipantModel getParticipant() {
		return participant;
	}

	public void setParticipant(WFParticipantModel participant) {
		this.participant = participant;
	}

	public List<WFListener> getTaskListeners() {
		return taskListeners;
	}

	public void setTaskListeners(List<WFListener> taskListeners) {
		this.taskListeners = taskListeners;
	}

}
