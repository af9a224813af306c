/*
 * Declares the property contract for a bill subject model record. It covers the identifying keys
 * (bill id and entity number), localized bill names and subject templates for desktop and mobile,
 * desktop and mobile form keys, creator and modifier audit fields, and the names of plugins for
 * push status, permissions, chat-flow viewing and approval-record filtering.
 * BillSubjectModelEntityImpl backs each accessor pair with a field of a DynamicObject.
 * BillSubjectModelEntityManager returns instances of this type from its lookups.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface BillSubjectModelEntity extends Entity {

	String getBillId();

	void setBillId(String billId);

	String getEntityNumber();

	void setEntityNumber(String entityNumber);

	ILocaleString getBillName();

	void setBillName(ILocaleString billName);

	ILocaleString getBillSubjectName();

	/**
	 * The implementation passes the value through WfUtils.subILocaleString with a limit of 3000
	 * before storing it, so a later get may not return exactly what was set.
	 */
	void setBillSubjectName(ILocaleString subjectShowname);

	ILocaleString getBillSubject();

	void setBillSubject(ILocaleString billSubject);

	String getSample();

	void setSample(String sample);

	Long getCreatorId();

	void setCreatorId(Long creatorId);

	/**
	 * BillSubjectModelEntityImpl does not declare the date accessors, so as a concrete
	 * implementing class it inherits them from AbstractEntity.
	 */
	Date getCreateDate();

	void setCreateDate(Date createDate);

	Long getModifierId();

	void setModifierId(Long modifierId);

	Date getModifyDate();

	void setModifyDate(Date modifyDate);

	String getFormKey();

	void setFormKey(String formKey);

	ILocaleString getFormKeyName();

	void setFormKeyName(ILocaleString formKeyName);

    ILocaleString getBillSubjectMobName();

    void setBillSubjectMobName(ILocaleString billSubjectMobName);

    ILocaleString getBillSubjectMob();

    void setBillSubjectMob(ILocaleString billSubjectMob);

    String getMainField();
    
    void setMainField(String mainField);

    String getBizTraceNo();

    void setBizTraceNo(String bizTraceNo);

    ILocaleString getBizTraceNoDesc();

    void setBizTraceNoDesc(ILocaleString bizTraceNoDesc);

    String getPushStatusPlugin();

    void setPushStatusPlugin(String pushStatusPlugin);

    String getPermissionsPlugin();

    void setPermissionsPlugin(String permissionsPlugin);
    
    String getMobileFormKey();
    
    void setMobileFormKey(String mobileFormKey);
    
    ILocaleString getMobileFormKeyName();
    
    void setMobileFormKeyName(ILocaleString mobileFormKeyName);

	String getReferOrganization();
	
	void setReferOrganization(String referOrganization);

	String getBusinessFieldMappingInfo();

	void setBusinessFieldMappingInfo(String businessFieldMappingInfo);

	String getViewChatFlowPermPlugin();

	void setViewChatFlowPermPlugin(String plugin);

	String getFilterApprovalRecordPlugin();

	void setFilterApprovalRecordPlugin(String plugin);

}
