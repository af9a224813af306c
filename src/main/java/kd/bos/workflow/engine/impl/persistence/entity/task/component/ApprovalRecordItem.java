/*
 * Holds one approval record entry as a mutable bean: the result, message and time of a decision,
 * the people tied to it in id, name and string forms, and the activity, node and process it
 * belongs to. It also carries display data such as attachments, links, formatting fields and
 * nested current items. Each setter stores its argument unchanged and each getter returns the
 * stored field; getGroupId is the one accessor that shares a field with another, reading the same
 * group value as getGroup. Nothing is validated or derived, so reference fields read null and
 * primitive booleans read false until a caller sets them. toString prints the fields in a fixed
 * order for logs.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.List;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.CustomizeLink;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.sdk.annotation.SdkPublic;

/**
 * 审批记录项
 */
@KSObject
@SdkPublic
public class ApprovalRecordItem  implements IApprovalRecordItem {
    
	/**
	 * Java serialization compares this value when reading; changing it makes data written with the
	 * old value fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -5219470063581241996L;
	//审批结果
    private String result;

    //审批人
    private String openId;
    
    //审批时间
    private String time;
    
    /**
     * Stored apart from openId, userId and userStr. No method copies one of these into another, so
     * a caller that fills one leaves the rest null.
     */
    private String assignee;
    
    private String avatar;
    
    //审批意见
    private String message;
    
    //审批类型
    private String decisionType;
    
    //审批人的userId
    private Long userId;
    
    //审批人的taskId
    private String taskId;
    
    //审批人决策类型
    private String groupDecisionType;
    
    //所属组
    private String group;
    //节点名称
    private String activityName;
    //节点id
    private String activityId;
    //审批状态
    private String state;
    //子流程名称
    private String subactivityname;
    //协调标记
    private boolean coordinate;
    //审批人字符串
    private String userStr;
    //代理人Id
    private Long ownerId;
    //代理人id字符串
    private String ownerIdStr;
    //代理人name
    private String ownerName;
    //审批处理状态
    private String handleState;
    //是否人工节点
    private boolean isArtificialNodeField;
    //附件
    private List<ApprovalAttachmentInfo> attachments;
    //当前处理人
    private String currentUserId;
    //当前处理记录项
    private List<IApprovalRecordItem> currentApprovalRecordItem;
    //节点类型
    private String nodeType;
    //加签信息
    private String addSignMsg;
    //是否为用户名自定义格式
    private boolean showUserNameFormat;
    /**
     * Primitive, so an item whose setter was never called reads false rather than null.
     */
    private boolean showTransferRecord;

    private String bizIdentifyKey;
    //用于格式化展示
    private Long formatTime;
    /**
     * String form kept beside the Long formatTime. The two are set separately and neither setter
     * updates the other, so they can disagree.
     */
    private String formatStrTime;
    
    /**
     * Held by reference: setLinks keeps the caller's list, so later changes to that list show
     * through getLinks and toString.
     */
    private List<CustomizeLink> links;
    
    /**
     * Stored apart from the coordinate flag; setting an opinion does not set coordinate to true.
     */
    private String coordInviteOpinion;
    //用于区分评论/点赞，若不为空则表示该审批记录为评论/点赞
    private String commentId;
    private String procInstId;
    
    /**
     * A primitive boolean here, while the group bean holds a field of the same name as a nullable
     * Boolean. An item left unset therefore reads false.
     */
    private boolean callActivity;
    
    //审批终端方式
    private String terminalWay;
    
    /**
     * Written through setType, which overrides the interface. Nothing here relates it to nodeType
     * or decisionType, which are stored separately.
     */
    private String type;

    private String note;
    
    
    /**
     * Accessed through getIsPublic and setIsPublic rather than an is-prefixed getter. toString
     * prints it under the key isPublic.
     */
    private boolean isPublic;
    
    private String participantSource;
    
    private String userNameFormat;
    
    private String entityNumber;
    private String businessKey;
    
    private String source;
    
    private String scene;
    
    /**
     * Primitive, so isDelegate returns false for an item whose setter was never called.
     */
    private boolean delegate;
    
    /**
     * processCode, processName, processVersion and procDefId are four independent strings. None is
     * derived from another, so a caller copying process data must set each one.
     */
    private String processCode;
    
    private String processName;
    
    private String processVersion;
    
    private String procDefId;
    
    private String endType;

    /**
     * Held by reference like the other lists: setTrusteeOpenIds does not copy, and a null argument
     * stays null.
     */
    private List<String> trusteeOpenIds;

    private String signature;

    public List<String> getTrusteeOpenIds() {
        return trusteeOpenIds;
    }

    public void setTrusteeOpenIds(List<String> trusteeOpenIds) {
        this.trusteeOpenIds = trusteeOpenIds;
    }

    public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public String getProcessVersion() {
		return processVersion;
	}

	public void setProcessVersion(String processVersion) {
		this.processVersion = processVersion;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getProcessCode() {
		return processCode;
	}

	public void setProcessCode(String processCode) {
		this.processCode = processCode;
	}

	public String getScene() {
		return scene;
	}

	public void setScene(String scene) {
		this.scene = scene;
	}

	@Override
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getUserNameFormat() {
		return userNameFormat;
	}

	public void setUserNameFormat(String userNameFormat) {
		this.userNameFormat = userNameFormat;
	}

	/**
	 * The flag and the userNameFormat string are independent. Setting a format does not turn the
	 * flag on, and the flag stays false until setShowUserNameFormat(true) is called.
	 */
	public boolean isShowUserNameFormat() {
		return showUserNameFormat;
	}

	public void setShowUserNameFormat(boolean showUserNameFormat) {
		this.showUserNameFormat = showUserNameFormat;
	}

	public boolean isShowTransferRecord() {
		return showTransferRecord;
	}
  
	@Override
	public void setShowTransferRecord(boolean showTransferRecord) {
		this.showTransferRecord = showTransferRecord;
	}

	public String getBizIdentifyKey() {
		return bizIdentifyKey;
	}

	@Override
	public void setBizIdentifyKey(String bizIdentifyKey) {
		this.bizIdentifyKey = bizIdentifyKey;
	}

	/**
	 * Kept apart from the Long ownerId. setOwnerId does not refresh this string, so a caller
	 * changing the owner must set both.
	 */
	public String getOwnerIdStr() {
		return ownerIdStr;
	}

	public void setOwnerIdStr(String ownerIdStr) {
		this.ownerIdStr = ownerIdStr;
	}

	/**
	 * Reads the field isArtificialNodeField. toString prints it under that field name, not as
	 * artificialNode.
	 */
	@KSMethod
    public boolean isArtificialNode() {
        return isArtificialNodeField;
    }
    
    @KSMethod
    public void setArtificialNode(boolean isArtificialNodeField) {
        this.isArtificialNodeField = isArtificialNodeField;
    }
    
    /**
     * state and handleState are separate strings; setState does not touch handleState, and
     * setHandleState does not touch state.
     */
    @KSMethod
    public String getHandleState() {
        return handleState;
    }
    
    @KSMethod
    public void setHandleState(String handleState) {
        this.handleState = handleState;
    }
    
    @Override
    @KSMethod
    public String getResult() {
        return result;
    }
    @Override
    @KSMethod
    public void setResult(String result) {
        this.result = result;
    }
    
    @KSMethod
    public String getOpenId() {
        return openId;
    }

    @Override
    @KSMethod
    public void setOpenId(String openId) {
        this.openId = openId;
    }
    
    @Override
    @KSMethod
    public String getTime() {
        return time;
    }
    
    /**
     * time is a free-form String. It is not parsed here, and neither formatTime nor formatStrTime
     * is derived from it.
     */
    @KSMethod
    public void setTime(String time) {
        this.time = time;
    }
    
    @Override
    @KSMethod
    public String getAssignee() {
        return assignee;
    }
    
    @Override
    @KSMethod
    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }
    
    @Override
    @KSMethod
    public String getAvatar() {
        return avatar;
    }

    @Override
    @KSMethod
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
    
    @Override
    @KSMethod
    public String getMessage() {
        return message;
    }

    @Override
    @KSMethod
    public void setMessage(String message) {
        this.message = message;
    }
    
    @Override
    @KSMethod
    public String getDecisionType() {
        return decisionType;
    }

    @KSMethod
    public void setDecisionType(String decisionType) {
        this.decisionType = decisionType;
    }
    
    @Override
    @KSMethod
    public Long getUserId() {
        return userId;
    }

    /**
     * Accepts null, since userId is a Long. getUserId then returns null, and unboxing that to long
     * at a caller throws NullPointerException.
     */
    @KSMethod
    public void setUserId(Long userId) {
        this.userId = userId;
    }
   
    @KSMethod
    public String getGroupDecisionType() {
        return groupDecisionType;
    }

    @KSMethod
    public void setGroupDecisionType(String groupDecisionType) {
        this.groupDecisionType = groupDecisionType;
    }

    @KSMethod
    public String getGroup() {
        return group;
    }
    
    /**
     * Returns the same group field as getGroup; there is no separate id field. For example,
     * setGroup("g1") makes both getGroup() and getGroupId() return "g1".
     */
    @Override
    @KSMethod
    public String getGroupId() {
        return group;
    }

    /**
     * 标识任务是来源那个组中，可以用于前端显示组名
     * @param group
     */
    @KSMethod
    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    @KSMethod
    public String getActivityName() {
        return activityName;
    }

    @Override
    @KSMethod
    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    @Override
    @KSMethod
    public String getActivityId() {
        return activityId;
    }
    
    @KSMethod
    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }
    
    @KSMethod
    public List<CustomizeLink> getLinks() {
        return links;
    }

    @Override
    @KSMethod
    public void setLinks(List<CustomizeLink> links) {
        this.links = links;
    }
    
    @KSMethod
    public String getState() {
        return state;
    }

    @Override
    @KSMethod
    public void setState(String state) {
        this.state = state;
    }
    
    @Override
    @KSMethod
    public String getSubactivityname() {
        return subactivityname;
    }
    
    @KSMethod
    public void setSubactivityname(String subactivityname) {
        this.subactivityname = subactivityname;
    }
    
    @Override
    @KSMethod
    public String getTaskId() {
        // taskId is kept as a String, unlike the Long userId and ownerId.
        return taskId;
    }

    @KSMethod
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
    
    @KSMethod
    public boolean isCoordinate() {
        return coordinate;
    }

    /**
     * Writes the primitive coordinate field that isCoordinate reads. The parameter name
     * isCoordinate names only the argument, not a second field.
     */
    @Override
    @KSMethod
    public void setCoordinate(boolean isCoordinate) {
        this.coordinate = isCoordinate;
    }
    
    @Override
    @KSMethod
    public String getUserStr() {
        return userStr;
    }
    
    @Override
    @KSMethod
    public void setUserStr(String userStr) {
        this.userStr = userStr;
    }
    
    @Override
    @KSMethod
    public Long getOwnerId() {
        return ownerId;
    }
    
    @KSMethod
    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }
    
    @KSMethod
    public String getOwnerName() {
        return ownerName;
    }

    @Override
    @KSMethod
    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }
    
    @KSMethod
    public List<ApprovalAttachmentInfo> getAttachments() {
        return attachments;
    }

    /**
     * Keeps the caller's list reference, so toString shows whatever that list holds at the time
     * toString runs, not at the time it was set.
     */
    @Override
    @KSMethod
    public void setAttachments(List<ApprovalAttachmentInfo> attachments) {
        this.attachments = attachments;
    }
    
    @KSMethod
    public String getCurrentUserId() {
        return currentUserId;
    }

    @KSMethod
    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
    }
    
    /**
     * Elements are items of the same interface, so records can nest, and toString prints each one
     * through its own toString. This item must therefore not appear in its own list, directly or
     * further down, or printing recurses without end.
     */
    @KSMethod
    public List<IApprovalRecordItem> getCurrentApprovalRecordItem() {
        return currentApprovalRecordItem;
    }

    /**
     * Stores the list reference as given. Null is accepted, and toString then prints
     * currentApprovalRecordItem=null.
     */
    @KSMethod
    public void setCurrentApprovalRecordItem(List<IApprovalRecordItem> curItems) {
        this.currentApprovalRecordItem = curItems;
    }
    
    @KSMethod
    public String getNodeType() {
        return nodeType;
    }

    @KSMethod
    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }
    
    /**
     * Unlike formatStrTime, this pair carries no KSMethod annotation. The Long may be null, which
     * toString prints as null.
     */
    public Long getFormatTime() {
        return formatTime;
    }
    
    public void setFormatTime(Long formatTime) {
        this.formatTime = formatTime;
    }
    
    @KSMethod
    public void setAddSignMsg(String addSignMsg) {
		this.addSignMsg = addSignMsg;
	}

	@KSMethod
	public String getAddSignMsg() {
		return addSignMsg;
	}

	@KSMethod
    public String getFormatStrTime() {
        return formatStrTime;
    }

    @KSMethod
    public void setFormatStrTime(String formatStrTime) {
        this.formatStrTime = formatStrTime;
    }
    
    public String getProcInstId() {
        return procInstId;
    }

    public void setProcInstId(String procInstId) {
        this.procInstId = procInstId;
    }
    
    public boolean isCallActivity() {
        return callActivity;
    }

    public void setCallActivity(boolean callActivity) {
        this.callActivity = callActivity;
    }
    
    public String getCoordInviteOpinion() {
        return coordInviteOpinion;
    }

    public void setCoordInviteOpinion(String coordInviteOpinion) {
        this.coordInviteOpinion = coordInviteOpinion;
    }
    
    @Override
    @KSMethod
    public String getCommentId() {
        return commentId;
    }

    @Override
    @KSMethod
    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    @KSMethod
    public String getTerminalWay() {
        return terminalWay;
    }

    @KSMethod
    public void setTerminalWay(String terminalWay) {
        this.terminalWay = terminalWay;
    }

	@KSMethod
	public String getType() {
		return type;
	}
	@Override
	@KSMethod
	public void setType(String type) {
		this.type = type;
	}

    @KSMethod
	public String getNote() {
		return this.note;
	}

    @KSMethod
	public void setNote(String note) {
		this.note = note;
	}
    @KSMethod
	public boolean getIsPublic() {
		return isPublic;
	}

    @KSMethod
	public void setIsPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

    @KSMethod
	public String getParticipantSource() {
		return participantSource;
	}

    @KSMethod
	public void setParticipantSource(String participantSource) {
		this.participantSource = participantSource;
	}

	/**
	 * entityNumber and businessKey are stored separately from bizIdentifyKey; each setter writes
	 * only its own field.
	 */
	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}
	
	public String getEntityNumber() {
		return entityNumber;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}
	public String getBusinessKey() {
		return businessKey;
	}
	@Override
	public boolean isDelegate() {
		return delegate;
	}
	public void setDelegate(boolean isDelegate) {
		this.delegate = isDelegate;
	}

	@KSMethod
	public String getEndType() {
		return endType;
	}

	/**
	 * 结束原因
	 * @param endType
	 */
	@KSMethod
	public void setEndType(String endType) {
		this.endType = endType;
	}

    /**
     * Returns the stored string as set. Nothing here checks its form or ties it to openId or
     * userId.
     */
    @Override
    public String getSignature() {
        return this.signature;
    }

    @Override
    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Builds a bracketed list of fields in a fixed order: null references print as null,
     * primitives as true or false, and lists through their own toString. For example, an item with
     * only result set to "agree" starts "ApprovalRecordItem [result=agree, openId=null,
     * time=null". A new field appears here only if a matching pair of append calls is added.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ApprovalRecordItem [result=");
        builder.append(result);
        builder.append(", openId=");
        builder.append(openId);
        builder.append(", time=");
        builder.append(time);
        builder.append(", assignee=");
        builder.append(assignee);
        builder.append(", avatar=");
        builder.append(avatar);
        builder.append(", message=");
        builder.append(message);
        builder.append(", decisionType=");
        builder.append(decisionType);
        builder.append(", userId=");
        builder.append(userId);
        builder.append(", taskId=");
        builder.append(taskId);
        builder.append(", groupDecisionType=");
        builder.append(groupDecisionType);
        builder.append(", group=");
        builder.append(group);
        builder.append(", activityName=");
        builder.append(activityName);
        builder.append(", activityId=");
        builder.append(activityId);
        builder.append(", state=");
        builder.append(state);
        builder.append(", subactivityname=");
        builder.append(subactivityname);
        builder.append(", coordinate=");
        builder.append(coordinate);
        builder.append(", userStr=");
        builder.append(userStr);
        builder.append(", ownerId=");
        builder.append(ownerId);
        builder.append(", ownerIdStr=");
        builder.append(ownerIdStr);
        builder.append(", ownerName=");
        builder.append(ownerName);
        builder.append(", handleState=");
        builder.append(handleState);
        builder.append(", isArtificialNodeField=");
        builder.append(isArtificialNodeField);
        builder.append(", attachments=");
        builder.append(attachments);
        builder.append(", currentUserId=");
        builder.append(currentUserId);
        builder.append(", bizIdentifyKey=");
        builder.append(bizIdentifyKey);
        builder.append(", showTransferRecord=");
        builder.append(showTransferRecord);
        builder.append(", nodeType=");
        builder.append(nodeType);
        builder.append(", currentApprovalRecordItem=");
        builder.append(currentApprovalRecordItem);
        builder.append(", formatTime=");
        builder.append(formatTime);
        builder.append(", formatStrTime=");
        builder.append(formatStrTime);
        builder.append(", addSignMsg=");
        builder.append(addSignMsg);
        builder.append(", links=");
        builder.append(links);
        builder.append(", showUserNameFormat=");
        builder.append(showUserNameFormat);
        builder.append(", coordInviteOpinion=");
        builder.append(coordInviteOpinion);
        builder.append(", commentId=");
        builder.append(commentId);
        builder.append(", procInstId=");
        builder.append(procInstId);
        builder.append(", callActivity=");
        builder.append(callActivity);
        builder.append(", terminalWay=");
        builder.append(terminalWay);
        builder.append(", type=");
        builder.append(type);
        builder.append(", note=");
        builder.append(note);
        builder.append(", isPublic=");
        builder.append(isPublic);
        builder.append(", participantSource=");
        builder.append(participantSource);
        builder.append(", userNameFormat=");
        builder.append(userNameFormat);
        builder.append(", entityNumber=");
        builder.append(entityNumber);
        builder.append(", businessKey=");
        builder.append(businessKey);
        builder.append(", source=");
        builder.append(source);
        builder.append(", scene=");
        builder.append(scene);
        builder.append(", delegate=");
        builder.append(delegate);
        builder.append(", processCode=");
        builder.append(processCode);
        builder.append(", processName=");
        builder.append(processName);
        builder.append(", processVersion=");
        builder.append(processVersion);
        builder.append(", procDefId=");
        builder.append(procDefId);
        builder.append(", endType=");
        builder.append(endType);
        builder.append(", signature=");
        builder.append(signature);
        builder.append("]");
        return builder.toString();
    }
}
