/*
 * Holds the handler range setting for a node: an allow list of participant entities, a black list,
 * and an allowanyone flag. It is both a dynamic partial, typed by
 * DynamicPartialConstant.PERSONRANGESETTING, and a base data item, typed "participantRange". clone
 * builds a new instance that carries the attributes and extension elements, and fresh lists of
 * cloned entities.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicPartialConstant;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * 处理人范围设置
 * 
 */
public class ParticipantRangeSettingModel extends BaseElement implements IDynamicPartial, IBaseData {

	/**
	 * Entities taken as allowed handlers; may be null until set.
	 */
	private List<ParticipantModelEntityImpl> participantAllow;

	/**
	 * Entities excluded from the range; may be null until set.
	 */
	private List<ParticipantModelEntityImpl> participantBlackList;

	private boolean allowanyone;

	public List<ParticipantModelEntityImpl> getParticipantAllow() {
		return participantAllow;
	}

	public void setParticipantAllow(List<ParticipantModelEntityImpl> participantAllow) {
		this.participantAllow = participantAllow;
	}

	public List<ParticipantModelEntityImpl> getParticipantBlackList() {
		return participantBlackList;
	}

	public void setParticipantBlackList(List<ParticipantModelEntityImpl> participantBlackList) {
		this.participantBlackList = participantBlackList;
	}

	@Override
	public ParticipantRangeSettingModel clone() {
		ParticipantRangeSettingModel model = new ParticipantRangeSettingModel();
		model.setAttributes(getAttributes());
		model.setExtensionElements(getExtensionElements());

		// A null or empty source list both give a new empty list, so a clone never holds null
		// lists.
		List<ParticipantModelEntityImpl> participantAllowClone = new ArrayList<>();
		List<ParticipantModelEntityImpl> participantAllow = getParticipantAllow();
		if (participantAllow != null && !participantAllow.isEmpty()) {
			for (ParticipantModelEntityImpl entity : participantAllow) {
				// Each entity is cloned rather than shared, so editing the clone's lists or their
				// entities leaves this instance alone.
				participantAllowClone.add(entity.clone());
			}
		}
		model.setParticipantAllow(participantAllowClone);

		List<ParticipantModelEntityImpl> participantBlackListClone = new ArrayList<>();
		List<ParticipantModelEntityImpl> participantBlackList = getParticipantBlackList();
		if (participantBlackList != null && !participantBlackList.isEmpty()) {
			for (ParticipantModelEntityImpl entity : participantBlackList) {
				participantBlackListClone.add(entity.clone());
			}
		}
		model.setParticipantBlackList(participantBlackListClone);
		// The flag is copied after the lists; serialVersionUID is not declared here, unlike
		// Parameter and ParticipantStrategy.
		model.setAllowanyone(isAllowanyone());
		return model;
	}

	@Override
	public String getPartialType() {
		return DynamicPartialConstant.PERSONRANGESETTING;
	}

	public boolean isAllowanyone() {
		return allowanyone;
	}

	public void setAllowanyone(boolean allowanyone) {
		this.allowanyone = allowanyone;
	}

	@Override
	public String getBaseDataType() {
		return "participantRange";
	}
}
