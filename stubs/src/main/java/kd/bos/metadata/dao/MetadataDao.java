/* Stand-in for the host platform: form/entity design metadata by id and number, read from the host's form metadata entity (bos_formmeta). */
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataDao {

	private static final String FORM_META = "bos_formmeta";

	private MetadataDao() {
	}

	private static DynamicObject find(String field, Object value, String selectFields) {
		if (value == null) {
			return null;
		}
		return QueryServiceHelper.queryOne(FORM_META, selectFields, new QFilter[] {new QFilter(field, "=", value)});
	}

	/** The metadata id of the form or entity of that number; entity and form share the id. */
	public static String getIdByNumber(String number, MetaCategory category) {
		DynamicObject row = find("number", number, "id");
		return row == null ? null : row.getString("id");
	}

	public static String getNumberById(String id) {
		DynamicObject row = find("id", id, "number");
		return row == null ? null : row.getString("number");
	}

	public static String getEntityNumberById(String id) {
		return getNumberById(id);
	}

	public static String getAppIdByFormId(String id) {
		DynamicObject row = find("id", id, "bizappid");
		return row == null ? null : row.getString("bizappid");
	}

	/** The runtime metadata: the entity's fields and standard operations, or the form bound to the entity. */
	public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
		String number = getNumberById(id);
		if (number == null) {
			return null;
		}
		if (category == MetaCategory.Form) {
			FormMetadata form = new FormMetadata();
			form.setId(id);
			form.setKey(number);
			form.setEntityId(id);
			return form;
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType(number);
		return type == null ? null : EntityMetadata.of(id, type);
	}

	public static AbstractMetadata readMeta(String id, MetaCategory category) {
		return readRuntimeMeta(id, category);
	}
}
