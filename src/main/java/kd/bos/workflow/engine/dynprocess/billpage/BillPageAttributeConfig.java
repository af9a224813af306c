package kd.bos.workflow.engine.dynprocess.billpage;

import java.io.Serializable;

/**
 * The bill page settings of a node: for its fields and for its buttons.
 */
public class BillPageAttributeConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both parts stay null until set, so a reader must handle a node with no field or no button
	 * settings.
	 */
	private BillPageAttributeConfigDetail field;
	private BillPageAttributeConfigDetail btn;

	public BillPageAttributeConfigDetail getField() {
		return field;
	}

	public void setField(BillPageAttributeConfigDetail field) {
		this.field = field;
	}

	public BillPageAttributeConfigDetail getBtn() {
		return btn;
	}

	public void setBtn(BillPageAttributeConfigDetail btn) {
		this.btn = btn;
	}

}
