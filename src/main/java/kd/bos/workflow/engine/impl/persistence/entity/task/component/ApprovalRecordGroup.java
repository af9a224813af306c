/*
 * Holds one group of approval records as a mutable bean: a list of child items plus group-level
 * strings and flags such as the decision type, through rule, activity name, group type, add-sign
 * message and call-activity marker. Every setter stores its argument unchanged and every getter
 * returns the stored field. Nothing is validated or derived, so each field reads null until a
 * caller sets it. toString lists all ten instance fields for logs.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.List;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.sdk.annotation.SdkPublic;

@KSObject
@SdkPublic
public class ApprovalRecordGroup implements IApprovalRecordGroup{
	/**
	 * Java serialization compares this value when reading; changing it makes data written with the
	 * old value fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 3053806033014436177L;
	private String group;
	private String groupDecisionType;
	private String throughRule;
	private String activityName;
	/**
	 * Held by reference: setChildren keeps the caller's list, so adding to that list later changes
	 * what getChildren returns and what toString prints.
	 */
	private List<IApprovalRecordItem> children;
	
	private String groupType;
	/**
	 * These flags are nullable Boolean wrappers, so an unset flag reads null, not false. Unboxing
	 * such a getter result to boolean at a caller throws NullPointerException.
	 */
	private Boolean showCoordnate;
	private String addSignMsg;
	private Boolean showAutoCoordinate;
	private Boolean callActivity;
	
	@KSMethod
    public String getGroupType() {
        return groupType;
    }
    
	@KSMethod
    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

	@Override
	@KSMethod
    public String getGroup() {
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

	@KSMethod
	public String getGroupDecisionType() {
		return groupDecisionType;
	}

	@KSMethod
	public void setGroupDecisionType(String groupDecisionType) {
		this.groupDecisionType = groupDecisionType;
	}

	
	@Override
	@KSMethod
	public List<IApprovalRecordItem> getChildren() {
		return children;
	}

	@Override
	@KSMethod
	public void setChildren(List<IApprovalRecordItem> children) {
		this.children = children;
	}
	@KSMethod
    public String getThroughRule() {
        return throughRule;
    }

	@KSMethod
    public void setThroughRule(String throughRule) {
        this.throughRule = throughRule;
    }
	@KSMethod
    public String getActivityName() {
        return activityName;
    }
    @KSMethod
    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }
    @KSMethod
    public Boolean getShowCoordnate() {
        return showCoordnate;
    }
    @KSMethod
    public void setShowCoordnate(Boolean showCoordnate) {
        this.showCoordnate = showCoordnate;
    }
    @KSMethod
    public String getAddSignMsg() {
        return addSignMsg;
    }
    @KSMethod
    public void setAddSignMsg(String addSignMsg) {
        this.addSignMsg = addSignMsg;
    }
    @KSMethod
    public Boolean getShowAutoCoordinate() {
        return showAutoCoordinate;
    }
    @KSMethod
    public void setShowAutoCoordinate(Boolean showAutoCoordinate) {
        this.showAutoCoordinate = showAutoCoordinate;
    }
    @KSMethod
	public Boolean getCallActivity() {
		return callActivity;
	}

	@KSMethod
	public void setCallActivity(Boolean callActivity) {
		this.callActivity = callActivity;
	}

	/**
	 * Prints the fields in a fixed order, with null as null. The children list prints through each
	 * item's own toString, so a group with two items shows both full item strings inside
	 * children=[...].
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ApprovalRecordGroup [group=");
		builder.append(group);
		builder.append(", groupDecisionType=");
		builder.append(groupDecisionType);
		builder.append(", throughRule=");
		builder.append(throughRule);
		builder.append(", activityName=");
		builder.append(activityName);
		builder.append(", children=");
		builder.append(children);
		builder.append(", groupType=");
		builder.append(groupType);
		builder.append(", showCoordnate=");
		builder.append(showCoordnate);
		builder.append(", addSignMsg=");
		builder.append(addSignMsg);
		builder.append(", showAutoCoordinate=");
		builder.append(showAutoCoordinate);
		builder.append(", callActivity=");
		builder.append(callActivity);
		builder.append("]");
		return builder.toString();
	}
  
}
