/* Stand-in for the host platform: design metadata (a form or an entity) with its items. */
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractMetadata {

	private String id;
	private String key;
	private LocaleString name;
	private String parentId;
	private String inheritPath = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getInheritPath() {
		return inheritPath;
	}

	public void setInheritPath(String inheritPath) {
		this.inheritPath = inheritPath;
	}

	/** Rebuilds the lookup of items by id. */
	public abstract void createIndex(boolean force);
}
