/*
 * Groups three optional BillPageAttributeConfigModelDetail slots, named field, btn and img. clone
 * gives the new instance its own clone of each slot that is filled.
 */
package kd.bos.workflow.bpmn.model;

public class BillPageAttributeConfigModel extends BaseElement{
	private BillPageAttributeConfigModelDetail field;
	private BillPageAttributeConfigModelDetail btn;
	private BillPageAttributeConfigModelDetail img;
	
	/**
	 * Each present detail is cloned through its own clone, so changes to the copy's details do not
	 * reach this instance. Empty slots stay null.
	 */
	@Override
	public BillPageAttributeConfigModel clone() {
		BillPageAttributeConfigModel clone = new BillPageAttributeConfigModel();
		if (null != this.getField()) {
			clone.setField(this.getField().clone());
		}
		if (null != this.getBtn()) {
			clone.setBtn(this.getBtn().clone());
		}
		if (null != this.getImg()) {
			clone.setImg(this.getImg().clone());
		}
		return clone;
	}

	/**
	 * Stores the three details by reference, so the caller's objects are shared with this model
	 * rather than copied.
	 */
	public BillPageAttributeConfigModel(BillPageAttributeConfigModelDetail field,
			BillPageAttributeConfigModelDetail btn,BillPageAttributeConfigModelDetail img) {
		this.field = field;
		this.btn = btn;
		this.img = img;
	}

	/**
	 * Leaves all three slots null.
	 */
	public BillPageAttributeConfigModel() {}

	public BillPageAttributeConfigModelDetail getField() {
		return field;
	}

	public void setField(BillPageAttributeConfigModelDetail field) {
		this.field = field;
	}

	public BillPageAttributeConfigModelDetail getBtn() {
		return btn;
	}

	public void setBtn(BillPageAttributeConfigModelDetail btn) {
		this.btn = btn;
	}

	public BillPageAttributeConfigModelDetail getImg() {
		return img;
	}

	public void setImg(BillPageAttributeConfigModelDetail img) {
		this.img = img;
	}
}
