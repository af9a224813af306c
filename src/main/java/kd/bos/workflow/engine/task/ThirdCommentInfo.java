/*
 * Carries one approval opinion from another system as a mutable bean. The result name, audit
 * message and activity name each come in two forms, a plain String and an ILocaleString, filled
 * independently; nothing here keeps a pair in sync or prefers one of them. The audit time is a
 * boxed Long rather than a Date, and attachments are a map from Long keys to ILocaleString values.
 * Every field starts null, and each getter returns what its setter stored.
 */
package kd.bos.workflow.engine.task;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * An approval opinion given in a third-party system, to be recorded as a comment of the process: who,
 * when, the decision and opinion, where it came from and its attachments.
 */
public class ThirdCommentInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private Long processInstanceId;
	private Long taskId;
	/**
	 * The user is given in two ways, as a Long userId and as a String userNum. Both are stored as
	 * given, and neither is derived from the other.
	 */
	private Long userId;
	private String userNum;
	private String decisiontype;
	private String resultNumber;
	private String resultName;
	/**
	 * Set separately from resultName; nothing here derives one from the other.
	 */
	private ILocaleString resultNameLocale;
	private String auditMesssage;
	/**
	 * Independent of auditMesssage, so setting one leaves the other unchanged.
	 */
	private ILocaleString auditMessageLocale;
	/**
	 * A boxed Long with no unit fixed here. A reader turning it into a Date must know the unit the
	 * sender used and must handle null.
	 */
	private Long auditTime;
	private String terminal;
	private String subactivityName;
	private String sourceApp;
	private String sourceSystem;
	/**
	 * Null until set, not an empty map. The setter keeps the caller's map itself rather than a
	 * copy.
	 */
	private Map<Long, ILocaleString> attchments;
	private String bizidentifykey;
	private String businesskey;
	private String group;
	private String activityName;
	/**
	 * Separate from activityName, so either, both or neither may be set.
	 */
	private ILocaleString activityNameLocale;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getUserNum() {
		return userNum;
	}

	public void setUserNum(String userNum) {
		this.userNum = userNum;
	}

	public String getDecisiontype() {
		return decisiontype;
	}

	public void setDecisiontype(String decisiontype) {
		this.decisiontype = decisiontype;
	}

	public String getResultNumber() {
		return resultNumber;
	}

	public void setResultNumber(String resultNumber) {
		this.resultNumber = resultNumber;
	}

	public String getResultName() {
		return resultName;
	}

	public void setResultName(String resultName) {
		this.resultName = resultName;
	}

	public ILocaleString getResultNameLocale() {
		return resultNameLocale;
	}

	public void setResultNameLocale(ILocaleString resultNameLocale) {
		this.resultNameLocale = resultNameLocale;
	}

	public String getAuditMesssage() {
		return auditMesssage;
	}

	public void setAuditMesssage(String auditMesssage) {
		this.auditMesssage = auditMesssage;
	}

	public ILocaleString getAuditMessageLocale() {
		return auditMessageLocale;
	}

	public void setAuditMessageLocale(ILocaleString auditMessageLocale) {
		this.auditMessageLocale = auditMessageLocale;
	}

	public Long getAuditTime() {
		return auditTime;
	}

	public void setAuditTime(Long auditTime) {
		this.auditTime = auditTime;
	}

	public String getTerminal() {
		return terminal;
	}

	public void setTerminal(String terminal) {
		this.terminal = terminal;
	}

	public String getSubactivityName() {
		return subactivityName;
	}

	public void setSubactivityName(String subactivityName) {
		this.subactivityName = subactivityName;
	}

	public String getSourceApp() {
		return sourceApp;
	}

	public void setSourceApp(String sourceApp) {
		this.sourceApp = sourceApp;
	}

	public String getSourceSystem() {
		return sourceSystem;
	}

	public void setSourceSystem(String sourceSystem) {
		this.sourceSystem = sourceSystem;
	}

	public Map<Long, ILocaleString> getAttchments() {
		return attchments;
	}

	public void setAttchments(Map<Long, ILocaleString> attchments) {
		this.attchments = attchments;
	}

	public String getBizidentifykey() {
		return bizidentifykey;
	}

	public void setBizidentifykey(String bizidentifykey) {
		this.bizidentifykey = bizidentifykey;
	}

	public String getBusinesskey() {
		return businesskey;
	}

	public void setBusinesskey(String businesskey) {
		this.businesskey = businesskey;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public ILocaleString getActivityNameLocale() {
		return activityNameLocale;
	}

	public void setActivityNameLocale(ILocaleString activityNameLocale) {
		this.activityNameLocale = activityNameLocale;
	}

}
