/*
 * Stand-in for the host platform: reads and writes data entities on the entity tables (see
 * MetadataBuilder for the mapping). Loading fills every property of the entity, its entries and
 * its multilingual texts; a reference holds the referenced row (its own references hold only the
 * id). Saving inserts or updates by key, rewrites the multilingual rows and the entry rows.
 */
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.impl.DBException;
import kd.bos.db.impl.Database;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class OrmStore {

	private static final int CHUNK = 500;
	/** Reference ids as loaded, to tell whether code changed the x_id property or the referenced object. */
	private static final Map<DynamicObject, Map<String, Object>> LOADED_REFS = Collections.synchronizedMap(new WeakHashMap<>());

	private OrmStore() {
	}

	public static EntityInfo info(String entityNumber) {
		EntityInfo info = MetadataBuilder.info(entityNumber);
		if (info == null) {
			throw new DBException("entity " + entityNumber + " has no table in the database", null);
		}
		return info;
	}

	// ---------------------------------------------------------------- queries

	public static DataSet queryDataSet(String entity, String fields, QFilter[] filters, String orderBy, int start, int limit) {
		QueryBuilder qb = QueryBuilder.of(entity);
		String sql = qb.select(fields, filters, orderBy, start, limit, false);
		return DB.queryDataSet("orm", DBRoute.workflow, sql, qb.params());
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int limit) {
		return toPlain(queryDataSet(entity, fields, filters, orderBy, 0, limit), 0, -1);
	}

	/** The keys of the matching rows, each once, in the order asked. */
	public static List<Object> queryIds(String entity, QFilter[] filters, String orderBy, int limit) {
		QueryBuilder qb = QueryBuilder.of(entity);
		String sql = qb.statement("a." + qb.getRoot().keyColumn, filters, orderBy, 0, -1);
		Object[] params = qb.params();
		Set<Object> ids = DB.query(DBRoute.workflow, sql, params, rs -> {
			Set<Object> set = new LinkedHashSet<>();
			while (rs.next() && (limit < 0 || set.size() < limit)) {
				set.add(rs.getObject(1));
			}
			return set;
		});
		return new ArrayList<>(ids);
	}

	public static int count(String entity, QFilter[] filters) {
		QueryBuilder qb = QueryBuilder.of(entity);
		String sql = qb.statement("count(distinct a." + qb.getRoot().keyColumn + ")", filters, null, 0, -1);
		return DB.query(DBRoute.workflow, sql, qb.params(), rs -> rs.next() ? rs.getInt(1) : 0);
	}

	/** Plain rows: one property per DataSet field. */
	public static DynamicObjectCollection toPlain(DataSet ds, int start, int limit) {
		Field[] fields = ds.getRowMeta().getFields();
		DynamicObjectType type = new DynamicObjectType("queryresult");
		for (Field f : fields) {
			DynamicSimpleProperty p = new DynamicSimpleProperty(f.getName(), javaType(f.getSqlType()), null);
			p.setAlias(f.getName());
			type.addProperty(p);
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
		int index = 0;
		for (Row row : ds) {
			if (index++ < start) {
				continue;
			}
			if (limit >= 0 && rows.size() >= limit) {
				break;
			}
			DynamicObject obj = new DynamicObject(type);
			for (int i = 0; i < fields.length; i++) {
				obj.set(fields[i].getName(), fromDb(row.get(i), javaType(fields[i].getSqlType())));
			}
			obj.getDataEntityState().setFromDatabase(true);
			rows.add(obj);
		}
		return rows;
	}

	private static Class<?> javaType(int sqlType) {
		switch (sqlType) {
			case java.sql.Types.BIGINT:
				return Long.class;
			case java.sql.Types.INTEGER:
			case java.sql.Types.SMALLINT:
			case java.sql.Types.TINYINT:
				return Integer.class;
			case java.sql.Types.DECIMAL:
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DOUBLE:
			case java.sql.Types.FLOAT:
			case java.sql.Types.REAL:
				return BigDecimal.class;
			case java.sql.Types.DATE:
			case java.sql.Types.TIME:
			case java.sql.Types.TIMESTAMP:
			case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
				return Date.class;
			case java.sql.Types.BOOLEAN:
			case java.sql.Types.BIT:
				return Boolean.class;
			default:
				return String.class;
		}
	}

	// ---------------------------------------------------------------- loading

	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(info(entity).type);
	}

	/** Loads the rows of the keys, in the order of the keys; missing keys are left out. */
	public static DynamicObject[] load(EntityInfo info, Collection<?> ids) {
		Map<Object, DynamicObject> byId = load(info, ids, 1);
		List<DynamicObject> list = new ArrayList<>();
		for (Object id : ids) {
			DynamicObject obj = byId.get(key(id));
			if (obj != null) {
				list.add(obj);
			}
		}
		return list.toArray(new DynamicObject[0]);
	}

	private static Map<Object, DynamicObject> load(EntityInfo info, Collection<?> ids, int refDepth) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		if (ids.isEmpty()) {
			return result;
		}
		Class<?> keyType = info.type.getPrimaryKey() == null ? null : info.type.getPrimaryKey().getPropertyType();
		List<Object> keys = new ArrayList<>();
		for (Object id : ids) {
			keys.add(QueryBuilder.param(id, keyType));
		}
		List<DynamicObject> all = new ArrayList<>();
		for (List<Object> chunk : chunks(keys)) {
			String sql = "select * from " + info.table + " where " + info.keyColumn + " in (" + marks(chunk.size()) + ")";
			all.addAll(DB.query(DBRoute.workflow, sql, chunk.toArray(), rs -> readRows(info, rs)));
		}
		for (DynamicObject obj : all) {
			result.put(key(obj.getPkValue()), obj);
		}
		fill(info, result, refDepth);
		return result;
	}

	/** Multilingual texts, entries and references of loaded rows (keyed by their key). */
	private static void fill(EntityInfo info, Map<Object, DynamicObject> rows, int refDepth) {
		if (rows.isEmpty()) {
			return;
		}
		List<Object> ids = new ArrayList<>(rows.keySet());
		if (info.localeTable != null && !info.locales.isEmpty()) {
			for (List<Object> chunk : chunks(ids)) {
				String sql = "select * from " + info.localeTable + " where " + info.keyColumn + " in (" + marks(chunk.size()) + ")";
				DB.query(DBRoute.workflow, sql, chunk.toArray(), rs -> {
					while (rs.next()) {
						DynamicObject obj = rows.get(key(rs.getObject(info.keyColumn)));
						if (obj == null) {
							continue;
						}
						String locale = rs.getString("flocaleid");
						for (DynamicSimpleProperty p : info.locales) {
							((LocaleString) obj.get(p)).setItem(locale == null ? null : locale.trim(), rs.getString(p.getAlias()));
						}
					}
					return null;
				});
			}
		}
		for (Map.Entry<DynamicCollectionProperty, EntityInfo> e : info.entries.entrySet()) {
			EntityInfo entry = e.getValue();
			Map<Object, DynamicObject> entryRows = new LinkedHashMap<>();
			for (List<Object> chunk : chunks(ids)) {
				String sql = "select * from " + entry.table + " where fid in (" + marks(chunk.size()) + ")"
						+ (entry.hasSeq ? " order by fid, fseq" : " order by fid, fentryid");
				DB.query(DBRoute.workflow, sql, chunk.toArray(), rs -> {
					List<Object> parents = new ArrayList<>();
					List<DynamicObject> read = new ArrayList<>();
					while (rs.next()) {
						parents.add(rs.getObject("fid"));
						read.add(readRow(entry, rs));
					}
					for (int i = 0; i < read.size(); i++) {
						DynamicObject parent = rows.get(key(parents.get(i)));
						if (parent != null) {
							parent.getDynamicObjectCollection(e.getKey()).add(read.get(i));
							entryRows.put(key(read.get(i).getPkValue()), read.get(i));
						}
					}
					return null;
				});
			}
			fill(entry, entryRows, refDepth);
		}
		for (Map.Entry<DynamicComplexProperty, String> ref : info.refs.entrySet()) {
			DynamicComplexProperty p = ref.getKey();
			DynamicSimpleProperty idProp = info.refIds.get(p);
			Set<Object> refIds = new LinkedHashSet<>();
			for (DynamicObject obj : rows.values()) {
				Object id = obj.get(idProp);
				if (!isEmptyId(id)) {
					refIds.add(id);
				}
			}
			EntityInfo target = MetadataBuilder.info(ref.getValue());
			Map<Object, DynamicObject> targets = new LinkedHashMap<>();
			if (target != null && refDepth > 0) {
				targets = load(target, refIds, refDepth - 1);
			}
			for (DynamicObject obj : rows.values()) {
				Object id = obj.get(idProp);
				DynamicObject value = null;
				if (!isEmptyId(id)) {
					value = targets.get(key(id));
					if (value == null && (target == null || refDepth <= 0)) {
						value = new DynamicObject(p.getComplexType());
						value.set("id", id);
					}
				}
				obj.set(p, value);
				loadedRefs(obj).put(p.getName().toLowerCase(Locale.ENGLISH), id);
				obj.getDataEntityState().setDirty(false);
			}
		}
	}

	private static Map<String, Object> loadedRefs(DynamicObject obj) {
		return LOADED_REFS.computeIfAbsent(obj, o -> new LinkedHashMap<>());
	}

	private static List<DynamicObject> readRows(EntityInfo info, ResultSet rs) throws SQLException {
		List<DynamicObject> rows = new ArrayList<>();
		while (rs.next()) {
			rows.add(readRow(info, rs));
		}
		return rows;
	}

	private static DynamicObject readRow(EntityInfo info, ResultSet rs) throws SQLException {
		DynamicObject obj = new DynamicObject(info.type);
		for (DynamicSimpleProperty p : info.simples) {
			obj.set(p, fromDb(rs.getObject(p.getAlias()), p.getPropertyType()));
		}
		for (DynamicSimpleProperty p : info.refIds.values()) {
			obj.set(p, fromDb(rs.getObject(p.getAlias()), p.getPropertyType()));
		}
		obj.getDataEntityState().setFromDatabase(true);
		obj.getDataEntityState().setDirty(false);
		return obj;
	}

	/** A column value as the property's Java type. */
	static Object fromDb(Object v, Class<?> type) {
		try {
			v = MemDataSet.value(v);
		} catch (SQLException e) {
			throw new DBException(e.getMessage(), e);
		}
		if (v == null || type == null) {
			return v;
		}
		if (type == Long.class && v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (type == Integer.class && v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (type == BigDecimal.class && v instanceof Number && !(v instanceof BigDecimal)) {
			return new BigDecimal(v.toString());
		}
		if (type == Date.class && v instanceof Date) {
			return new Date(((Date) v).getTime());
		}
		if (type == Boolean.class && !(v instanceof Boolean)) {
			String s = v.toString().trim();
			return "1".equals(s) || "true".equalsIgnoreCase(s);
		}
		if (type == String.class && !(v instanceof String)) {
			return v.toString();
		}
		return v;
	}

	// ---------------------------------------------------------------- saving

	/** Inserts or updates every object (and its entries) in one transaction; returns them. */
	public static Object[] save(DynamicObject[] objects) {
		try (TXHandle tx = TX.required()) {
			try {
				for (DynamicObject obj : objects) {
					EntityInfo info = MetadataBuilder.info(obj.getDynamicObjectType());
					if (info == null) {
						throw new DBException("cannot save " + obj.getDynamicObjectType() + ": its entity has no table", null);
					}
					saveRow(info, obj, null, 0);
				}
			} catch (RuntimeException e) {
				tx.markRollback();
				throw e;
			}
		}
		return objects;
	}

	private static void saveRow(EntityInfo info, DynamicObject obj, Object parentId, int seq) {
		DynamicSimpleProperty pk = (DynamicSimpleProperty) info.type.getPrimaryKey();
		if (pk == null) {
			throw new DBException("cannot save into " + info.table + ": it has no " + info.keyColumn + " column", null);
		}
		Object id = obj.get(pk);
		if (isEmptyId(id)) {
			id = newId(pk.getPropertyType());
			obj.set(pk, id);
		}
		// An object of another type than the entity's (a type with some of its properties) writes only those.
		DynamicObjectType own = obj.getDynamicObjectType();
		boolean partial = own != info.type;
		Map<String, Object> values = new LinkedHashMap<>();
		for (DynamicSimpleProperty p : info.simples) {
			if (!partial || p == pk || own.getProperties().containsKey(p.getName())) {
				// the platform keeps text fields non-null: an unset text is stored as ''
				Object v = obj.get(p);
				values.put(p.getAlias(), v == null && p.getPropertyType() == String.class ? "" : v);
			}
		}
		for (DynamicSimpleProperty p : info.locales) {
			if (info.columns.contains(p.getAlias()) && (!partial || own.getProperties().containsKey(p.getName()))) {
				Object text = obj.get(p);
				values.put(p.getAlias(), text instanceof LocaleString ? ((LocaleString) text).getLocaleValue() : text);
			}
		}
		for (Map.Entry<DynamicComplexProperty, DynamicSimpleProperty> ref : info.refIds.entrySet()) {
			if (partial && !own.getProperties().containsKey(ref.getKey().getName())
					&& !own.getProperties().containsKey(ref.getValue().getName())) {
				continue;
			}
			values.put(ref.getKey().getAlias(), refId(obj, ref.getKey(), ref.getValue()));
		}
		if (info.entry) {
			values.put("fid", parentId);
			if (info.hasSeq) {
				Object s = values.get("fseq");
				if (s == null || s instanceof Number && ((Number) s).intValue() == 0) {
					values.put("fseq", seq);
					obj.set("seq", seq);
				}
			}
		}
		boolean exists = DB.query(DBRoute.workflow, "select count(*) from " + info.table + " where " + info.keyColumn + " = ?",
				new Object[] {id}, rs -> rs.next() && rs.getInt(1) > 0);
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		if (exists) {
			sql.append("update ").append(info.table).append(" set ");
			for (Map.Entry<String, Object> v : values.entrySet()) {
				if (!v.getKey().equals(info.keyColumn)) {
					sql.append(params.isEmpty() ? "" : ", ").append(v.getKey()).append(" = ?");
					params.add(toDb(v.getValue()));
				}
			}
			sql.append(" where ").append(info.keyColumn).append(" = ?");
			params.add(id);
			if (params.size() > 1) {
				DB.execute(DBRoute.workflow, sql.toString(), params.toArray());
			}
		} else {
			sql.append("insert into ").append(info.table).append(" (").append(String.join(", ", values.keySet()))
					.append(") values (").append(marks(values.size())).append(')');
			for (Object v : values.values()) {
				params.add(toDb(v));
			}
			DB.execute(DBRoute.workflow, sql.toString(), params.toArray());
		}
		if (info.localeTable != null && !info.locales.isEmpty() && (!partial || hasAny(own, info.locales))) {
			saveLocales(info, obj, id);
		}
		for (Map.Entry<DynamicCollectionProperty, EntityInfo> e : info.entries.entrySet()) {
			if (partial && !own.getProperties().containsKey(e.getKey().getName())) {
				continue;
			}
			EntityInfo entry = e.getValue();
			DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
			List<Object> keep = new ArrayList<>();
			for (DynamicObject row : rows) {
				Object rowId = row.getPkValue();
				if (!isEmptyId(rowId)) {
					keep.add(rowId);
				}
			}
			List<Object> stale = DB.query(DBRoute.workflow, "select fentryid from " + entry.table + " where fid = ?", new Object[] {id},
					rs -> {
						List<Object> list = new ArrayList<>();
						while (rs.next()) {
							Object old = rs.getObject(1);
							if (!containsKey(keep, old)) {
								list.add(old);
							}
						}
						return list;
					});
			deleteRows(entry, stale);
			int index = 0;
			for (DynamicObject row : rows) {
				saveRow(entry, row, id, ++index);
			}
		}
		obj.getDataEntityState().setFromDatabase(true);
		obj.getDataEntityState().setDirty(false);
	}

	private static boolean hasAny(DynamicObjectType type, List<DynamicSimpleProperty> props) {
		for (DynamicSimpleProperty p : props) {
			if (type.getProperties().containsKey(p.getName())) {
				return true;
			}
		}
		return false;
	}

	private static void saveLocales(EntityInfo info, DynamicObject obj, Object id) {
		DB.execute(DBRoute.workflow, "delete from " + info.localeTable + " where " + info.keyColumn + " = ?", new Object[] {id});
		Map<String, Map<String, String>> byLocale = new LinkedHashMap<>();
		for (DynamicSimpleProperty p : info.locales) {
			Object v = obj.get(p);
			if (v instanceof Map) {
				for (Map.Entry<?, ?> t : ((Map<?, ?>) v).entrySet()) {
					if (t.getKey() != null) {
						byLocale.computeIfAbsent(t.getKey().toString(), k -> new LinkedHashMap<>()).put(p.getAlias(),
								t.getValue() == null ? null : t.getValue().toString());
					}
				}
			}
		}
		boolean stringKey = isStringColumn(info.localeTable, "fpkid");
		for (Map.Entry<String, Map<String, String>> locale : byLocale.entrySet()) {
			List<String> cols = new ArrayList<>();
			List<Object> params = new ArrayList<>();
			cols.add("fpkid");
			params.add(stringKey ? String.valueOf(ID.genLongId()) : (Object) ID.genLongId());
			cols.add(info.keyColumn);
			params.add(id);
			cols.add("flocaleid");
			params.add(locale.getKey());
			for (Map.Entry<String, String> text : locale.getValue().entrySet()) {
				cols.add(text.getKey());
				params.add(text.getValue());
			}
			DB.execute(DBRoute.workflow, "insert into " + info.localeTable + " (" + String.join(", ", cols) + ") values ("
					+ marks(cols.size()) + ")", params.toArray());
		}
	}

	private static final Map<String, Boolean> STRING_COLUMNS = new java.util.concurrent.ConcurrentHashMap<>();

	private static boolean isStringColumn(String table, String column) {
		return STRING_COLUMNS.computeIfAbsent(table + "." + column, k -> DB.query(DBRoute.workflow,
				"select data_type from information_schema.columns where lower(table_name) = ? and lower(column_name) = ?",
				new Object[] {table, column}, rs -> rs.next() && rs.getString(1).toUpperCase(Locale.ENGLISH).contains("CHAR")));
	}

	/** The id a reference column gets: from x_id when code changed it since loading, else from the referenced object. */
	private static Object refId(DynamicObject obj, DynamicComplexProperty p, DynamicSimpleProperty idProp) {
		Object rawId = obj.get(idProp);
		Object ref = obj.get(p);
		Object objId = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
		Map<String, Object> loaded = LOADED_REFS.get(obj);
		Object loadedId = loaded == null ? null : loaded.get(p.getName().toLowerCase(Locale.ENGLISH));
		if (!isEmptyId(rawId) && !sameId(rawId, loadedId)) {
			return rawId;
		}
		if (!isEmptyId(objId)) {
			return objId;
		}
		if (ref == null && loadedId != null) {
			return idProp.getDefaultValue();
		}
		return isEmptyId(rawId) ? idProp.getDefaultValue() : rawId;
	}

	private static Object newId(Class<?> type) {
		long id = ID.genLongId();
		return type == String.class ? String.valueOf(id) : type == Integer.class ? (Object) (int) id : (Object) id;
	}

	static Object toDb(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		if (v instanceof LocaleString) {
			return ((LocaleString) v).getLocaleValue();
		}
		return Database.toJdbc(v);
	}

	// ---------------------------------------------------------------- deleting

	/** Deletes the rows of the keys with their multilingual texts and entries; returns the count of main rows. */
	public static int delete(EntityInfo info, Collection<?> ids) {
		try (TXHandle tx = TX.required()) {
			try {
				return deleteRows(info, new ArrayList<>(ids));
			} catch (RuntimeException e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	private static int deleteRows(EntityInfo info, List<Object> ids) {
		int count = 0;
		for (List<Object> chunk : chunks(ids)) {
			for (EntityInfo entry : info.entries.values()) {
				List<Object> entryIds = DB.query(DBRoute.workflow, "select fentryid from " + entry.table + " where fid in ("
						+ marks(chunk.size()) + ")", chunk.toArray(), rs -> {
							List<Object> list = new ArrayList<>();
							while (rs.next()) {
								list.add(rs.getObject(1));
							}
							return list;
						});
				deleteRows(entry, entryIds);
			}
			if (info.localeTable != null) {
				DB.execute(DBRoute.workflow, "delete from " + info.localeTable + " where " + info.keyColumn + " in ("
						+ marks(chunk.size()) + ")", chunk.toArray());
			}
			count += executeUpdate("delete from " + info.table + " where " + info.keyColumn + " in (" + marks(chunk.size()) + ")",
					chunk.toArray());
		}
		return count;
	}

	private static int executeUpdate(String sql, Object[] params) {
		Connection con = Database.current();
		try {
			if (con != null) {
				try (PreparedStatement ps = Database.prepare(con, sql, params)) {
					return ps.executeUpdate();
				}
			}
			try (Connection own = Database.newConnection(); PreparedStatement ps = Database.prepare(own, sql, params)) {
				return ps.executeUpdate();
			}
		} catch (SQLException e) {
			throw new DBException(e.getMessage() + " [sql: " + sql + "]", e);
		}
	}

	// ---------------------------------------------------------------- helpers

	static boolean isEmptyId(Object id) {
		return id == null || id instanceof Number && ((Number) id).longValue() == 0 || id instanceof String && ((String) id).trim().isEmpty();
	}

	private static boolean sameId(Object a, Object b) {
		return a != null && b != null && key(a).equals(key(b));
	}

	/** Keys compare by their text, so Long 1, Integer 1 and "1" are one key. */
	static Object key(Object id) {
		return id == null ? null : id.toString().trim();
	}

	private static boolean containsKey(List<Object> ids, Object id) {
		for (Object o : ids) {
			if (sameId(o, id)) {
				return true;
			}
		}
		return false;
	}

	private static List<List<Object>> chunks(Collection<?> ids) {
		List<List<Object>> chunks = new ArrayList<>();
		List<Object> current = new ArrayList<>();
		for (Object id : ids) {
			current.add(id);
			if (current.size() == CHUNK) {
				chunks.add(current);
				current = new ArrayList<>();
			}
		}
		if (!current.isEmpty()) {
			chunks.add(current);
		}
		return chunks;
	}

	static String marks(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}
}
