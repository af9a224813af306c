/* Stand-in for the host platform: form design metadata: its controls and the entity it is bound to. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata extends AbstractMetadata {

	private String entityId;
	private EntityMetadata entityMetadata;
	private final List<ControlAp<?>> items = new ArrayList<>();
	private final Map<String, ControlAp<?>> index = new HashMap<>();

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public EntityMetadata getEntityMetadata() {
		return entityMetadata;
	}

	public void bindEntityMetadata(EntityMetadata entityMetadata) {
		this.entityMetadata = entityMetadata;
	}

	public List<ControlAp<?>> getItems() {
		return items;
	}

	/** The control of that id, as of the last createIndex. */
	public ControlAp<?> getItem(String id) {
		return index.get(id);
	}

	@Override
	public void createIndex(boolean force) {
		index.clear();
		for (ControlAp<?> item : items) {
			index.put(item.getId(), item);
		}
	}
}
