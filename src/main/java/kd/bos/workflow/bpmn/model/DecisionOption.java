/*
 * Models one decision choice in an approval: its number, name, audit type, decision scene, whether
 * it is the default, and the nodes offered for rejection. clone rebuilds the reject options as
 * fresh SelectNodesModel objects. Three predicates classify decisionScene against the scene
 * constants declared here. Each predicate tests for null first, so an option without a scene
 * answers false to all three.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * 决议选项模型类
 * 
 */
@SdkPublic
public class DecisionOption extends BaseElement {
	
	/**
	 * Audit type constants; none of the scene predicates below compare against them.
	 */
	public static final String AUDIT_TYPE_APPROVE = "approve"; // 审批通过
	public static final String AUDIT_TYPE_REJECT = "reject"; // 审批驳回
	public static final String AUDIT_TYPE_TERMINATE = "terminate"; // 审批终止
	public static final String AUDIT_TYPE_FORCEREJECT = "forceReject"; // 强制驳回
	
	/**
	 * Scene constants; the predicates below compare decisionScene against four of these six, using
	 * exact, case-sensitive equals.
	 */
	public static final String REJECT_TO_PRE_AUDIT_NODE = "rejectToPreAuditNode"; // 驳回上一审批节点
	public static final String REJECT_TO_EDIT_NODE = "rejectToEditNode"; // 驳回申请节点
	public static final String REJECT_TO_ALL_AUDIT_NODE = "rejectToAllAuditNode"; // 驳回所有审核节点
	public static final String REJECT_TO_PARENTPROC_EDIT_NODE = "rejectToParentProcEditNode"; // 驳回到父流程申请节点
	public static final String REJECT_TO_PARENTPROC_PRE_NODE = "rejectToParentProcPreNode"; // 驳回到父流程审批节点
	public static final String TERMINATE_MAINPROCESS = "terminateMainProcess"; // 终止主流程
	
	protected String name;
	
	protected String decisionScene; // 决议场景
	
	protected boolean defaultDecision; // 默认决议标志位
	
	protected String auditType; // 审批类型
	
	/**
	 * Starts as an empty list; setRejectOptions may replace it with null, which clone tolerates.
	 */
	protected List<SelectNodesModel> rejectOptions = new ArrayList<SelectNodesModel>(); // 驳回选项
	
	/**
	 * Each reject option is rebuilt by hand rather than cloned, so the copy carries only the
	 * itemId, name and documentation of each SelectNodesModel. The copy always receives a non-null
	 * list, which is empty when the source list is null or empty.
	 */
	public DecisionOption clone() {
		DecisionOption clone = new DecisionOption();
		clone.setNumber(getNumber());
		clone.setName(getName());
		clone.setDefaultDecision(isDefaultDecision());
		clone.setAuditType(getAuditType());
		clone.setDecisionScene(getDecisionScene());
		List<SelectNodesModel> rejectOptions = new ArrayList<SelectNodesModel>();
		if (getRejectOptions() != null && !getRejectOptions().isEmpty()) {
			for (SelectNodesModel rejectOption : getRejectOptions()) {
				SelectNodesModel option = new SelectNodesModel();
				option.setItemId(rejectOption.getItemId());
				option.setName(rejectOption.getName());
				option.setDocumentation(rejectOption.getDocumentation());
				rejectOptions.add(option);
			}
		}
		clone.setRejectOptions(rejectOptions);
		return clone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDefaultDecision() {
		return defaultDecision;
	}

	public void setDefaultDecision(boolean defaultDecision) {
		this.defaultDecision = defaultDecision;
	}

	public String getAuditType() {
		return auditType;
	}

	public void setAuditType(String auditType) {
		this.auditType = auditType;
	}

	public List<SelectNodesModel> getRejectOptions() {
		return rejectOptions;
	}

	public void setRejectOptions(List<SelectNodesModel> rejectOptions) {
		this.rejectOptions = rejectOptions;
	}

	public String getDecisionScene() {
		return decisionScene;
	}

	public void setDecisionScene(String decisionScene) {
		this.decisionScene = decisionScene;
	}

	/**
	 * 是不是驳回上一节点场景
	 */
	public boolean isRejectPreNodeScene() {
		return decisionScene != null && decisionScene.equals(REJECT_TO_PRE_AUDIT_NODE);
	}

	/**
	 * 是不是跨进程驳回场景
	 */
	public boolean isRejectToParentProcessScene() {
		// Matches either cross-process reject scene. For example, "rejectToParentProcPreNode"
		// gives true here, while isRejectPreNodeScene gives false for it because that predicate
		// matches only "rejectToPreAuditNode".
		return decisionScene != null && (decisionScene.equals(REJECT_TO_PARENTPROC_EDIT_NODE)|| decisionScene.equals(REJECT_TO_PARENTPROC_PRE_NODE));
	}
	
	/**
	 * 是不是跨进程终止场景
	 */
	public boolean isTerminateMainProcessScene() {
		return decisionScene != null && decisionScene.equals(TERMINATE_MAINPROCESS);
	}
	
}
