/* Stand-in for the host platform: bills flattened into rows by entity key (the bill's own key and each entry's key). */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ExtendedDataEntitySet {

	private final Map<String, List<ExtendedDataEntity>> rows = new HashMap<>();

	/** Adds the bills and, recursively, their entry rows. */
	public void Parse(DynamicObject[] dataEntities, MainEntityType type) {
		for (DynamicObject obj : dataEntities) {
			add(type.getName(), new ExtendedDataEntity(obj));
			parseEntries(obj, type);
		}
	}

	private void parseEntries(DynamicObject obj, DynamicObjectType type) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntryType) {
				for (DynamicObject row : obj.getDynamicObjectCollection(p)) {
					add(p.getName(), new ExtendedDataEntity(row));
					parseEntries(row, ((DynamicCollectionProperty) p).getItemType());
				}
			}
		}
	}

	private void add(String key, ExtendedDataEntity row) {
		rows.computeIfAbsent(key.toLowerCase(Locale.ENGLISH), k -> new ArrayList<>()).add(row);
	}

	/** The rows of the entity (or entry) of that key; empty when none. */
	public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
		List<ExtendedDataEntity> list = entityKey == null ? null : rows.get(entityKey.toLowerCase(Locale.ENGLISH));
		return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
	}
}
