/* Stand-in for the host platform: a dynamic data entity as JSON text and back. */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntitySerializer {

	private DataEntitySerializer() {
	}

	/** The entity as JSON; every locale's text is kept, referenced objects are written whole or by key. */
	public static String serializerToString(DynamicObject entity, boolean onlyDbProperty, boolean serializeComplexProperty) {
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(entity.getDataEntityType());
		binder.setOnlyDbProperty(onlyDbProperty);
		DcJsonSerializer ser = new DcJsonSerializer(binder);
		ser.setIsLocaleValueFull(true);
		ser.setSerializeComplexProperty(serializeComplexProperty);
		return ser.serializeToString(entity, null);
	}

	public static Object deSerializerFromString(String json, IDataEntityType type) {
		return new DcJsonSerializer(new DynamicObjectSerializationBinder(type)).deserializeFromString(json, type.createInstance());
	}
}
