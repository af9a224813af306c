/*
 * Serializable holder of a process definition's id, number, version, operation, start condition
 * and process type, plus either a batch number or an org id, and a subprocess flag, all stored as
 * given.
 */
package kd.bos.workflow.engine.impl.model;

import java.io.Serializable;

public class ProcessDefinitionStartInfo implements Serializable{

	private static final long serialVersionUID = -8845830930757736351L;

	private Long id;
	private String number;
	private String version;
	private String operation;
	private String startCondition;
	private String processType;

	private String batchNumber;

	private Long orgId;
	/**
	 * Kept as a String rather than a boolean, and set only through its setter.
	 */
	private String isSubprocess;

	/**
	 * The no-arg form leaves every field null so it can be filled through setters.
	 */
	public ProcessDefinitionStartInfo() {
	}

	/**
	 * Fills the six shared fields and batchNumber; orgId and isSubprocess stay null.
	 */
	public ProcessDefinitionStartInfo(Long id, String number, String version, String operation,
									  String startCondition, String processType,String batchNumber) {
		this.id = id;
		this.number = number;
		this.version = version;
		this.operation = operation;
		this.startCondition = startCondition;
		this.processType = processType;
		this.batchNumber = batchNumber;
	}
	/**
	 * Same as the constructor above but fills orgId instead of batchNumber. Both constructors take
	 * a reference type last, so a call passing a bare null there is ambiguous and does not
	 * compile; cast the null to String or Long.
	 */
	public ProcessDefinitionStartInfo(Long id, String number, String version, String operation,
									  String startCondition, String processType,Long orgId) {
		this.id = id;
		this.number = number;
		this.version = version;
		this.operation = operation;
		this.startCondition = startCondition;
		this.processType = processType;
		this.orgId = orgId;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getOperation() {
		return operation;
	}
	public void setOperation(String operation) {
		this.operation = operation;
	}
	public String getStartCondition() {
		return startCondition;
	}
	public void setStartCondition(String startCondition) {
		this.startCondition = startCondition;
	}
	public String getProcessType() {
		return processType;
	}
	public void setProcessType(String processType) {
		this.processType = processType;
	}
	public String getBatchNumber() {
		return batchNumber;
	}
	public void setBatchNumber(String batchNumber) {
		this.batchNumber = batchNumber;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getIsSubprocess() {
		return isSubprocess;
	}

	public void setIsSubprocess(String isSubprocess) {
		this.isSubprocess = isSubprocess;
	}
}
