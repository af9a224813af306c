/*
 * Sorts the field or button entries of a bill page into four lists by what the node does with
 * them, each a list of BillPageAttributeConfigDetailFieldInfo. BillPageAttributeConfig holds one
 * instance for fields and one for buttons.
 */
package kd.bos.workflow.engine.dynprocess.billpage;

import java.io.Serializable;
import java.util.List;

/**
 * Which fields (or buttons) of a bill page a node hides, shows, lets modify, or makes required.
 */
public class BillPageAttributeConfigDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All four lists start as null, not empty, so code that reads them must check for null when a
	 * category was never set. Nothing here stops the same entry from appearing in more than one
	 * list.
	 */
	private List<BillPageAttributeConfigDetailFieldInfo> hide;
	private List<BillPageAttributeConfigDetailFieldInfo> display;
	private List<BillPageAttributeConfigDetailFieldInfo> modify;
	private List<BillPageAttributeConfigDetailFieldInfo> mustinput;

	public List<BillPageAttributeConfigDetailFieldInfo> getHide() {
		return hide;
	}

	public void setHide(List<BillPageAttributeConfigDetailFieldInfo> hide) {
		this.hide = hide;
	}

	public List<BillPageAttributeConfigDetailFieldInfo> getDisplay() {
		return display;
	}

	public void setDisplay(List<BillPageAttributeConfigDetailFieldInfo> display) {
		this.display = display;
	}

	public List<BillPageAttributeConfigDetailFieldInfo> getModify() {
		return modify;
	}

	public void setModify(List<BillPageAttributeConfigDetailFieldInfo> modify) {
		this.modify = modify;
	}

	public List<BillPageAttributeConfigDetailFieldInfo> getMustinput() {
		return mustinput;
	}

	public void setMustinput(List<BillPageAttributeConfigDetailFieldInfo> mustinput) {
		this.mustinput = mustinput;
	}

}
