/*
 * Mutable holder for one pending task and the state worked out while its page is prepared. It
 * holds flags for read-only mode, bill view, PC display, history, delegation, participation and
 * forced rejection, the PC and mobile form keys, descriptions, page parameters, related tasks and,
 * when the task cannot be shown, a reason code. Each member only stores or returns a field;
 * nothing is checked or derived, so the caller's order of setter calls decides what a later getter
 * sees. The fields are protected, so subclasses can read them directly.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.api.DefaultWorkflowElement;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * @功能描述: 保存获取代办信息过程中的原型、中间状态
 */
public class AgentTaskHandleContext {

	/**
	 * 原始待办信息
	 */
	protected TaskInfo task = null;
	/**
	 * 页面打开类型
	 */
	protected String type = null;
	/**
	 * 是否只读
	 */
	protected Boolean onlyView = Boolean.TRUE;
	/**
	 * 是否在单据上显示
	 */
	protected Boolean billView = Boolean.TRUE;
	/**
	 * 任务id
	 */
	protected Long taskId = null;

	/**
	 * Starts TRUE, so a task counts as existing until a caller records otherwise.
	 */
	protected Boolean taskExist = Boolean.TRUE;

	/**
	 * Starts TRUE in the same way as taskExist.
	 */
	protected Boolean billExist = Boolean.TRUE;

	/**
	 * 是否在PC端显示
	 */
	protected Boolean pcShow = Boolean.TRUE;
	/**
	 * 一人多角色
	 */
	protected Boolean taskCoordinate = Boolean.FALSE;
	/**
	 * 是否通过URL打开
	 */
	protected Boolean showByURL = null;
	/**
	 * 表单
	 */
	protected String formKey = null;
	/**
	 * Kept apart from formKey and null until set, so the mobile form needs its own setter call.
	 */
	protected String mobileFormKey = null;
	/**
	 * 是否是历史数据
	 */
	protected Boolean fromHistory = Boolean.FALSE;
	/**
	 * 待办描述
	 */
	protected String documentation;
	/**
	 * 页面参数
	 */
	protected String pageParameter;
	/**
	 * 待办血缘
	 */
	protected Map<Long, DefaultWorkflowElement> relateTaskInfos = new HashMap<Long, DefaultWorkflowElement>();
	/**
	 * 暂存待办的发起单据的绑定应用
	 */
	protected String startAppId;
	/**
	 * 待办描述(历史数据)
	 */
	protected String hiTaskDescription;
	/**
	 * 是否待办的参与者
	 */
	protected Boolean taskParticipant = Boolean.FALSE;
	/**
	 * 是否是委托代办
	 */
	protected Boolean delegate = Boolean.FALSE;
	/**
	 * 是否跳至审批页面拒绝任务
	 */
	protected Boolean forceRejectTask = Boolean.FALSE;
	/**
	 * 业务任务
	 */
	protected Boolean bizTask = Boolean.FALSE;

	/**
	 * 任务不存在原因
	 */
	protected String taskNotExistReason;
	/**
	 * These three codes are the known values for taskNotExistReason. The field itself is a plain
	 * String and is not checked against them.
	 */
	public static final String TASKNOTEXISTREASON_NOTEXIST = "taskNotExistReason_notExist";
	public static final String TASKNOTEXISTREASON_CHECKRIGHT = "taskNotExistReason_checkRight";
	public static final String TASKNOTEXISTREASON_USERACCOUNT = "taskNotExistReason_userAccount";

	public TaskInfo getTask() {
		return task;
	}

	public void setTask(TaskInfo task) {
		this.task = task;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Boolean getOnlyView() {
		return onlyView;
	}

	public void setOnlyView(Boolean onlyView) {
		this.onlyView = onlyView;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public void setTaskExist(Boolean exist) {
		this.taskExist = exist;
	}

	public Boolean getTaskExist() {
		return this.taskExist;
	}

	public void setBillExist(Boolean billExist) {
		this.billExist = billExist;
	}

	public Boolean getBillExist() {
		return this.billExist;
	}

	public void setPCShow(Boolean isPCShow) {
		this.pcShow = isPCShow;
	}

	public Boolean getPcShow() {
		return this.pcShow;
	}

	public Boolean getTaskCoordinate() {
		return taskCoordinate;
	}

	public void setTaskCoordinate(Boolean taskCoordinate) {
		this.taskCoordinate = taskCoordinate;
	}

	/**
	 * Unlike most flags here, showByURL starts null, so this getter can return null and unboxing
	 * it in a boolean test would throw NullPointerException.
	 */
	public Boolean isShowByURL() {
		return showByURL;
	}

	public void setShowByURL(Boolean showByURL) {
		this.showByURL = showByURL;
	}

	/**
	 * Returns the stored map itself, so changes made by a caller show up in this context. It
	 * starts as an empty HashMap, but the setter can replace it with any map, including null.
	 */
	public Map<Long, DefaultWorkflowElement> getRelateTaskInfos() {
		return relateTaskInfos;
	}

	public void setRelateTaskInfos(Map<Long, DefaultWorkflowElement> relateTaskInfos) {
		this.relateTaskInfos = relateTaskInfos;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	public String getFormKey() {
		return formKey;
	}

	public String getMobileFormKey() {
		return mobileFormKey;
	}

	public void setMobileFormKey(String mobileFormKey) {
		this.mobileFormKey = mobileFormKey;
	}

	/**
	 * Returns the Boolean wrapper. It starts FALSE, but a null passed to the setter would come
	 * back here as null.
	 */
	public Boolean isFromHistory() {
		return fromHistory;
	}

	public void setFromHistory(Boolean fromHistory) {
		this.fromHistory = fromHistory;
	}

	public Boolean getBillView() {
		return billView;
	}

	public void setBillView(Boolean billView) {
		this.billView = billView;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	public String getPageParameter() {
		return pageParameter;
	}

	public void setPageParameter(String pageParameter) {
		this.pageParameter = pageParameter;
	}

	public String getStartAppId() {
		return startAppId;
	}

	public void setStartAppId(String startAppId) {
		this.startAppId = startAppId;
	}

	public String getHiTaskDescription() {
		return hiTaskDescription;
	}

	public void setHiTaskDescription(String hiTaskDescription) {
		this.hiTaskDescription = hiTaskDescription;
	}

	public void setTaskParticipant(Boolean taskParticipant) {
		this.taskParticipant = taskParticipant;
	}

	public Boolean getTaskParticipant() {
		return this.taskParticipant;
	}

	public void setDelegate(Boolean isDelegate) {
		this.delegate = isDelegate;
	}

	public Boolean getDelegate() {
		return this.delegate;
	}

	/**
	 * Null until a caller sets one of the TASKNOTEXISTREASON codes or another string.
	 */
	public String getTaskNotExistReason() {
		return taskNotExistReason;
	}

	public void setTaskNotExistReason(String taskNotExistReason) {
		this.taskNotExistReason = taskNotExistReason;
	}

	public Boolean getForceRejectTask() {
		return forceRejectTask;
	}

	public void setForceRejectTask(Boolean forceRejectTask) {
		this.forceRejectTask = forceRejectTask;
	}

	/**
	 * Starts FALSE, so a task is treated as a non-business task unless set otherwise.
	 */
	public Boolean isBizTask() {
		return bizTask;
	}

	public void setBizTask(Boolean bizTask) {
		this.bizTask = bizTask;
	}
}
