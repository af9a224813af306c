/* Stand-in for the host platform: queries of chosen property paths as plain rows or DataSets from the entity tables. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static boolean exists(String entityName, Object pk) {
		return exists(entityName, new QFilter[] {new QFilter("id", "=", pk)});
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !OrmStore.queryIds(entityName, filters, null, 1).isEmpty();
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return OrmStore.query(entityName, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
		return OrmStore.query(entityName, selectFields, filters, orderBy, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
		return OrmStore.query(entityName, selectFields, filters, orderBy, top);
	}

	public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBy) {
		return OrmStore.query(entityName, selectFields, filters, orderBy, -1);
	}

	/** The first row, or null. */
	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = OrmStore.query(entityName, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
		return OrmStore.queryDataSet(entityName, selectFields, filters, orderBy, 0, -1);
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
			int top) {
		return OrmStore.queryDataSet(entityName, selectFields, filters, orderBy, 0, top);
	}

	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
		return OrmStore.queryIds(entityName, filters, orderBy, top);
	}
}
