package kd.bos.workflow.engine.dynprocess.billpage;

import java.io.Serializable;

/**
 * A field or button of a bill page named in an attribute setting.
 */
public class BillPageAttributeConfigDetailFieldInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both values are unchecked strings and stay null until set.
	 */
	private String fieldnumber;
	private String fieldname;

	public String getFieldnumber() {
		return fieldnumber;
	}

	public void setFieldnumber(String fieldnumber) {
		this.fieldnumber = fieldnumber;
	}

	public String getFieldname() {
		return fieldname;
	}

	public void setFieldname(String fieldname) {
		this.fieldname = fieldname;
	}

}
