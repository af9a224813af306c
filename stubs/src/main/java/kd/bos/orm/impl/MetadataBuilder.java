/*
 * Stand-in for the host platform: builds entity metadata from the tables of the embedded database.
 *
 * Convention: entity wf_task is table t_wf_task; every column f<name> is property <name> (names
 * match case-insensitively); fid is the key; multilingual properties are the columns of
 * t_wf_task_l (fpkid, fid, flocaleid, f<name>...); an entry is a table of its own with fentryid
 * (its key), fid (the parent's key) and fseq. Column types give the property types (BIGINT Long,
 * INT Integer, DECIMAL BigDecimal, TIMESTAMP/DATE Date, BOOLEAN Boolean, text String); a column
 * DEFAULT literal is the property's default value.
 *
 * What SQL can't say comes from the descriptions beside the schema scripts: schema/entities.properties,
 * schema/evt.properties, schema/host.properties (classpath resources in java.util.Properties format,
 * every copy on the classpath, merged; keys are case-insensitive):
 *   <entity>.table = t_name               table when it is not t_<entity>
 *   <entity>.type = bill | basedata       class of the type (default: from the model type of the entity's form in
 *                                          t_meta_formdesign, BillFormModel bill, BaseFormModel basedata, else MainEntityType)
 *   <entity>.route = wf                    DB route key (default wf for t_wf_ / t_evt_ tables, else sys)
 *   <entity>.entry.<property> = <entryEntity>   entry property; its rows in t_<entryEntity> (or <entryEntity>.table)
 *   <entity>.ref.<property> = <entity2>   reference: column f<property> holds the fid of an <entity2> row;
 *                                          the property's value is that row, <property>_id the raw id
 *   <entity>.boolean = p1, p2               properties held as Boolean in CHAR(1) '1'/'0' columns
 *   <entity>.column.<property> = fcolumn   the column of a property when it is not f<property> (the
 *                                          column then gives no property of its own name; also for _l
 *                                          columns); <entity>.alias.<property> says the same
 * <entity> may also be an entry entity (for its refs or sub-entries; a sub-entry's fid holds its
 * parent entry's fentryid). Multi-reference (MulBasedataProp) properties are not built.
 */
package kd.bos.orm.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.impl.DBException;
import kd.bos.db.impl.Database;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public final class MetadataBuilder {

	private static final Map<String, EntityInfo> INFOS = new ConcurrentHashMap<>();
	private static final Map<DynamicObjectType, EntityInfo> BY_TYPE = new ConcurrentHashMap<>();
	private static final Object NONE = new Object();
	private static final Map<String, Object> MISSING = new ConcurrentHashMap<>();
	private static volatile Properties description;
	private static final String[] DESCRIPTIONS = {"schema/entities.properties", "schema/evt.properties",
			"schema/host.properties"};

	private MetadataBuilder() {
	}

	/** The main entity's type; null when the entity has no table. */
	public static MainEntityType load(String entityNumber) {
		EntityInfo info = info(entityNumber);
		return info == null || !(info.type instanceof MainEntityType) ? null : (MainEntityType) info.type;
	}

	/** How the entity lies in the tables; null when it has none. */
	static EntityInfo info(String entityNumber) {
		if (entityNumber == null) {
			return null;
		}
		String key = entityNumber.toLowerCase(Locale.ENGLISH);
		EntityInfo info = INFOS.get(key);
		if (info != null || MISSING.containsKey(key)) {
			return info;
		}
		synchronized (MetadataBuilder.class) {
			info = INFOS.get(key);
			if (info == null && !MISSING.containsKey(key)) {
				info = build(key, false, null);
				if (info == null) {
					MISSING.put(key, NONE);
				}
			}
			return info;
		}
	}

	/** The info of a type built here (main entity or entry), null for other types. */
	static EntityInfo info(DynamicObjectType type) {
		EntityInfo info = type == null ? null : BY_TYPE.get(type);
		if (info == null && type != null && type.getName() != null && !(type instanceof EntryType)) {
			info = info(type.getName());
		}
		return info;
	}

	private static Properties description() {
		if (description == null) {
			Properties all = new Properties();
			try {
				for (String resource : DESCRIPTIONS) {
					for (URL url : Collections.list(MetadataBuilder.class.getClassLoader().getResources(resource))) {
						try (InputStream in = url.openStream()) {
							Properties p = new Properties();
							p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
							for (String name : p.stringPropertyNames()) {
								all.setProperty(name.trim().toLowerCase(Locale.ENGLISH), p.getProperty(name).trim());
							}
						}
					}
				}
			} catch (IOException e) {
				throw new DBException("cannot read the entity descriptions: " + e.getMessage(), e);
			}
			description = all;
		}
		return description;
	}

	private static String tableOf(String number) {
		return description().getProperty(number + ".table", "t_" + number).toLowerCase(Locale.ENGLISH);
	}

	private static EntityInfo build(String number, boolean entry, String entryName) {
		String table = tableOf(number);
		Map<String, String[]> columns = columns(table);
		if (columns.isEmpty()) {
			return null;
		}
		Properties desc = description();
		EntityInfo info = new EntityInfo();
		info.number = number;
		info.table = table;
		info.entry = entry;
		info.keyColumn = entry ? "fentryid" : "fid";
		info.hasSeq = entry && columns.containsKey("fseq");
		DynamicObjectType type;
		if (entry) {
			type = new EntryType();
			type.setName(entryName);
			type.setDisplayName(new LocaleString(entryName));
		} else {
			String kind = desc.getProperty(number + ".type", kindOfForm(number));
			type = "bill".equals(kind) ? new BillEntityType() : "basedata".equals(kind) ? new BasedataEntityType() : new MainEntityType();
			type.setName(number);
			type.setDisplayName(new LocaleString(displayName(number)));
			type.setDBRouteKey(desc.getProperty(number + ".route",
					table.startsWith("t_wf_") || table.startsWith("t_evt_") ? "wf" : "sys"));
		}
		type.setAlias(table);
		info.type = type;
		INFOS.put(entry ? "#entry#" + number : number, info);
		BY_TYPE.put(type, info);

		Map<String, String> refs = new LinkedHashMap<>();
		Map<String, String> entries = new LinkedHashMap<>();
		Map<String, String> names = new LinkedHashMap<>();
		for (String name : desc.stringPropertyNames()) {
			for (String prefix : new String[] {number + ".column.", number + ".alias."}) {
				if (name.startsWith(prefix)) {
					names.put(desc.getProperty(name).toLowerCase(Locale.ENGLISH), name.substring(prefix.length()));
				}
			}
		}
		Set<String> booleans = new HashSet<>();
		for (String name : desc.getProperty(number + ".boolean", "").split(",")) {
			booleans.add(name.trim().toLowerCase(Locale.ENGLISH));
		}
		String refPrefix = number + ".ref.";
		String entryPrefix = number + ".entry.";
		for (String name : desc.stringPropertyNames()) {
			if (name.startsWith(refPrefix)) {
				refs.put(name.substring(refPrefix.length()), desc.getProperty(name).toLowerCase(Locale.ENGLISH));
			} else if (name.startsWith(entryPrefix)) {
				entries.put(name.substring(entryPrefix.length()), desc.getProperty(name).toLowerCase(Locale.ENGLISH));
			}
		}
		String localeTable = table + "_l";
		Map<String, String[]> localeColumns = columns(localeTable);
		info.localeTable = localeColumns.isEmpty() ? null : localeTable;

		for (Map.Entry<String, String[]> col : columns.entrySet()) {
			String column = col.getKey();
			info.columns.add(column);
			String name = names.containsKey(column) ? names.get(column) : column.startsWith("f") ? column.substring(1) : column;
			if (entry && "fid".equals(column)) {
				continue;
			}
			if (info.keyColumn.equals(column)) {
				name = "id";
			}
			if (localeColumns.containsKey(column) && !info.keyColumn.equals(column)) {
				continue;
			}
			if (refs.containsKey(name)) {
				addRef(info, name, column, refs.get(name), col.getValue());
				continue;
			}
			DynamicSimpleProperty p = booleans.contains(name) ? simple("BOOLEAN") : simple(col.getValue()[0]);
			p.setName(name);
			p.setAlias(column);
			p.setDefaultValue(defaultValue(p.getPropertyType(), col.getValue()[1]));
			if ("id".equals(name)) {
				p.setPrimaryKey(true);
			}
			type.addProperty(p);
			info.simples.add(p);
		}
		for (String column : localeColumns.keySet()) {
			if ("fpkid".equals(column) || "flocaleid".equals(column) || info.keyColumn.equals(column) || "fid".equals(column)) {
				continue;
			}
			MuliLangTextProp p = new MuliLangTextProp();
			p.setName(names.containsKey(column) ? names.get(column) : column.substring(1));
			p.setAlias(column);
			type.addProperty(p);
			info.locales.add(p);
		}
		for (Map.Entry<String, String> e : entries.entrySet()) {
			EntityInfo entryInfo = build(e.getValue(), true, e.getKey());
			if (entryInfo == null) {
				continue;
			}
			entryInfo.type.setParent(type);
			EntryProp p = new EntryProp();
			p.setName(e.getKey());
			p.setItemType(entryInfo.type);
			type.addProperty(p);
			info.entries.put(p, entryInfo);
		}
		return info;
	}

	private static void addRef(EntityInfo info, String name, String column, String refEntity, String[] col) {
		BasedataProp p = new BasedataProp();
		p.setName(name);
		p.setDisplayName(new LocaleString(name));
		p.setAlias(column);
		p.setBaseEntityId(refEntity);
		info.type.addProperty(p);
		info.refs.put(p, refEntity);
		DynamicSimpleProperty id = simple(col[0]);
		id.setName(name + "_id");
		id.setAlias(column);
		id.setDefaultValue(defaultValue(id.getPropertyType(), col[1]));
		id.setDbIgnore(true);
		info.type.addProperty(id);
		info.refIds.put(p, id);
		EntityInfo target = refEntity.equals(info.number) ? info : info(refEntity);
		if (target != null) {
			p.setComplexType(target.type);
		} else {
			DynamicObjectType plain = new DynamicObjectType(refEntity);
			DynamicSimpleProperty key = simple(col[0]);
			key.setName("id");
			key.setPrimaryKey(true);
			plain.addProperty(key);
			p.setComplexType(plain);
		}
	}

	/** A simple property of the Java type that holds values of the column type. */
	static DynamicSimpleProperty simple(String dataType) {
		String t = dataType.toUpperCase(Locale.ENGLISH);
		DynamicSimpleProperty p;
		if (t.equals("BIGINT")) {
			p = new LongProp();
			p.setPropertyType(Long.class);
		} else if (t.equals("INTEGER") || t.equals("SMALLINT") || t.equals("TINYINT")) {
			p = new IntegerProp();
			p.setPropertyType(Integer.class);
		} else if (t.startsWith("NUMERIC") || t.startsWith("DECIMAL") || t.startsWith("DOUBLE") || t.equals("REAL")
				|| t.equals("DECFLOAT")) {
			p = new DecimalProp();
			p.setPropertyType(BigDecimal.class);
		} else if (t.startsWith("TIMESTAMP") || t.equals("DATE") || t.startsWith("TIME")) {
			p = new DateTimeProp();
			p.setPropertyType(Date.class);
		} else if (t.equals("BOOLEAN")) {
			p = new BooleanProp();
			p.setPropertyType(Boolean.class);
		} else if (t.contains("BINARY") || t.equals("BLOB")) {
			p = new DynamicSimpleProperty();
			p.setPropertyType(byte[].class);
		} else {
			p = new TextProp();
			p.setPropertyType(String.class);
		}
		return p;
	}

	private static Object defaultValue(Class<?> type, String columnDefault) {
		String d = columnDefault == null ? null : columnDefault.trim();
		if (d != null && d.startsWith("'") && d.endsWith("'") && d.length() >= 2) {
			d = d.substring(1, d.length() - 1).replace("''", "'");
		} else if (d != null && (d.isEmpty() || d.equalsIgnoreCase("NULL") || d.contains("("))) {
			d = null;
		}
		try {
			if (type == Long.class) {
				return d == null ? 0L : Long.valueOf(d);
			}
			if (type == Integer.class) {
				return d == null ? 0 : Integer.valueOf(d);
			}
			if (type == BigDecimal.class) {
				return d == null ? BigDecimal.ZERO : new BigDecimal(d);
			}
			if (type == Boolean.class) {
				return d != null && ("1".equals(d) || "TRUE".equalsIgnoreCase(d));
			}
			if (type == String.class) {
				return d == null ? "" : d;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return null;
	}

	/** bill or basedata as the model type of the entity's form (bos_formmeta) says, else empty. */
	private static String kindOfForm(String number) {
		try (Connection con = Database.newConnection();
				PreparedStatement ps = con.prepareStatement("select fmodeltype from t_meta_formdesign where fnumber = ? and fmodeltype in (?, ?)")) {
			ps.setString(1, number);
			ps.setString(2, "BillFormModel");
			ps.setString(3, "BaseFormModel");
			try (ResultSet rs = ps.executeQuery()) {
				return !rs.next() ? "" : "BillFormModel".equals(rs.getString(1)) ? "bill" : "basedata";
			}
		} catch (SQLException e) {
			return "";
		}
	}

	/** Column name -> {data type, column default}, in table order; empty when the table is missing. */
	/** The name of the entity's form (bos_formmeta), else its number. */
	private static String displayName(String number) {
		try (Connection con = Database.newConnection();
				PreparedStatement ps = con.prepareStatement("select l.fname from t_meta_formdesign f join t_meta_formdesign_l l"
						+ " on l.fid = f.fid where f.fnumber = ? order by l.flocaleid desc")) {
			ps.setString(1, number);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() && rs.getString(1) != null ? rs.getString(1) : number;
			}
		} catch (SQLException e) {
			return number;
		}
	}

	private static Map<String, String[]> columns(String table) {
		Map<String, String[]> columns = new LinkedHashMap<>();
		try (Connection con = Database.newConnection();
				PreparedStatement ps = con.prepareStatement("select lower(column_name), data_type, column_default "
						+ "from information_schema.columns where lower(table_name) = ? and table_schema = 'public' order by ordinal_position")) {
			ps.setString(1, table.toLowerCase(Locale.ENGLISH));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					columns.put(rs.getString(1), new String[] {rs.getString(2), rs.getString(3)});
				}
			}
		} catch (SQLException e) {
			throw new DBException(e.getMessage(), e);
		}
		return columns;
	}
}
