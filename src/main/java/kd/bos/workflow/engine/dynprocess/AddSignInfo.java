/*
 * Serializable holder for an add-sign request, with plain getters and setters over its fields.
 * There is no validation or defaulting, except that extProps starts as an empty HashMap so callers
 * can put entries without a null check. toString reports only part of the state.
 */
package kd.bos.workflow.engine.dynprocess;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.dynprocess.freeflow.WFCallActivity;

/**
 * What an add-sign (before, after, by an administrator) asks for: the kind, how the added handlers
 * deal with the task, the users or the sub-process node to add, the note, and whether the added
 * handlers may add signs again.
 */
public class AddSignInfo implements Serializable {

	/**
	 * The object serializes only if wfFlowNode and every value put in extProps are serializable as
	 * well.
	 */
	private static final long serialVersionUID = 1L;

	private String addSignType;
	private String addSignDealType;
	private String addSignMod;
	/**
	 * Stored as given, not copied, so later changes to the caller's list show through here.
	 */
	private List<Long> userIds;
	private Map<String, String> addSingMsg;
	/**
	 * Boxed, so null means not given, which is distinct from false.
	 */
	private Boolean allowAddSign;
	private String yzjType;
	private List<LocaleString> nodeNames;
	private Long ownerId;
	/**
	 * Holds the node object itself rather than an id, so it travels with this object when it is
	 * serialized.
	 */
	private WFCallActivity wfFlowNode;
	/**
	 * Created eagerly so that getExtProps returns a usable map until setExtProps replaces it.
	 */
	private Map<String, Object> extProps = new HashMap<>();

	public String getAddSignType() {
		return addSignType;
	}

	public void setAddSignType(String addSignType) {
		this.addSignType = addSignType;
	}

	public String getAddSignDealType() {
		return addSignDealType;
	}

	public void setAddSignDealType(String addSignDealType) {
		this.addSignDealType = addSignDealType;
	}

	public String getAddSignMod() {
		return addSignMod;
	}

	public void setAddSignMod(String addSignMod) {
		this.addSignMod = addSignMod;
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}

	public Map<String, String> getAddSingMsg() {
		return addSingMsg;
	}

	public void setAddSingMsg(Map<String, String> addSingMsg) {
		this.addSingMsg = addSingMsg;
	}

	public Boolean getAllowAddSign() {
		return allowAddSign;
	}

	public void setAllowAddSign(Boolean allowAddSign) {
		this.allowAddSign = allowAddSign;
	}

	public String getYzjType() {
		return yzjType;
	}

	public void setYzjType(String yzjType) {
		this.yzjType = yzjType;
	}

	public List<LocaleString> getNodeNames() {
		return nodeNames;
	}

	public void setNodeNames(List<LocaleString> nodeNames) {
		this.nodeNames = nodeNames;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public WFCallActivity getWfFlowNode() {
		return wfFlowNode;
	}

	public void setWfFlowNode(WFCallActivity wfFlowNode) {
		this.wfFlowNode = wfFlowNode;
	}

	public Map<String, Object> getExtProps() {
		return extProps;
	}

	/**
	 * Replaces the map outright; passing null drops the empty default, and getExtProps then
	 * returns null.
	 */
	public void setExtProps(Map<String, Object> extProps) {
		this.extProps = extProps;
	}

	@Override
	public String toString() {
		// Lists the scalar fields and userIds; nodeNames, wfFlowNode and extProps are left out of
		// the text.
		return "AddSignInfo [addSignType=" + addSignType + ", addSignDealType=" + addSignDealType + ", addSignMod=" + addSignMod + ", userIds=" + userIds + ", addSingMsg=" + addSingMsg + ", allowAddSign=" + allowAddSign + ", yzjType=" + yzjType + ", ownerId=" + ownerId + "]";
	}

}
