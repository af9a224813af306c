/*
 * Wraps a list of WFParticipantEntity rules, so a WFAuditTask can hold its participants as one
 * serializable object.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The participants of a free-flow node.
 */
public class WFParticipantModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list, so callers can add to it directly. setParticipant may replace it,
	 * even with null.
	 */
	private List<WFParticipantEntity> participant = new ArrayList<>();

	public List<WFParticipantEntity> getParticipant() {
		return participant;
	}

	public void setParticipant(List<WFParticipantEntity> participant) {
		this.participant = participant;
	}

}
