/*
 * Holds a copy-to notice setting: display text, the participants to notify, a suggestion text and
 * a trigger. It reports AUTOCIRCULATOR as its partial type and "circulate" as its base data type.
 * clone gives the copy its own list of cloned participants while sharing the showtext object.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicPartialConstant;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * 抄送
 */
public class Circulate extends BaseElement implements IDynamicPartial, IBaseData {
	private static final long serialVersionUID = 8410928083803280969L;
	private ILocaleString showtext;
	/**
	 * May be null; clone treats null and empty alike and always hands the copy a new, possibly
	 * empty, list.
	 */
	private List<ParticipantModelEntityImpl> participant;
	private String suggestion;
	private String trigger;// 触发通知条件
	
	/**
	 * Only the four fields declared in this class are set on the returned copy; showtext,
	 * suggestion and trigger are assigned directly.
	 */
	public Circulate clone() {
		Circulate clone = new Circulate();
		clone.setShowtext(getShowtext());
		List<ParticipantModelEntityImpl> participantClone = new ArrayList<>();
		if(getParticipant() != null && !getParticipant().isEmpty()){
			for(ParticipantModelEntityImpl participantImpl : getParticipant()){
				participantClone.add(participantImpl.clone());
			}
		}
		clone.setParticipant(participantClone);
		clone.setSuggestion(getSuggestion());
		clone.setTrigger(getTrigger());
		return clone;
	}
	
	public ILocaleString getShowtext() {
		return showtext;
	}
	public void setShowtext(ILocaleString showtext) {
		this.showtext = showtext;
	}
	public List<ParticipantModelEntityImpl> getParticipant() {
		return participant;
	}
	public void setParticipant(List<ParticipantModelEntityImpl> participant) {
		this.participant = participant;
	}
	public String getSuggestion() {
		return suggestion;
	}
	public void setSuggestion(String suggestion) {
		this.suggestion = suggestion;
	}
	public String getTrigger() {
		return trigger;
	}
	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}
	@Override
	public String getPartialType() {
		return DynamicPartialConstant.AUTOCIRCULATOR;
	}
	
	public String getBaseDataType() {
		return "circulate";
	}
}
