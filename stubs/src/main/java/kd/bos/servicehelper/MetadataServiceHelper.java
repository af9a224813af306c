/* Stand-in for the host platform: entity metadata, built from the entity tables. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.MetadataBuilder;

public class MetadataServiceHelper {

	public static MainEntityType getDataEntityType(String entityNumber) {
		return MetadataBuilder.load(entityNumber);
	}
}
