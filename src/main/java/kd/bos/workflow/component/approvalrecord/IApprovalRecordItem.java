package kd.bos.workflow.component.approvalrecord;

import java.io.Serializable;
import java.util.List;

/**
 * One approval record as the approval record component shows it.
 */
public interface IApprovalRecordItem extends Serializable {

	String getSource();

	String getTaskId();

	String getUserStr();

	void setUserStr(String userStr);

	String getGroupId();

	void setCoordinate(boolean isCoordinate);

	void setShowTransferRecord(boolean showTransferRecord);

	String getResult();

	void setResult(String result);

	void setOpenId(String openId);

	String getTime();

	String getAssignee();

	void setAssignee(String assignee);

	String getAvatar();

	void setAvatar(String avatar);

	String getMessage();

	void setMessage(String message);

	/**
	 * Items are Serializable, so ApprovalAttachmentInfo and CustomizeLink, which they hold, must
	 * stay Serializable as well.
	 */
	void setAttachments(List<ApprovalAttachmentInfo> attachments);

	String getDecisionType();

	/**
	 * Boxed, so compare ids with equals, not ==. Java caches only small Long values, so == can
	 * fail on equal ids.
	 */
	Long getUserId();

	String getActivityName();

	void setActivityName(String activityName);

	String getActivityId();

	void setLinks(List<CustomizeLink> links);

	void setState(String state);

	String getSubactivityname();

	void setType(String type);

	String getCommentId();

	void setCommentId(String commentId);

	boolean isDelegate();

	String getSignature();

	void setSignature(String signature);

	/** Records without an owner (the one the task was delegated from) answer null. */
	default Long getOwnerId() {
		return null;
	}

	/** Records that show no owner ignore it. */
	default void setOwnerName(String ownerName) {
	}

	/** Records that carry no business identity ignore it. */
	default void setBizIdentifyKey(String bizIdentifyKey) {
	}
}
