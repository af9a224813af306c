/* Stand-in for the host platform: a field of an entity: a plain-valued property with a display name. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {

	public FieldProp() {
	}

	protected FieldProp(Class<?> propertyType, Object defaultValue) {
		setPropertyType(propertyType);
		setDefaultValue(defaultValue);
	}
}
