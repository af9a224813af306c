/*
 * Carries the parameters of an add-sign request as a serializable bean: an explanation map, the
 * add-sign type, whether another add-sign is allowed, the handling type, the yzjType review mode,
 * the target user ids, node names and the task handler id. Every field is a nullable wrapper or
 * collection with a plain getter and setter, and every accessor is marked for script access.
 * Nothing here validates values, and the API annotations mark six fields as required.
 */
package kd.bos.workflow.api.engine;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * 加签信息
 *
 */
@KSObject
@ApiModel
public class AddsignInfoForApi implements Serializable{

	private static final long serialVersionUID = 812087755622049197L;
	/**
	 * 加签说明
	 */
	@ApiParam(value="加签说明", required = true)
	private Map<String, String> addSingMsg;
	/**
	 * 加签方式（addsignbefore表示前加签，addsignafter表示后加签）
	 */
	@ApiParam(value="加签方式(addsignbefore表示前加签，addsignafter表示后加签)", required = true)
	private String addSignType;

	/**
	 * 允许再加签
	 */
	@ApiParam(value="允许再加签", required = true)
	private Boolean allowAddSign;
	/**
	 * 加签处理方式
	 */
	@ApiParam(value="加签处理方式", required = true)
	private String addSignDealType;
	/**
	 * 会审模式
	 */
	@ApiParam(value="会审模式", required = true)
	private String yzjType;
	/**
	 * 加签人
	 */
	@ApiParam(value="加签人", required = true)
	private List<Long> userIds;

	/**
	 * Optional, since the annotation sets no required flag; each entry is a LocaleString, so a
	 * node name can hold text for several languages.
	 */
	@ApiParam("节点名称")
	private List<LocaleString> nodeNames;

	/**
	 * Also optional; as a Long it stays null when the caller omits it instead of defaulting to
	 * zero.
	 */
	@ApiParam("任务处理人id")
	private Long ownerId;
	
	/**
	 * Getters return the stored map or list itself and setters store the argument without copying,
	 * so later changes to a shared collection are visible through this object.
	 */
	@KSMethod
	public Map<String, String> getAddSingMsg() {
		return addSingMsg;
	}
	@KSMethod
	public void setAddSingMsg(Map<String, String> addSingMsg) {
		this.addSingMsg = addSingMsg;
	}
	@KSMethod
	public String getAddSignType() {
		return addSignType;
	}
	@KSMethod
	public void setAddSignType(String addSignType) {
		this.addSignType = addSignType;
	}
	@KSMethod
	public Boolean getAllowAddSign() {
		return allowAddSign;
	}
	@KSMethod
	public void setAllowAddSign(Boolean allowAddSign) {
		this.allowAddSign = allowAddSign;
	}
	@KSMethod
	public String getAddSignDealType() {
		return addSignDealType;
	}
	@KSMethod
	public void setAddSignDealType(String addSignDealType) {
		this.addSignDealType = addSignDealType;
	}
	@KSMethod
	public String getYzjType() {
		return yzjType;
	}
	@KSMethod
	public void setYzjType(String yzjType) {
		this.yzjType = yzjType;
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
	public List<LocaleString> getNodeNames() {
		return nodeNames;
	}

	@KSMethod
	public void setNodeNames(List<LocaleString> nodeNames) {
		this.nodeNames = nodeNames;
	}

	@KSMethod
	public Long getOwnerId() {
		return ownerId;
	}

	@KSMethod
	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}
}
