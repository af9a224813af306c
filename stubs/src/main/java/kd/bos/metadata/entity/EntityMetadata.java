/* Stand-in for the host platform: entity design metadata: the root entity and the field items. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.operation.Operation;

public class EntityMetadata extends AbstractMetadata {

	private final List<EntityItem<?>> items = new ArrayList<>();
	private final Map<String, EntityItem<?>> index = new HashMap<>();

	/** The metadata of an entity type: the root entity with the standard operations, then one field per property. */
	public static EntityMetadata of(String id, MainEntityType type) {
		EntityMetadata meta = new EntityMetadata();
		meta.setId(id);
		meta.setKey(type.getName());
		meta.setName(type.getDisplayName());
		MainEntity root = new MainEntity();
		root.setId(id);
		root.setKey(type.getName());
		root.setName(type.getDisplayName());
		for (String op : new String[] {"save", "submit", "unsubmit", "audit", "unaudit", "delete"}) {
			if (EntityMetadataCache.getDataEntityOperate(type.getName(), op) != null) {
				root.getOperations().add(new Operation(op));
			}
		}
		meta.items.add(root);
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof ISimpleProperty && !((ISimpleProperty) p).isPrimaryKey()) {
				Field<?> field = ((ISimpleProperty) p).isLocalizable() ? new MuliLangTextField() : new Field<Object>();
				field.setId(p.getName());
				field.setKey(p.getName());
				field.setName(p.getDisplayName());
				field.setParentId(id);
				meta.items.add(field);
			}
		}
		meta.createIndex(true);
		return meta;
	}

	public List<EntityItem<?>> getItems() {
		return items;
	}

	public MainEntity getRootEntity() {
		return items.isEmpty() || !(items.get(0) instanceof MainEntity) ? null : (MainEntity) items.get(0);
	}

	public EntityItem<?> getItem(String id) {
		return index.get(id);
	}

	@Override
	public void createIndex(boolean force) {
		index.clear();
		for (EntityItem<?> item : items) {
			index.put(item.getId(), item);
		}
	}
}
