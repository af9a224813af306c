/* Stand-in for the host platform: binds the names of a dynamic type and of its entry types to those types. */
package kd.bos.dataentity.serialization;

import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectSerializationBinder extends DcBinder {

	private final IDataEntityType dataEntityType;

	public DynamicObjectSerializationBinder(IDataEntityType dataEntityType) {
		this.dataEntityType = dataEntityType;
	}

	@Override
	public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {
		return find(dataEntityType, elementName);
	}

	private static IDataEntityType find(IDataEntityType type, String name) {
		if (type == null) {
			return null;
		}
		if (type.getName() != null && type.getName().equalsIgnoreCase(name)) {
			return type;
		}
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof ICollectionProperty) {
				IDataEntityType t = find(((ICollectionProperty) p).getItemType(), name);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
