/*
 * Declares the accessors shared by running and historic tasks, plus five setters for subject,
 * mobile form key, handle state, and the PC and mobile processing pages. Display texts such as
 * name, description, assignee text, entity name, starter name and captions are typed
 * ILocaleString. Ids are boxed Long, getPriority() is the only int getter, and isBizTask() and
 * isFromHistory() are the only boolean ones.
 */
package kd.bos.workflow.engine.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * What a running task and a historic task have in common.
 */
public interface TaskInfo {

	Long getId();

	ILocaleString getName();

	ILocaleString getDescription();

	int getPriority();

	String getOwner();

	String getAssignee();

	ILocaleString getTaskAssignee();

	Long getProcessInstanceId();

	Long getExecutionId();

	Long getProcessDefinitionId();

	Date getCreateDate();

	String getTaskDefinitionKey();

	Date getDueDate();

	String getCategory();

	Long getParentTaskId();

	String getFormKey();

	String getMobileFormKey();

	String getBusinessKey();

	String getEntityNumber();

	ILocaleString getEntityName();

	String getBillNo();

	String getControl();

	String getHandleState();

	String getProcessType();

	String getProcessingPage();

	String getProcessingMobilePage();

	String getSource();

	ILocaleString getStartName();

	Long getStarterId();

	ILocaleString getCaptionPC();

	ILocaleString getCaptionMob();

	boolean isBizTask();

	boolean isFromHistory();

	/**
	 * There is no getSubject in this interface, so a subject set through it cannot be read back
	 * through it.
	 */
	void setSubject(ILocaleString subject);

	void setMobileFormKey(String mobileFormKey);

	void setHandleState(String handleState);

	void setProcessingPage(String processingPage);

	void setProcessingMobilePage(String processingMobilePage);
}
