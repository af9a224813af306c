/*
 * Holds a node's handler strategy as two flags, one for a single handler and one for no handler.
 * clone makes a new instance and fills it through setValues, which copies the base element values
 * first and then both flags.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 处理人策略
 * 
 */
public class ParticipantStrategy extends BaseElement {

	private static final long serialVersionUID = 5540035480814951778L;

	/**
	 * 单个处理人
	 */
	protected boolean singleParticipant;

	/**
	 * 无处理人
	 */
	protected boolean emptyParticipant;

	@Override
	public ParticipantStrategy clone() {
		ParticipantStrategy participantStrategy = new ParticipantStrategy();
		participantStrategy.setValues(this);
		return participantStrategy;
	}

	/**
	 * Subclasses can reuse this to copy the base element values and both flags from another
	 * strategy in one call.
	 */
	public void setValues(ParticipantStrategy participantStrategy) {
		super.setValues(participantStrategy);
		setSingleParticipant(participantStrategy.isSingleParticipant());
		setEmptyParticipant(participantStrategy.isEmptyParticipant());
	}

	public boolean isSingleParticipant() {
		return singleParticipant;
	}

	public void setSingleParticipant(boolean singleParticipant) {
		this.singleParticipant = singleParticipant;
	}

	public boolean isEmptyParticipant() {
		return emptyParticipant;
	}

	public void setEmptyParticipant(boolean emptyParticipant) {
		this.emptyParticipant = emptyParticipant;
	}

}
