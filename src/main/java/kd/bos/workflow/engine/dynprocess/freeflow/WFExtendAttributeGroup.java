package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.Map;

/**
 * A group of extended attributes of a node: whether it is on, and its values.
 */
public class WFExtendAttributeGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to false. extAttrValue stays null until set, and its map is kept by reference.
	 */
	private boolean groupEnable;
	private Map<String, Object> extAttrValue;

	public boolean isGroupEnable() {
		return groupEnable;
	}

	public void setGroupEnable(boolean groupEnable) {
		this.groupEnable = groupEnable;
	}

	public Map<String, Object> getExtAttrValue() {
		return extAttrValue;
	}

	public void setExtAttrValue(Map<String, Object> extAttrValue) {
		this.extAttrValue = extAttrValue;
	}

}
