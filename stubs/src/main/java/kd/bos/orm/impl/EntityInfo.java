/* Stand-in for the host platform: how one entity (main entity or entry) lies in its tables; built by MetadataBuilder. */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public final class EntityInfo {

	/** Entity number, e.g. wf_task. */
	String number;
	String table;
	DynamicObjectType type;
	/** fid for a main entity, fentryid for an entry. */
	String keyColumn = "fid";
	boolean entry;
	/** Whether the entry table has fseq. */
	boolean hasSeq;
	/** The multilingual table t_x_l, null when there is none. */
	String localeTable;
	/** Column names of the main table (lower case). */
	final List<String> columns = new ArrayList<>();
	/** Simple properties stored in the main table (the key included). */
	final List<DynamicSimpleProperty> simples = new ArrayList<>();
	/** Multilingual properties (stored in localeTable). */
	final List<DynamicSimpleProperty> locales = new ArrayList<>();
	/** Reference property -> referenced entity number; its id column is the property alias. */
	final Map<DynamicComplexProperty, String> refs = new LinkedHashMap<>();
	/** Reference property -> its hidden "x_id" property. */
	final Map<DynamicComplexProperty, DynamicSimpleProperty> refIds = new LinkedHashMap<>();
	/** Entry property -> the entry's info. */
	final Map<DynamicCollectionProperty, EntityInfo> entries = new LinkedHashMap<>();
}
