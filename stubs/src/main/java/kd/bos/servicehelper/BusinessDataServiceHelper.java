/* Stand-in for the host platform: loads whole data entities (with entries, texts and references) from the entity tables. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entityName) {
		return OrmStore.newDynamicObject(entityName);
	}

	public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
		return OrmStore.load(OrmStore.info(type.getName()), Arrays.asList(pks));
	}

	/** All properties are loaded whatever {@code selectProperties} names. */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null, -1);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		return load(entityName, selectProperties, filters, orderBy, -1);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
		List<Object> ids = OrmStore.queryIds(entityName, filters, orderBy, top);
		return OrmStore.load(OrmStore.info(entityName), ids);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return loadFromCache(entityName, null, filters);
	}

	/** Keyed by primary key; read from the database (there is no cache here). */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return loadFromCache(entityName, selectProperties, filters, null);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
			String orderBy) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject obj : load(entityName, selectProperties, filters, orderBy)) {
			map.put(obj.getPkValue(), obj);
		}
		return map;
	}

	/** Throws when there is no row with the key. */
	public static DynamicObject loadSingle(Object pk, String entityName) {
		DynamicObject[] objs = OrmStore.load(OrmStore.info(entityName), Collections.singletonList(pk));
		if (objs.length == 0) {
			throw new KDBizException(String.format("Data of %s with id %s does not exist; it may have been deleted.", entityName, pk));
		}
		return objs[0];
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return loadSingle(pk, type.getName());
	}

	/** Each entry keeps at most {@code entryLimit} rows from {@code entryStart} (a negative start is 0). */
	public static DynamicObject loadSingle(Object pk, DynamicObjectType type, int entryStart, int entryLimit) {
		DynamicObject obj = loadSingle(pk, type.getName());
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof DynamicCollectionProperty && entryLimit >= 0) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(p);
				List<DynamicObject> page = new ArrayList<>(rows.subList(Math.min(Math.max(entryStart, 0), rows.size()),
						Math.min(Math.max(entryStart, 0) + entryLimit, rows.size())));
				rows.clear();
				rows.addAll(page);
			}
		}
		return obj;
	}

	/**
	 * The selectProperties argument is ignored here and the whole entity loads, whereas the
	 * platform fills only the named properties.
	 */
	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return loadSingle(pk, entityName);
	}

	/** The first matching row, or null. */
	public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
		DynamicObject[] objs = load(entityName, null, filters, null, 1);
		return objs.length == 0 ? null : objs[0];
	}

	/**
	 * The selectProperties argument is ignored here as well, and every property of the first
	 * matching row loads.
	 */
	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		return loadSingle(entityName, filters);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return loadSingle(entityName, filters);
	}

	public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return loadSingle(entityName, filters);
	}
}
