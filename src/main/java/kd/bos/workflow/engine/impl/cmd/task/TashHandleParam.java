/*
 * Serializable request for setting up a task's handling context: task id, type, business key,
 * activity id, view flags and custom parameters. The custom-parameter accessors treat a map that
 * WfUtils.isEmptyForMap reports empty as absent. The getter and the single-entry setter create the
 * map on demand, while getCustomParam returns null.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;

public class TashHandleParam implements Serializable {

	private Long taskId;
	private String type;
	private String businessKey;
	private Long activityId;
	private Boolean onlyView;
	private Boolean billExist;
	private Boolean PCShow;
	private Map<String, Object> customParams;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public Long getActivityId() {
		return activityId;
	}

	public void setActivityId(Long activityId) {
		this.activityId = activityId;
	}

	public void setOnlyView(Boolean onlyView) {
		this.onlyView = onlyView;
	}

	public Boolean getOnlyView() {
		return onlyView;
	}

	/**
	 * Takes a primitive, so getBillExist returns null only before this is first called.
	 */
	public void setBillExist(boolean billExist) {
		this.billExist = billExist;
	}

	public Boolean getBillExist() {
		return billExist;
	}

	public Boolean getPCShow() {
		return PCShow;
	}

	public void setPCShow(Boolean pCShow) {
		PCShow = pCShow;
	}

	public Map<String, Object> getCustomParams() {
		// An empty map, including one passed to setCustomParams(Map), is replaced by a new
		// HashMap. Entries added through the returned map stay on this object.
		if (WfUtils.isEmptyForMap(customParams)) {
			customParams = new HashMap<String, Object>();
		}
		return customParams;
	}

	public void setCustomParams(Map<String, Object> customParams) {
		this.customParams = customParams;
	}

	/**
	 * Unlike getCustomParams, this never creates the map, so a read has no side effect.
	 */
	public Object getCustomParam(String name) {
		// 如果有自定义参数则先从这里找值
		if (WfUtils.isEmptyForMap(customParams)) {
			// 没有自定义参数时不抛出异常，直接返回null
			return null;
		}
		return customParams.get(name);
	}

	public void setCustomParams(String name, Object value) {
		// Creates or replaces an empty map before storing, so the first entry never goes into a
		// caller's empty map.
		if (WfUtils.isEmptyForMap(customParams)) {
			customParams = new HashMap<String, Object>();
		}
		customParams.put(name, value);
	}

}
