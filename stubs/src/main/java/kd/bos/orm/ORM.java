/* Stand-in for the host platform: the ORM over the embedded database (entity tables, see kd.bos.orm.impl.MetadataBuilder). */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.impl.MetadataBuilder;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	public MainEntityType getDataEntityType(String entityNumber) {
		return MetadataBuilder.load(entityNumber);
	}

	public DynamicObject newDynamicObject(String entityNumber) {
		return OrmStore.newDynamicObject(entityNumber);
	}

	public long genLongId(String entityNumber) {
		return ID.genLongId();
	}

	public long genLongId(IDataEntityType type) {
		return ID.genLongId();
	}

	public long[] genLongIds(String entityNumber, int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = ID.genLongId();
		}
		return ids;
	}

	public long[] genLongIds(IDataEntityType type, int count) {
		return genLongIds(type.getName(), count);
	}

	public String genStringId(String entityNumber) {
		return String.valueOf(ID.genLongId());
	}

	public String[] genStringIds(String entityNumber, int count) {
		String[] ids = new String[count];
		for (int i = 0; i < count; i++) {
			ids[i] = String.valueOf(ID.genLongId());
		}
		return ids;
	}

	public int count(String algoKey, String entityNumber, QFilter[] filters) {
		return OrmStore.count(entityNumber, filters);
	}

	public int delete(String entityNumber, QFilter[] filters) {
		return OrmStore.delete(OrmStore.info(entityNumber), OrmStore.queryIds(entityNumber, filters, null, -1));
	}

	public DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
		return OrmStore.query(entityNumber, selectFields, filters, null, -1);
	}

	public DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters) {
		return OrmStore.queryDataSet(entityNumber, selectFields, filters, null, 0, -1);
	}

	public DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy,
			int start, int limit) {
		return OrmStore.queryDataSet(entityNumber, selectFields, filters, orderBy, start, limit);
	}

	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
		return OrmStore.toPlain(ds, 0, -1);
	}

	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int start, int limit) {
		return OrmStore.toPlain(ds, start, limit);
	}
}
