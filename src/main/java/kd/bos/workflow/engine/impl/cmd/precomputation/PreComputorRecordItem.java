package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.dynprocess.freeflow.WFExtendAttributeGroup;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * One node of a precomputed flow path; see {@link IPreComputorRecordItem}.
 */
public class PreComputorRecordItem implements IPreComputorRecordItem {

	private static final long serialVersionUID = 1L;

	private Boolean isNormal;
	private String nodeId;
	private ILocaleString nodeName;
	private List<Long> assignee = new ArrayList<>();
	private ILocaleString assigneeName;
	private String nodeType;
	private String status;
	private String auditNumber;
	private String bizIdentifyKey;
	private List<String> nextNodeId = new ArrayList<>();
	private String errType;
	private ILocaleString errMsg;
	private String exceptionMsg;
	private Integer level;
	private Map<String, WFExtendAttributeGroup> extAttrGroup;

	@Override
	public Boolean getIsNormal() {
		return isNormal;
	}

	@Override
	public void setIsNormal(Boolean isNormal) {
		this.isNormal = isNormal;
	}

	@Override
	public String getNodeId() {
		return nodeId;
	}

	@Override
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	@Override
	public ILocaleString getNodeName() {
		return nodeName;
	}

	@Override
	public void setNodeName(ILocaleString nodeName) {
		this.nodeName = nodeName;
	}

	@Override
	public List<Long> getAssignee() {
		return assignee;
	}

	@Override
	public void setAssignee(List<Long> assignee) {
		this.assignee = assignee;
	}

	@Override
	public ILocaleString getAssigneeName() {
		return assigneeName;
	}

	@Override
	public void setAssigneeName(ILocaleString assigneeName) {
		this.assigneeName = assigneeName;
	}

	@Override
	public String getNodeType() {
		return nodeType;
	}

	@Override
	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String getAuditNumber() {
		return auditNumber;
	}

	@Override
	public void setAuditNumber(String auditNumber) {
		this.auditNumber = auditNumber;
	}

	@Override
	public String getBizIdentifyKey() {
		return bizIdentifyKey;
	}

	@Override
	public void setBizIdentifyKey(String bizIdentifyKey) {
		this.bizIdentifyKey = bizIdentifyKey;
	}

	@Override
	public List<String> getNextNodeId() {
		return nextNodeId;
	}

	@Override
	public void setNextNodeId(List<String> nextNodeId) {
		this.nextNodeId = nextNodeId;
	}

	@Override
	public String getErrType() {
		return errType;
	}

	@Override
	public void setErrType(String errType) {
		this.errType = errType;
	}

	@Override
	public ILocaleString getErrMsg() {
		return errMsg;
	}

	@Override
	public void setErrMsg(ILocaleString errMsg) {
		this.errMsg = errMsg;
	}

	@Override
	public String getExceptionMsg() {
		return exceptionMsg;
	}

	@Override
	public void setExceptionMsg(String exceptionMsg) {
		this.exceptionMsg = exceptionMsg;
	}

	@Override
	public Integer getLevel() {
		return level;
	}

	@Override
	public void setLevel(Integer level) {
		this.level = level;
	}

	@Override
	public Map<String, WFExtendAttributeGroup> getExtAttrGroup() {
		return extAttrGroup;
	}

	@Override
	public void setExtAttrGroup(Map<String, WFExtendAttributeGroup> extAttrGroup) {
		this.extAttrGroup = extAttrGroup;
	}

	@Override
	public String toString() {
		return "PreComputorRecordItem [isNormal=" + isNormal + ", nodeId=" + nodeId + ", nodeType=" + nodeType + ", assignee=" + assignee
				+ ", status=" + status + ", auditNumber=" + auditNumber + ", nextNodeId=" + nextNodeId + ", errType=" + errType
				+ ", exceptionMsg=" + exceptionMsg + "]";
	}
}
