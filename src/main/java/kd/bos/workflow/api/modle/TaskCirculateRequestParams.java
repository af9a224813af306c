/*
 * Request bean for circulating a set of tasks to a set of users, holding the task ids, the
 * recipient ids, the sender id and the message, each with a plain script-visible getter and
 * setter.
 */
package kd.bos.workflow.api.modle;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * 将任务集合传阅给传阅人集合的数据请求实体类
 *
 */
@KSObject
@ApiModel
public class TaskCirculateRequestParams implements Serializable {
	private static final long serialVersionUID = 8653513829307766416L;
	/**
	 * 任务id集合
	 */
	@ApiParam(value = "任务id集合", required = true)
	private List<Long> taskIds;
	
	/**
	 * 传阅人集合
	 */
	@ApiParam(value = "传阅人集合", required = true)
	private List<Long> circulationUserIds;
	
	/**
	 * 发送者id
	 */
	@ApiParam(value = "发送者id", required = true)
	private Long senderUserId;
	
	/**
	 * 传阅消息
	 */
	@ApiParam(value = "传阅消息", required = true)
	private String circulationMsg;

	/**
	 * Lists are returned and stored by reference with no copy or null check, so an unset field
	 * reads as null rather than as an empty list.
	 */
	@KSMethod
	public List<Long> getTaskIds() {
		return taskIds;
	}
	@KSMethod
	public void setTaskIds(List<Long> taskIds) {
		this.taskIds = taskIds;
	}
	@KSMethod
	public List<Long> getCirculationUserIds() {
		return circulationUserIds;
	}
	@KSMethod
	public void setCirculationUserIds(List<Long> circulationUserIds) {
		this.circulationUserIds = circulationUserIds;
	}
	@KSMethod
	public Long getSenderUserId() {
		// Long wrapper, so a missing sender reads as null, and unboxing it to a primitive long
		// would throw.
		return senderUserId;
	}
	@KSMethod
	public void setSenderUserId(Long senderUserId) {
		this.senderUserId = senderUserId;
	}
	@KSMethod
	public String getCirculationMsg() {
		return circulationMsg;
	}
	@KSMethod
	public void setCirculationMsg(String circulationMsg) {
		// The message is stored as given; the annotation marks it required, but this bean does not
		// enforce that.
		this.circulationMsg = circulationMsg;
	}
}
