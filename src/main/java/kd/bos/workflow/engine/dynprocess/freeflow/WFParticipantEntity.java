/*
 * Holds one participant rule as eleven string properties, all null until set. Nothing here ties
 * type to which of the other fields are filled. A WFParticipantModel keeps a list of these, and a
 * WFAuditTask holds one WFParticipantModel, so this is the smallest unit of a node's participant
 * setup.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

/**
 * One participant rule of a free-flow node: a person, a role or a relation to a person or organisation.
 */
public class WFParticipantEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String type;
	/**
	 * value holds the raw setting and valueshowtext the text shown for it. Both are plain strings,
	 * and nothing keeps them in step when one is changed.
	 */
	private String value;
	private String valueshowtext;
	/**
	 * A String like every other field here, not a numeric id.
	 */
	private String roleId;
	private String businessOrgField;
	/**
	 * referencePerson, referenceOrg, relationType, personRelation and reportType are independent
	 * strings. A rule may set any combination of them, and none is checked here.
	 */
	private String referencePerson;
	private String referenceOrg;
	private String relationType;
	private String personRelation;
	private String reportType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValueshowtext() {
		return valueshowtext;
	}

	public void setValueshowtext(String valueshowtext) {
		this.valueshowtext = valueshowtext;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getBusinessOrgField() {
		return businessOrgField;
	}

	public void setBusinessOrgField(String businessOrgField) {
		this.businessOrgField = businessOrgField;
	}

	public String getReferencePerson() {
		return referencePerson;
	}

	public void setReferencePerson(String referencePerson) {
		this.referencePerson = referencePerson;
	}

	public String getReferenceOrg() {
		return referenceOrg;
	}

	public void setReferenceOrg(String referenceOrg) {
		this.referenceOrg = referenceOrg;
	}

	public String getRelationType() {
		return relationType;
	}

	public void setRelationType(String relationType) {
		this.relationType = relationType;
	}

	public String getPersonRelation() {
		return personRelation;
	}

	public void setPersonRelation(String personRelation) {
		this.personRelation = personRelation;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

}
