/* Stand-in for the host platform: a property of a DynamicObjectType; values live in the DynamicObject. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DynamicProperty implements IDataEntityProperty {

	private String name;
	private String alias;
	private LocaleString displayName;
	private Class<?> propertyType;
	private DynamicObjectType parent;
	private int ordinal = -1;
	private boolean dbIgnore;
	private String tableGroup;

	protected DynamicProperty() {
	}

	protected DynamicProperty(String name, Class<?> propertyType) {
		this.name = name;
		this.propertyType = propertyType;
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
	public Class<?> getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(Class<?> propertyType) {
		this.propertyType = propertyType;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	void setParent(DynamicObjectType parent) {
		this.parent = parent;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	@Override
	public boolean isDbIgnore() {
		return dbIgnore;
	}

	public void setDbIgnore(boolean dbIgnore) {
		this.dbIgnore = dbIgnore;
	}

	@Override
	public String getTableGroup() {
		return tableGroup;
	}

	public void setTableGroup(String tableGroup) {
		this.tableGroup = tableGroup;
	}

	@Override
	public Object getValue(Object dataEntity) {
		return ((DynamicObject) dataEntity).get(this);
	}

	@Override
	public void setValue(Object dataEntity, Object value) {
		((DynamicObject) dataEntity).set(this, value);
	}

	@Override
	public Object getValueFast(Object dataEntity) {
		return getValue(dataEntity);
	}

	@Override
	public void setValueFast(Object dataEntity, Object value) {
		setValue(dataEntity, value);
	}

	/** The value an object holds before anything is set; collections and locale texts are created here. */
	public Object createInitialValue(DynamicObject owner) {
		return null;
	}

	/** Turns a value handed to set(...) into the value kept. */
	public Object convertValue(DynamicObject owner, Object oldValue, Object value) {
		return value;
	}

	@Override
	public String toString() {
		return name;
	}
}
