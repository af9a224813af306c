/* Stand-in for the host platform: one property of a data entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

	String getName();

	/** The column (field) name in the entity's table. */
	String getAlias();

	LocaleString getDisplayName();

	Class<?> getPropertyType();

	IDataEntityType getParent();

	int getOrdinal();

	boolean isDbIgnore();

	/** The extra table group the column lives in; null for the main table. */
	String getTableGroup();

	Object getValue(Object dataEntity);

	void setValue(Object dataEntity, Object value);

	Object getValueFast(Object dataEntity);

	void setValueFast(Object dataEntity, Object value);
}
