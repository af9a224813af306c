/* Stand-in for the host platform: a quantity field; its unit is held by another field. */
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {

	private String controlPropName;

	/** The name of the field that holds the unit; null when none. */
	public String getControlPropName() {
		return controlPropName;
	}

	public void setControlPropName(String controlPropName) {
		this.controlPropName = controlPropName;
	}
}
