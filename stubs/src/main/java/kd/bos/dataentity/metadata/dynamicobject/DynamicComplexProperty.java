/* Stand-in for the host platform: a reference property; the value is the referenced DynamicObject. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

	private DynamicObjectType complexType;

	public DynamicComplexProperty() {
		setPropertyType(DynamicObject.class);
	}

	public DynamicComplexProperty(String name, DynamicObjectType complexType) {
		super(name, DynamicObject.class);
		this.complexType = complexType;
	}

	@Override
	public DynamicObjectType getComplexType() {
		return complexType;
	}

	public void setComplexType(DynamicObjectType complexType) {
		this.complexType = complexType;
	}
}
