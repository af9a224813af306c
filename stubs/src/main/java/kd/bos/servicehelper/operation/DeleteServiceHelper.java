/* Stand-in for the host platform: deletes data entities (with entries and texts) from the entity tables. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

	public static int delete(String entityName, QFilter[] filters) {
		return OrmStore.delete(OrmStore.info(entityName), OrmStore.queryIds(entityName, filters, null, -1));
	}

	public static int delete(IDataEntityType type, Object[] pks) {
		return OrmStore.delete(OrmStore.info(type.getName()), Arrays.asList(pks));
	}
}
