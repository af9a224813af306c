/* Stand-in for the host platform: one row of a flattened bill (the bill itself or an entry row). */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

	private final DynamicObject dataEntity;

	public ExtendedDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	/** The value of the row's property of that name. */
	public Object getValue(String propertyName) {
		return dataEntity.get(propertyName);
	}
}
