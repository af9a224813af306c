/* Stand-in for the host platform: the type of an entity (main entity or entry) of the entity model. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

	public EntityType() {
	}

	public EntityType(String name) {
		super(name);
	}
}
