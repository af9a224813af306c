/*
 * A plain holder for chat data: scene, bill id, feature code, the current handler's openId,
 * related people's openIds, an identity key, the group chat id, creation time and a run record. It
 * has only getters and setters, validates nothing, and any field may be null. The fields are
 * protected, so subclasses can read them directly.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

/**
 * 云之家聊天实体
 *
 */
public class YzjChatEntityImpl {
	// 聊天场景
	protected String scene;
	// 单据标识
	protected String billId;
	// 功能码
	protected String featureCode;
	// 当前处理人的openId
	protected String currenterOpenId;
	// 当前数据相关人的openId
	protected String openIds;
	// 标识Key
	protected String identityKey;
	// 创建群聊后的群聊Id
	protected String groupId;
	// 创建时间
	protected Date createtime;
	// 运行记录
	protected String record;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getFeatureCode() {
		return featureCode;
	}

	public void setFeatureCode(String featureCode) {
		this.featureCode = featureCode;
	}

	public String getScene() {
		return scene;
	}

	public void setScene(String scene) {
		this.scene = scene;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public String getIdentityKey() {
		return identityKey;
	}

	public void setIdentityKey(String identityKey) {
		this.identityKey = identityKey;
	}

	/**
	 * All related openIds sit in one String; splitting or joining them is left to callers.
	 */
	public String getOpenIds() {
		return openIds;
	}

	public void setOpenIds(String openIds) {
		this.openIds = openIds;
	}

	public String getRecord() {
		return record;
	}

	public void setRecord(String record) {
		this.record = record;
	}

	public String getCurrenterOpenId() {
		return currenterOpenId;
	}

	public void setCurrenterOpenId(String currenterOpenId) {
		this.currenterOpenId = currenterOpenId;
	}

}
