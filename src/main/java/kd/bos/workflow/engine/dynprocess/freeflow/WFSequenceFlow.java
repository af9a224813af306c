package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * A flow of a free-flow model: its name, whether it is the default way out, its condition and the
 * nodes it joins.
 */
public class WFSequenceFlow extends WFFlowElement {

	/**
	 * A plain String, unlike the localized names of nodes and processes.
	 */
	private String name;
	/**
	 * Defaults to false.
	 */
	private boolean defaultflow;
	private WFConditionalRule conditionalRule;
	/**
	 * sourceRef and targetRef are filled by WFFlowElement.addNextNode from the ids at that moment.
	 * A later id change is not followed.
	 */
	private String sourceRef;
	private String targetRef;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDefaultflow() {
		return defaultflow;
	}

	public void setDefaultflow(boolean defaultflow) {
		this.defaultflow = defaultflow;
	}

	public WFConditionalRule getConditionalRule() {
		return conditionalRule;
	}

	public void setConditionalRule(WFConditionalRule conditionalRule) {
		this.conditionalRule = conditionalRule;
	}

	public String getSourceRef() {
		return sourceRef;
	}

	public void setSourceRef(String sourceRef) {
		this.sourceRef = sourceRef;
	}

	public String getTargetRef() {
		return targetRef;
	}

	public void setTargetRef(String targetRef) {
		this.targetRef = targetRef;
	}

}
