/* Stand-in for the host platform: entity metadata by entity number; the types are built from the database tables by the ORM stand-in. */
package kd.bos.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Operations;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.impl.MetadataBuilder;

public class EntityMetadataCache {

	/** The operations every bill of the stand-in host offers: key -> operation type. */
	private static final String[][] STANDARD_OPERATIONS = {
			{"save", "save", "保存"}, {"submit", "submit", "提交"}, {"unsubmit", "unsubmit", "撤销"},
			{"audit", "audit", "审核"}, {"unaudit", "unaudit", "反审核"}, {"delete", "delete", "删除"}};

	private EntityMetadataCache() {
	}

	/** The entity's type; null when the stand-in host has no table for it. */
	public static MainEntityType getDataEntityType(String entityNumber) {
		return MetadataBuilder.load(entityNumber);
	}

	/** The type of the entity whose form metadata has the given id. */
	public static MainEntityType getDataEntityTypeById(String entityId) {
		String number = MetadataDao.getNumberById(entityId);
		return number == null ? null : getDataEntityType(number);
	}

	/** A type with only the selected properties (and the key); names with a dot select their entry whole. */
	public static MainEntityType getSubDataEntityType(String entityNumber, Collection<String> properties) {
		MainEntityType full = getDataEntityType(entityNumber);
		if (full == null) {
			return null;
		}
		MainEntityType sub = new MainEntityType(full.getName());
		sub.setAlias(full.getAlias());
		sub.setDisplayName(full.getDisplayName());
		sub.setDBRouteKey(full.getDBRouteKey());
		ISimpleProperty pk = full.getPrimaryKey();
		if (pk != null) {
			sub.getProperties().add(pk);
			sub.setPrimaryKey(pk);
		}
		for (String name : properties) {
			int dot = name.indexOf('.');
			IDataEntityProperty p = full.getProperties().get(dot < 0 ? name : name.substring(0, dot));
			if (p != null && !sub.getProperties().contains(p)) {
				sub.getProperties().add(p);
			}
		}
		return sub;
	}

	/** The operation of that key ("key", "type", "name": locale -> text), null when the entity has none. */
	public static Map<String, Object> getDataEntityOperate(String entityNumber, String operationKey) {
		if (getDataEntityType(entityNumber) == null) {
			return null;
		}
		for (String[] op : STANDARD_OPERATIONS) {
			if (op[0].equalsIgnoreCase(operationKey)) {
				Map<String, Object> operate = new LinkedHashMap<>();
				operate.put("key", op[0]);
				operate.put("type", op[1]);
				Map<String, String> name = new HashMap<>();
				name.put("zh_CN", ResManager.loadKDString(op[2], "EntityMetadataCache_" + op[0], "bos-entity-core"));
				operate.put("name", name);
				return operate;
			}
		}
		return null;
	}

	public static Operations getDataEntityOperations(String entityNumber) {
		return getDataEntityType(entityNumber) == null ? null : new Operations();
	}

	/** The business-flow link settings of the entity: the stand-in host defines none. */
	public static LinkSetElement getLinkSet(String entityNumber) {
		return new LinkSetElement();
	}
}
