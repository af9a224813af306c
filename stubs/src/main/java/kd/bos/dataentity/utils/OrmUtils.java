/* Stand-in for the host platform: the types of plain Java data entities, and copying of data entities. */
package kd.bos.dataentity.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class OrmUtils {

	private static final Map<Class<?>, DataEntityType> TYPES = new ConcurrentHashMap<>();

	private OrmUtils() {
	}

	public static IDataEntityType getDataEntityType(Class<?> type) {
		return TYPES.computeIfAbsent(type, DataEntityType::new);
	}

	/**
	 * A deep copy: entry rows are copied too, referenced objects are shared.
	 * onlyDbProperty leaves out properties not stored in the database; clearPrimaryKeyValue leaves the keys unset.
	 */
	public static DynamicObject clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
		for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
			if (onlyDbProperty && p.isDbIgnore()) {
				continue;
			}
			if (clearPrimaryKeyValue && p instanceof ISimpleProperty && ((ISimpleProperty) p).isPrimaryKey()) {
				continue;
			}
			Object v = source.get(p);
			if (p instanceof DynamicCollectionProperty) {
				DynamicObjectCollection rows = copy.getDynamicObjectCollection(p);
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rows.add(clone(row, onlyDbProperty, clearPrimaryKeyValue));
				}
			} else {
				copy.set(p, v instanceof Map ? new java.util.HashMap<>((Map<?, ?>) v) : v);
			}
		}
		return copy;
	}
}
