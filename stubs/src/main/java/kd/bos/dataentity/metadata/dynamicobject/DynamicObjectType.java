/* Stand-in for the host platform: the type of a DynamicObject: its name, table and properties. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

	private String name;
	private String alias;
	private LocaleString displayName;
	private DynamicObjectType parent;
	private ISimpleProperty primaryKey;
	private String dbRouteKey;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType() {
	}

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	@Override
	public DynamicObjectType getParent() {
		return parent;
	}

	public void setParent(DynamicObjectType parent) {
		this.parent = parent;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	/** The key property: the one marked primary key, else the property named "id". */
	@Override
	public ISimpleProperty getPrimaryKey() {
		if (primaryKey == null) {
			IDataEntityProperty p = properties.get("id");
			if (p instanceof ISimpleProperty) {
				return (ISimpleProperty) p;
			}
		}
		return primaryKey;
	}

	public void setPrimaryKey(ISimpleProperty primaryKey) {
		this.primaryKey = primaryKey;
	}

	/** Adds a property at the end; a simple property marked primary key becomes the key. */
	public void addProperty(DynamicProperty property) {
		property.setParent(this);
		property.setOrdinal(properties.size());
		properties.add(property);
		if (property instanceof ISimpleProperty && ((ISimpleProperty) property).isPrimaryKey()) {
			primaryKey = (ISimpleProperty) property;
		}
	}

	public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
		addProperty(property);
		return property;
	}

	public DynamicProperty getProperty(String name) {
		return (DynamicProperty) properties.get(name);
	}

	public DynamicProperty findProperty(String name) {
		return getProperty(name);
	}

	/** The database route (data source key) the entity's table lives in. */
	public String getDBRouteKey() {
		return dbRouteKey;
	}

	public void setDBRouteKey(String dbRouteKey) {
		this.dbRouteKey = dbRouteKey;
	}

	@Override
	public DynamicObject createInstance() {
		return new DynamicObject(this);
	}

	@Override
	public String toString() {
		return name;
	}
}
