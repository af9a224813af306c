/*
 * Carries one bill that entered no process, for logging and for telling its submitter. A
 * default-constructed record has every field null and so equals EMPTY. equals and hashCode cover
 * all twelve fields, while toString shows six. No field is checked or copied on the way in or out.
 */
package kd.bos.workflow.devopos;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A bill that entered no process after an operation: the bill, the operation, who submitted it and
 * when, the variables, and why no process was entered. An empty record (equal to {@link #EMPTY}) means
 * a process was entered.
 */
public class ProcessNotExistPoJo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A shared record whose fields are all null, used as the value to compare against. Its setters
	 * must never be called, because every comparison against it relies on all twelve fields
	 * staying null.
	 */
	public static final ProcessNotExistPoJo EMPTY = new ProcessNotExistPoJo();

	private String entityNumber;
	private String operate;
	private String businessKey;
	private String billno;
	private Long submitterId;
	/**
	 * The Date is stored and returned as the same object, so changing it after setSubmitTime also
	 * changes this record's equals and hashCode.
	 */
	private Date submitTime;
	private LocaleString entraBillName;
	private String variables;
	/**
	 * errorReason and the payload's own reason are two separate fields, and nothing here keeps
	 * them the same.
	 */
	private ProcessNotExistReasonEnum errorReason;
	/**
	 * ReasonPayload defines no equals or hashCode. Two records with payloads therefore match only
	 * when they hold the very same payload object, and a null payload matches only null.
	 */
	private ReasonPayload<?> payload;
	private Long deadLetterId;
	private Long alarmMsgSendLogId;

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getOperate() {
		return operate;
	}

	public void setOperate(String operate) {
		this.operate = operate;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public Long getSubmitterId() {
		return submitterId;
	}

	public void setSubmitterId(Long submitterId) {
		this.submitterId = submitterId;
	}

	public Date getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(Date submitTime) {
		this.submitTime = submitTime;
	}

	public LocaleString getEntraBillName() {
		return entraBillName;
	}

	public void setEntraBillName(LocaleString entraBillName) {
		this.entraBillName = entraBillName;
	}

	public String getVariables() {
		return variables;
	}

	public void setVariables(String variables) {
		this.variables = variables;
	}

	public ProcessNotExistReasonEnum getErrorReason() {
		return errorReason;
	}

	public void setErrorReason(ProcessNotExistReasonEnum errorReason) {
		this.errorReason = errorReason;
	}

	public ReasonPayload<?> getPayload() {
		return payload;
	}

	public void setPayload(ReasonPayload<?> payload) {
		this.payload = payload;
	}

	public Long getDeadLetterId() {
		return deadLetterId;
	}

	public void setDeadLetterId(Long deadLetterId) {
		this.deadLetterId = deadLetterId;
	}

	public Long getAlarmMsgSendLogId() {
		return alarmMsgSendLogId;
	}

	public void setAlarmMsgSendLogId(Long alarmMsgSendLogId) {
		this.alarmMsgSendLogId = alarmMsgSendLogId;
	}

	/**
	 * Submitter, time, bill name, variables and both ids are left out, so two records that print
	 * alike may still be unequal.
	 */
	@Override
	public String toString() {
		return "ProcessNotExistPoJo [entityNumber=" + entityNumber + ", operate=" + operate + ", businessKey=" + businessKey + ", billno=" + billno + ", errorReason=" + errorReason + ", payload=" + payload + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ProcessNotExistPoJo)) {
			return false;
		}
		ProcessNotExistPoJo other = (ProcessNotExistPoJo) o;
		return Objects.equals(entityNumber, other.entityNumber)
				&& Objects.equals(operate, other.operate)
				&& Objects.equals(businessKey, other.businessKey)
				&& Objects.equals(billno, other.billno)
				&& Objects.equals(submitterId, other.submitterId)
				&& Objects.equals(submitTime, other.submitTime)
				&& Objects.equals(entraBillName, other.entraBillName)
				&& Objects.equals(variables, other.variables)
				&& Objects.equals(errorReason, other.errorReason)
				&& Objects.equals(payload, other.payload)
				&& Objects.equals(deadLetterId, other.deadLetterId)
				&& Objects.equals(alarmMsgSendLogId, other.alarmMsgSendLogId);
	}

	/**
	 * Hashes exactly the fields that equals compares. A field added to one must be added to the
	 * other, or equal records may hash apart.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(entityNumber, operate, businessKey, billno, submitterId, submitTime, entraBillName, variables, errorReason, payload, deadLetterId, alarmMsgSendLogId);
	}

}
