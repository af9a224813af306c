/* Stand-in for the host platform: an amount field; its currency is held by another field. */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

	private String controlPropName;

	/** The name of the field that holds the currency; null when none. */
	public String getControlPropName() {
		return controlPropName;
	}

	public void setControlPropName(String controlPropName) {
		this.controlPropName = controlPropName;
	}
}
