/*
 * Holds the approval handler settings for a node: the participant entity list, and flags and
 * strings that govern skipping, empty submits, manual selection, display and the reference
 * organization. It serves as a dynamic partial and as base data, both typed "participant". clone
 * builds a new instance with cloned entities, and copies every other setting together with the
 * attributes and extension elements.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * 审批处理人
 * 
 */
public class ParticipatantModel extends BaseElement implements IDynamicPartial, IBaseData {

	/**
	 * May be null until set; clone turns null into an empty list.
	 */
	private List<ParticipantModelEntityImpl> participant;

	private boolean skipNodeWithoutPart; // 跳过无审批人的节点

	private boolean allowNoneParticipant;// 允许为空提交

	private boolean personrangeformanual;// 允许手动选人

	private boolean displaySetting;// 节点展示属性设置

	private String displayInfo;// 节点展示配置信息

	private String referOrganization;// 参照组织

	public List<ParticipantModelEntityImpl> getParticipant() {
		return participant;
	}

	public void setParticipant(List<ParticipantModelEntityImpl> participant) {
		this.participant = participant;
	}

	public boolean isSkipNodeWithoutPart() {
		return skipNodeWithoutPart;
	}

	public void setSkipNodeWithoutPart(boolean skipNodeWithoutPart) {
		this.skipNodeWithoutPart = skipNodeWithoutPart;
	}

	@Override
	public ParticipatantModel clone() {
		ParticipatantModel model = new ParticipatantModel();
		model.setAttributes(getAttributes());
		model.setExtensionElements(getExtensionElements());

		List<ParticipantModelEntityImpl> participant = new ArrayList<>();
		// The getter is read each time here; a null or empty list yields an empty list in the
		// clone rather than null.
		if (getParticipant() != null && !getParticipant().isEmpty()) {
			for (ParticipantModelEntityImpl entity : getParticipant()) {
				// Entities are cloned one by one, so the clone's list shares no entity objects
				// with this instance.
				participant.add(entity.clone());
			}
		}
		model.setParticipant(participant);
		model.setSkipNodeWithoutPart(isSkipNodeWithoutPart());
		model.setAllowNoneParticipant(isAllowNoneParticipant());
		model.setPersonrangeformanual(isPersonrangeformanual());
		model.setDisplayInfo(getDisplayInfo());
		model.setDisplaySetting(isDisplaySetting());
		// The field is read directly rather than through getReferOrganization, with the same
		// result here.
		model.setReferOrganization(referOrganization);
		return model;
	}

	@Override
	public String getPartialType() {
		return "participant";
	}

	public boolean isAllowNoneParticipant() {
		return allowNoneParticipant;
	}

	public void setAllowNoneParticipant(boolean allowNoneParticipant) {
		this.allowNoneParticipant = allowNoneParticipant;
	}

	public boolean isPersonrangeformanual() {
		return personrangeformanual;
	}

	public void setPersonrangeformanual(boolean personrangeformanual) {
		this.personrangeformanual = personrangeformanual;
	}

	public boolean isDisplaySetting() {
		return displaySetting;
	}

	public void setDisplaySetting(boolean displaySetting) {
		this.displaySetting = displaySetting;
	}

	public String getDisplayInfo() {
		return displayInfo;
	}

	public void setDisplayInfo(String displayInfo) {
		this.displayInfo = displayInfo;
	}

	public String getReferOrganization() {
		return referOrganization;
	}

	public void setReferOrganization(String referOrganization) {
		this.referOrganization = referOrganization;
	}

	@Override
	public String getBaseDataType() {
		return "participant";
	}
}
