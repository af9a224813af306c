/*
 * Holds one organization entry in plain Java fields: an org id, the org's number, and a flag that
 * says whether subordinate organizations are included. The public constants give the stored
 * property key for each field. These values live in the entity's own fields, not in the inherited
 * dynamic object that the participant model uses.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class OrgTypeEntryEntity extends AbstractEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
     * 指定组织
     */
	public static final String ORG_ID="orgid_id";

	private Long orgid;

	/**
     * 指定组织编码
     */
	public static final String ORG_NUMBER="orgnumber";

    private String orgnumber ;
    /**
     * 包含下级
     */
	public static final String INCLUDE_SUBORDINATE ="includesubordinate";
	
	private Boolean includesubordinate;

	public Long getOrgid() {
		return orgid;
	}

	public void setOrgid(Long orgid) {
		this.orgid = orgid;
	}

	public String getOrgnumber() {
		return orgnumber;
	}

	public void setOrgnumber(String orgnumber) {
		this.orgnumber = orgnumber;
	}

	/**
	 * Returns the boxed flag, so the result is null until the setter is called. A caller that
	 * unboxes it must handle that case.
	 */
	public Boolean isIncludesubordinate() {
		return includesubordinate;
	}

	public void setIncludesubordinate(Boolean includesubordinate) {
		this.includesubordinate = includesubordinate;
	}

	/**
	 * Shows only the inherited id. The org id, number and flag are left out.
	 */
	@Override
	public String toString() {
		return "OrgTypeEntryEntity [id=" + getId() + "]";
	}

	@Override
	public String getDynObjTypeName() {
		// Returns null, so no dynamic object type name is bound to this entity.
		return null;
	}
}
