/* Stand-in for the host platform: the log store's ORM; log entities live in the same database, read and written through the ORM stand-in. */
package kd.bos.logorm;

import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogORM {

	public static LogORM create() {
		return new LogORM();
	}

	public Object[] insert(List<DynamicObject> objects) {
		return SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
	}

	public int delete(String entityNumber, QFilter[] filters) {
		return ORM.create().delete(entityNumber, filters);
	}

	public int count(String entityNumber, QFilter[] filters) {
		return ORM.create().count(null, entityNumber, filters);
	}

	public DataSet queryDataSet(String entityNumber, String selectFields, QFilter[] filters, int top, int start) {
		return ORM.create().queryDataSet(null, entityNumber, selectFields, filters, null, start, top);
	}

	public DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, int start, int limit) {
		ORM orm = ORM.create();
		return orm.toPlainDynamicObjectCollection(orm.queryDataSet(null, entityNumber, selectFields, filters, null, start, limit));
	}
}
