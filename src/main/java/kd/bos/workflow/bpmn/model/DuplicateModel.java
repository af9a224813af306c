/*
 * Carries the values used when a process model is duplicated: the target key, name, description,
 * org unit and business id, plus the ...Old counterparts of key, name, description and business
 * id. It also holds the bill number, id and name, the old bill name, and a subprocess flag.
 * CompensateEventDefinition.copy reads getModelKeyOld and getModelKey from it and passes both to
 * getCopyValueForReplace. Every field is a plain holder with no checks, so any of them may be
 * null.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.dataentity.entity.ILocaleString;

public class DuplicateModel {
	
	private String modelKey;
	
	private ILocaleString modelName;
	
	private ILocaleString modelDescription;
	
	/**
	 * Boxed Long, null unless given to the constructor or to setModelOrgunitid.
	 */
	private Long modelOrgunitid;
	
	private String modelBusinessId;
	
	private String modelKeyOld;
	
	private ILocaleString modelNameOld;
	
	private ILocaleString modelDescriptionOld;
	
	private String modelBusinessIdOld;
	
	/**
	 * A boxed Boolean, so it can be null as well as true or false; callers unboxing it need a null
	 * check first.
	 */
	private Boolean subprocess;
	
	private String modelBillNumber;
	
	private String modelBillId;
	
	private String modelBillName;
	
	private String oldModelBillName;
	/**
	 * Leaves every field null, to be filled through the setters.
	 */
	public DuplicateModel() {
	}
	
	/**
	 * Sets every field except modelBusinessId and modelBusinessIdOld, which stay null until their
	 * setters run. subprocess comes last in the argument list although its field is declared
	 * before the bill fields, so positional calls must follow this parameter order, not the field
	 * order.
	 */
	public DuplicateModel(String modelKey, ILocaleString modelName, ILocaleString modelDescription, Long modelOrgunitid, 
			String modelKeyOld, ILocaleString modelNameOld, ILocaleString modelDescriptionOld, String modelBillNumber,
			String modelBillId, String modelBillName, String oldModelBillName, Boolean subprocess) {
		super();
		this.modelKey = modelKey;
		this.modelName = modelName;
		this.modelDescription = modelDescription;
		this.modelOrgunitid = modelOrgunitid;
		this.modelKeyOld = modelKeyOld;
		this.modelNameOld = modelNameOld;
		this.modelDescriptionOld = modelDescriptionOld;
		this.modelBillNumber = modelBillNumber;
		this.modelBillId = modelBillId;
		this.modelBillName = modelBillName;
		this.oldModelBillName = oldModelBillName;
		this.subprocess=subprocess;
	}

	public String getModelKey() {
		return modelKey;
	}

	public void setModelKey(String modelKey) {
		this.modelKey = modelKey;
	}

	public ILocaleString getModelName() {
		return modelName;
	}

	public void setModelName(ILocaleString modelName) {
		this.modelName = modelName;
	}

	public ILocaleString getModelDescription() {
		return modelDescription;
	}

	public void setModelDescription(ILocaleString modelDescription) {
		this.modelDescription = modelDescription;
	}

	public String getModelBillNumber() {
		return modelBillNumber;
	}

	public void setModelBillNumber(String modelBillNumber) {
		this.modelBillNumber = modelBillNumber;
	}

	public String getModelBillId() {
		return modelBillId;
	}

	public void setModelBillId(String modelBillId) {
		this.modelBillId = modelBillId;
	}

	public String getModelBillName() {
		return modelBillName;
	}

	public void setModelBillName(String modelBillName) {
		this.modelBillName = modelBillName;
	}

	public void setModelOrgunitid(Long modelOrgunitid) {
		this.modelOrgunitid = modelOrgunitid;
	}

	public String getOldModelBillName() {
		return oldModelBillName;
	}

	public void setOldModelBillName(String oldModelBillName) {
		this.oldModelBillName = oldModelBillName;
	}

	public Long getModelOrgunitid() {
		return modelOrgunitid;
	}

	public String getModelKeyOld() {
		return modelKeyOld;
	}

	public void setModelKeyOld(String modelKeyOld) {
		this.modelKeyOld = modelKeyOld;
	}

	public ILocaleString getModelNameOld() {
		return modelNameOld;
	}

	public void setModelNameOld(ILocaleString modelNameOld) {
		this.modelNameOld = modelNameOld;
	}

	public ILocaleString getModelDescriptionOld() {
		return modelDescriptionOld;
	}

	public void setModelDescriptionOld(ILocaleString modelDescriptionOld) {
		this.modelDescriptionOld = modelDescriptionOld;
	}

	public String getModelBusinessId() {
		return modelBusinessId;
	}

	public void setModelBusinessId(String modelBusinessId) {
		this.modelBusinessId = modelBusinessId;
	}

	public String getModelBusinessIdOld() {
		return modelBusinessIdOld;
	}

	public void setModelBusinessIdOld(String modelBusinessIdOld) {
		this.modelBusinessIdOld = modelBusinessIdOld;
	}

	public Boolean getSubprocess() {
		return subprocess;
	}

	public void setSubprocess(Boolean subprocess) {
		this.subprocess = subprocess;
	}
	
}
