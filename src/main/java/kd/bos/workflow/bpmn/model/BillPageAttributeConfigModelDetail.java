/*
 * Holds a page number and page name plus four BillPageAttributeConfigModelDetailFieldInfo slots:
 * modify, mustinput, hide and display. Two constructors fill them, one leaving mustinput unset,
 * and clone copies the strings and clones each non-null slot. BillPageAttributeConfigModel keeps
 * instances of this class and clones them the same way.
 */
package kd.bos.workflow.bpmn.model;

public class BillPageAttributeConfigModelDetail extends BaseElement{
	private BillPageAttributeConfigModelDetailFieldInfo modify;
	private BillPageAttributeConfigModelDetailFieldInfo mustinput;
	private BillPageAttributeConfigModelDetailFieldInfo hide;
	private BillPageAttributeConfigModelDetailFieldInfo display;
	private String pagenumber;
	private String pagename;
	
	/**
	 * The page number and name are copied by reference, since strings are immutable. Each
	 * FieldInfo slot that is present is cloned through its own clone, so the copy can be edited
	 * without affecting this instance. Null slots stay null.
	 */
	@Override
	public BillPageAttributeConfigModelDetail clone() {
		BillPageAttributeConfigModelDetail clone = new BillPageAttributeConfigModelDetail();
		clone.setPagenumber(this.getPagenumber());
		clone.setPagename(this.getPagename());
		if (null != this.getModify()) {
			clone.setModify(this.getModify().clone());
		}
		
		if (null != this.getHide()) {
			clone.setHide(this.getHide().clone());
		}
		
		if (null != this.getDisplay()) {
			clone.setDisplay(this.getDisplay().clone());
		}
		if (null != this.getMustinput()) {
			clone.setMustinput(this.getMustinput().clone());
		}
		return clone;
	}
	/**
	 * Leaves every field null.
	 */
	public BillPageAttributeConfigModelDetail() {}
	/**
	 * Leaves mustinput null. The other arguments are stored by reference, so the caller's
	 * FieldInfo objects become shared with this instance.
	 */
	public BillPageAttributeConfigModelDetail(String pagenumber, String pagename,
			BillPageAttributeConfigModelDetailFieldInfo modify,
			BillPageAttributeConfigModelDetailFieldInfo hide, BillPageAttributeConfigModelDetailFieldInfo display) {
		this.pagenumber = pagenumber;
		this.pagename = pagename;
		this.modify = modify;
		this.hide = hide;
		this.display = display;
	}
	/**
	 * Parameter order puts mustinput last, after display, which differs from the order of the
	 * field declarations, so callers must match arguments by position with care.
	 */
	public BillPageAttributeConfigModelDetail(String pagenumber, String pagename,
			BillPageAttributeConfigModelDetailFieldInfo modify,
			BillPageAttributeConfigModelDetailFieldInfo hide, BillPageAttributeConfigModelDetailFieldInfo display,
			BillPageAttributeConfigModelDetailFieldInfo mustinput) {
		this.pagenumber = pagenumber;
		this.pagename = pagename;
		this.modify = modify;
		this.hide = hide;
		this.display = display;
		this.mustinput = mustinput;
	}

	public String getPagenumber() {
		return pagenumber;
	}
	public void setPagenumber(String pagenumber) {
		this.pagenumber = pagenumber;
	}
	public String getPagename() {
		return pagename;
	}
	public void setPagename(String pagename) {
		this.pagename = pagename;
	}
	public BillPageAttributeConfigModelDetailFieldInfo getModify() {
		return modify;
	}
	public void setModify(BillPageAttributeConfigModelDetailFieldInfo modify) {
		this.modify = modify;
	}
	public BillPageAttributeConfigModelDetailFieldInfo getHide() {
		return hide;
	}
	public void setHide(BillPageAttributeConfigModelDetailFieldInfo hide) {
		this.hide = hide;
	}
	public BillPageAttributeConfigModelDetailFieldInfo getDisplay() {
		return display;
	}
	public void setDisplay(BillPageAttributeConfigModelDetailFieldInfo display) {
		this.display = display;
	}

	public BillPageAttributeConfigModelDetailFieldInfo getMustinput() {
		return mustinput;
	}

	public void setMustinput(BillPageAttributeConfigModelDetailFieldInfo mustinput) {
		this.mustinput = mustinput;
	}

}
