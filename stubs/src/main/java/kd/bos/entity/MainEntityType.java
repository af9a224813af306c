/* Stand-in for the host platform: the type of a main entity (bill, base data ...) with its fields and entries. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

public class MainEntityType extends EntityType {

	private String mainOrg;

	public MainEntityType() {
	}

	public MainEntityType(String name) {
		super(name);
	}

	/** The id of the entity's form metadata (host entity bos_formmeta). */
	public String getId() {
		return MetadataDao.getIdByNumber(getName(), MetaCategory.Entity);
	}

	/** The id of the application the entity belongs to. */
	public String getAppId() {
		String id = getId();
		return id == null ? null : MetadataDao.getAppIdByFormId(id);
	}

	/** The number of the application the entity belongs to. */
	public String getBizAppNumber() {
		AppInfo app = AppMetadataCache.getAppInfo(getAppId());
		return app == null ? null : app.getNumber();
	}

	/** The name of the main organisation property, null when the entity has none. */
	public String getMainOrg() {
		return mainOrg != null && getProperties().containsKey(mainOrg) ? mainOrg : null;
	}

	public void setMainOrg(String mainOrg) {
		this.mainOrg = mainOrg;
	}

	/** The main entity's own (non-entry) properties by lower-case name. */
	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (IDataEntityProperty p : getProperties()) {
			if (!(p instanceof DynamicCollectionProperty) || ((DynamicCollectionProperty) p).getItemType() == null
					|| !(((DynamicCollectionProperty) p).getItemType() instanceof EntryType)) {
				fields.put(p.getName().toLowerCase(Locale.ENGLISH), p);
			}
		}
		return fields;
	}

	/** The properties of the main entity and of all its entries by lower-case name; entries themselves are left out. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		collectFields(this, fields);
		return fields;
	}

	private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntryType) {
				collectFields(((DynamicCollectionProperty) p).getItemType(), fields);
			} else {
				fields.putIfAbsent(p.getName().toLowerCase(Locale.ENGLISH), p);
			}
		}
	}

	/** The main entity and all its entries by lower-case name. */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> entities = new LinkedHashMap<>();
		entities.put(getName() == null ? "" : getName().toLowerCase(Locale.ENGLISH), this);
		collectEntities(this, entities);
		return entities;
	}

	private static void collectEntities(DynamicObjectType type, Map<String, EntityType> entities) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntryType) {
				EntryType entry = (EntryType) ((DynamicCollectionProperty) p).getItemType();
				entities.put(p.getName().toLowerCase(Locale.ENGLISH), entry);
				collectEntities(entry, entities);
			}
		}
	}
}
