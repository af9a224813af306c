package kd.bos.workflow.engine.precomputor;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.dynprocess.freeflow.WFExtendAttributeGroup;

/**
 * One node of a precomputed flow path: whether it is reached normally, who handles it, how
 * (by hand, automatically, skipped) and which nodes follow; or, for an abnormal node, the error.
 */
public interface IPreComputorRecordItem extends Serializable {

	Boolean getIsNormal();

	void setIsNormal(Boolean isNormal);

	String getNodeId();

	void setNodeId(String nodeId);

	ILocaleString getNodeName();

	void setNodeName(ILocaleString nodeName);

	List<Long> getAssignee();

	void setAssignee(List<Long> assignee);

	ILocaleString getAssigneeName();

	void setAssigneeName(ILocaleString assigneeName);

	String getNodeType();

	void setNodeType(String nodeType);

	String getStatus();

	void setStatus(String status);

	String getAuditNumber();

	void setAuditNumber(String auditNumber);

	String getBizIdentifyKey();

	void setBizIdentifyKey(String bizIdentifyKey);

	List<String> getNextNodeId();

	void setNextNodeId(List<String> nextNodeId);

	String getErrType();

	void setErrType(String errType);

	ILocaleString getErrMsg();

	void setErrMsg(ILocaleString errMsg);

	String getExceptionMsg();

	void setExceptionMsg(String exceptionMsg);

	Integer getLevel();

	void setLevel(Integer level);

	Map<String, WFExtendAttributeGroup> getExtAttrGroup();

	void setExtAttrGroup(Map<String, WFExtendAttributeGroup> extAttrGroup);
}
