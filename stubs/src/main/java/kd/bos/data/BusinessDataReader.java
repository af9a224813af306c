/* Stand-in for the host platform: reads business objects by primary key through the ORM stand-in. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

	private BusinessDataReader() {
	}

	/** The objects of those keys; references are read with them, so the flag changes nothing. */
	public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
		return BusinessDataServiceHelper.load(pks, type);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type, Boolean loadReferenceData) {
		return BusinessDataServiceHelper.loadSingle(pk, type);
	}

	public static Object read(Object pk, IDataEntityType type, boolean loadReferenceData) {
		DynamicObject[] objects = BusinessDataServiceHelper.load(new Object[] {pk}, type);
		return objects.length == 0 ? null : objects[0];
	}

	/** Loads the referenced objects of the objects; the ORM stand-in reads them with the objects already. */
	public static void loadRefence(Object[] objects, IDataEntityType type) {
	}
}
