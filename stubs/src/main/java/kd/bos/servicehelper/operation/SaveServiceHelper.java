/* Stand-in for the host platform: saves data entities (insert or update by key, with entries and texts) to the entity tables. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.OrmStore;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] dataEntities) {
		return OrmStore.save(dataEntities);
	}

	public static Object[] save(IDataEntityType type, Object[] dataEntities) {
		DynamicObject[] objs = new DynamicObject[dataEntities.length];
		for (int i = 0; i < objs.length; i++) {
			objs[i] = (DynamicObject) dataEntities[i];
		}
		return OrmStore.save(objs);
	}

	public static void update(DynamicObject dataEntity) {
		OrmStore.save(new DynamicObject[] {dataEntity});
	}

	public static void update(DynamicObject[] dataEntities) {
		OrmStore.save(dataEntities);
	}
}
