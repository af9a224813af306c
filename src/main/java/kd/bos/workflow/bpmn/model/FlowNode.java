/*
 * Base for each node in a process diagram, holding how the node joins incoming paths (inSet) and
 * splits outgoing ones (outSet), its incoming and outgoing sequence flows, custom parameters,
 * compensation settings and a runtime behavior object. setValues copies a source node's settings
 * onto this node after the parent's fields, cloning flows, parameters and control intensity. The
 * compensation flag and mapped throwable codes fields implement IntermediateThrow.
 */
package kd.bos.workflow.bpmn.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 *	流程节点基类 <br> 
 *	元模型活动图中流程节点基类
 */
public abstract class FlowNode extends FlowElement implements IntermediateThrow {
	
	/**
	 * The four OUTSET_ strings name the modes for leaving a node; this first one is the default of
	 * outSet.
	 */
	public static final String OUTSET_LEAVEWHENALLMEET = "leavewhenallmeet";
	
	public static final String OUTSET_LEAVEWITHALLNOTJOIN = "leavewithallnotjoin";
	
	public static final String OUTSET_LEAVEWHENONLYONE = "leavewhenonlyone";
	
	public static final String OUTSET_LEAVEWHENFRISTONE = "leavewhenfristone";
	
	/**
	 * The three INSET_ strings name the modes for entering a node; this first one is the default
	 * of inSet.
	 */
	public static final String INSET_ENTERWHENALLARRIVE = "enterwhenallarrive";
	
	public static final String INSET_ENTERWHENFIRSTONE = "enterwhenfirstone";
	
	public static final String INSET_ENTERWHENANYARRIVE = "enterwhenanyarrive";
	
	public static final String PASSTYPEAFTERINNERREJECT_ALL = "all";
	
	public static final String PASSTYPEAFTERINNERREJECT_REJECT = "reject";

	protected String outSet = OUTSET_LEAVEWHENALLMEET;
	
	protected String inSet = INSET_ENTERWHENALLARRIVE;
	
	/**
	 * Boxed so null means unset; setValues copies fork and join only when the source has a value,
	 * otherwise this node keeps its own.
	 */
	protected Boolean fork;
	
	protected Boolean join;
	
	protected String passTypeAfterInnerReject;
	
	protected String defaultFlow;

	/**
	 * setAsynchronous ignores its argument and stores true, so within this class the flag stays
	 * true.
	 */
	protected boolean asynchronous = true;
	
	/**
	 * Stored inverted so the default false means exclusive: setExclusive(false) stores
	 * notExclusive = true and isExclusive then returns false; isNotExclusive and setNotExclusive
	 * expose the raw field.
	 */
	protected boolean notExclusive;

	protected NodeControlIntensity controlIntensity;
	protected boolean triggerCompensation;
	protected String mapperThrowableCodes;
	/**
	 * Defaults to onlyToSavePoint; the other named value is allToSavePoint.
	 */
	protected String compensationStrategy = STRATEGY_ONLYTOSAVEPOINT;
	public static final String STRATEGY_ALLTOSAVEPOINT = "allToSavePoint";
	public static final String STRATEGY_ONLYTOSAVEPOINT = "onlyToSavePoint";
	
	protected List<CustomParam> customParams = new ArrayList<CustomParam>();
	
	protected List<SequenceFlow> incomingFlows = new ArrayList<SequenceFlow>();
	protected List<SequenceFlow> outgoingFlows = new ArrayList<SequenceFlow>();

	/**
	 * Left out of JSON serialization; setValues shares this same object with the source node
	 * instead of cloning it.
	 */
	@JsonIgnore
	protected Object behavior;

	public boolean isAsynchronous() {
		return asynchronous;
	}

	public void setAsynchronous(boolean asynchronous) {
		// 固定设为true
		this.asynchronous = true;
	}

	public boolean isExclusive() {
		return !notExclusive;
	}

	public void setExclusive(boolean exclusive) {
		this.notExclusive = !exclusive;
	}
	
	public boolean isNotExclusive(){
		return notExclusive;
	}
	
	public void setNotExclusive(boolean notExclusive){
		this.notExclusive = notExclusive;
	}

	public Object getBehavior() {
		return behavior;
	}

	public void setBehavior(Object behavior) {
		this.behavior = behavior;
	}
	
	public List<CustomParam> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(List<CustomParam> customParams) {
		this.customParams = customParams;
	}

	public List<SequenceFlow> getIncomingFlows() {
	  return incomingFlows;
	}

	public void setIncomingFlows(List<SequenceFlow> incomingFlows) {
	  this.incomingFlows = incomingFlows;
	}

	public List<SequenceFlow> getOutgoingFlows() {
	  return outgoingFlows;
	}

	public void setOutgoingFlows(List<SequenceFlow> outgoingFlows) {
	  this.outgoingFlows = outgoingFlows;
	}
	
	public String getDefaultFlow() {
		return defaultFlow;
	}

	public void setDefaultFlow(String defaultFlow) {
		this.defaultFlow = defaultFlow;
	}

	public String getOutSet() {
		return outSet;
	}

	public void setOutSet(String outSet) {
		this.outSet = outSet;
	}

	public Boolean getFork() {
		return fork;
	}

	public void setFork(Boolean fork) {
		this.fork = fork;
	}

	public Boolean getJoin() {
		return join;
	}

	public void setJoin(Boolean join) {
		this.join = join;
	}

	public String getInSet() {
		return inSet;
	}

	public void setInSet(String inSet) {
		this.inSet = inSet;
	}

	public String getPassTypeAfterInnerReject() {
		return passTypeAfterInnerReject;
	}

	public void setPassTypeAfterInnerReject(String passTypeAfterInnerReject) {
		this.passTypeAfterInnerReject = passTypeAfterInnerReject;
	}

	@Override
	public boolean isTriggerCompensation() {
		return triggerCompensation;
	}

	@Override
	public void setTriggerCompensation(boolean triggercompensation) {
		this.triggerCompensation = triggercompensation;
	}

	@Override
	public String getMapperThrowableCodes() {
		return mapperThrowableCodes;
	}

	@Override
	public void setMapperThrowableCodes(String mapperthrowablecodes) {
		this.mapperThrowableCodes = mapperthrowablecodes;
	}

	public NodeControlIntensity getControlIntensity() {
		return controlIntensity;
	}

	public void setControlIntensity(NodeControlIntensity controlIntensity) {
		this.controlIntensity = controlIntensity;
	}

	public String getCompensationStrategy() {
		return compensationStrategy;
	}

	public void setCompensationStrategy(String compensationStrategy) {
		this.compensationStrategy = compensationStrategy;
	}
	
	public void setValues(FlowNode otherNode) {
		super.setValues(otherNode);
		// Goes through setAsynchronous, so this node ends up true whatever the source holds.
		setAsynchronous(otherNode.isAsynchronous());
		setNotExclusive(otherNode.isNotExclusive());
		
		setBehavior(otherNode.getBehavior());
		setDefaultFlow(otherNode.getDefaultFlow());
		setOutSet(otherNode.getOutSet());
		setInSet(otherNode.getInSet());

		if (otherNode.getControlIntensity() != null) {
			// The control intensity is cloned; if the source has none, this node keeps whatever it
			// had.
			setControlIntensity(otherNode.getControlIntensity().clone());
		}

		setPassTypeAfterInnerReject(otherNode.getPassTypeAfterInnerReject());
		if(otherNode.getJoin() != null) {
			setJoin(otherNode.getJoin());
		}

		if (otherNode.getFork() != null) {
			setFork(otherNode.getFork());
		}
		setCompensationStrategy(otherNode.getCompensationStrategy());

		// Flows are replaced, not merged: each list is reset to empty and refilled with clones, so
		// a source with no flows leaves this node with two empty lists.
		incomingFlows = new ArrayList<SequenceFlow>();
		if (otherNode.getIncomingFlows() != null && !otherNode.getIncomingFlows().isEmpty()) {
			for (SequenceFlow sequenceFlow : otherNode.getIncomingFlows()) {
				incomingFlows.add(sequenceFlow.clone());
			}
		}

		outgoingFlows = new ArrayList<SequenceFlow>();
		if (otherNode.getOutgoingFlows() != null && !otherNode.getOutgoingFlows().isEmpty()) {
			for (SequenceFlow sequenceFlow : otherNode.getOutgoingFlows()) {
				outgoingFlows.add(sequenceFlow.clone());
			}
		}

		// Unlike the flow lists, customParams is replaced only when the source has entries; a null
		// or empty source list keeps this node's current params.
		if (otherNode.getCustomParams() != null && !otherNode.getCustomParams().isEmpty()) {
			customParams = new ArrayList<>(otherNode.getCustomParams().size());
			for (CustomParam customParam : otherNode.getCustomParams()) {
				customParams.add(customParam.clone());
			}
		}
	}
}
