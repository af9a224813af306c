/*
 * Request bean for a coordination request on one task, holding the task id, the coordinator user
 * ids, the message, a public flag and the task owner id. Apart from the primitive public flag,
 * every field is a nullable wrapper or list with a plain accessor, and nothing here checks values.
 */
package kd.bos.workflow.api.modle;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * 用户消息体对象(协办)
 *
 */
@KSObject
@ApiModel
public class TaskCoordinateRequestParams implements Serializable  {
	private static final long serialVersionUID = 7271804825189346958L;
	/**
	 * 任务id
	 */
	@ApiParam(value = "任务id", required = true)
	private Long taskId;
	/**
	 * 协办人id
	 */
	@ApiParam(value = "协办人id", required = true)
	private List<Long> userIds;

	/**
	 * 协办内容
	 */
	@ApiParam(value = "协办内容", required = true)
	private String coordinateMsg;

	/**
	 * 是否公开
	 */
	@ApiParam(value = "是否公开", required = false)
	private boolean isPublic;
	/**
	 * 任务拥有人ID
	 */
	@ApiParam(value = "任务拥有人", required = true)
	private Long ownerId;
	
	@KSMethod
	public Long getTaskId() {
		return taskId;
	}
	@KSMethod
	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}
	@KSMethod
	public List<Long> getUserIds() {
		return userIds;
	}
	@KSMethod
	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}
	@KSMethod
	public String getCoordinateMsg() {
		return coordinateMsg;
	}
	@KSMethod
	public void setCoordinateMsg(String coordinateMsg) {
		this.coordinateMsg = coordinateMsg;
	}
	/**
	 * The public flag is a primitive boolean, so it is false when never set, which fits its
	 * optional annotation.
	 */
	@KSMethod
	public boolean isPublic() {
		return isPublic;
	}
	@KSMethod
	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}
	/**
	 * Static accessor that exposes the serialization constant to scripts and reads no instance
	 * state.
	 */
	@KSMethod
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
	@KSMethod
	public Long getOwnerId() {
		return ownerId;
	}
	/**
	 * Stores the owner id as given, and null is accepted.
	 */
	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}
}
