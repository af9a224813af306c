package kd.bos.workflow.engine.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A comment left on a task: who wrote it, when, on which task and node, the decision and the text.
 */
public interface Comment {

	Long getId();

	Long getUserId();

	void setUserId(Long userId);

	Date getTime();

	void setTime(Date time);

	Long getTaskId();

	void setTaskId(Long taskId);

	Long getProcessInstanceId();

	String getType();

	String getMessage();

	ILocaleString getCommentMessage();

	void setMessage(ILocaleString message);

	String getResultName();

	ILocaleString getCommentResult();

	void setResultName(ILocaleString resultName);

	String getResultNumber();

	void setResultNumber(String resultNumber);

	void setDecisionType(String decisionType);

	String getAssignee();

	ILocaleString getTaskAssignee();

	void setAssignee(ILocaleString assignee);

	String getActivityName();

	ILocaleString getNodeName();

	void setActivityName(String activityName);

	void setActivityName(ILocaleString activityName);

	String getSubactivityname();

	void setSubactivityname(String subactivityname);

	String getTerminalWay();

	void setTerminalWay(String terminalWay);

	String getCategory();
}
