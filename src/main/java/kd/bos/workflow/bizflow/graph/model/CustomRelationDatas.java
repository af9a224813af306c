/*
 * Serializable container for custom relation results: card data by relation type id, a string per
 * type id, and a set of entity names. All three stay null until set. The getters return the stored
 * references, not copies.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class CustomRelationDatas implements Serializable {

	private static final long serialVersionUID = -832093972889929442L;

	private Map<Long, CustomRelationCardData> datasMap;

	private Map<Long, String> typeMap;

	private Set<String> customRelationEntities;

	public Map<Long, CustomRelationCardData> getDatasMap() {
		return datasMap;
	}

	public void setDatasMap(Map<Long, CustomRelationCardData> datasMap) {
		this.datasMap = datasMap;
	}

	public Map<Long, String> getTypeMap() {
		return typeMap;
	}

	public void setTypeMap(Map<Long, String> typeMap) {
		this.typeMap = typeMap;
	}

	public Set<String> getCustomRelationEntities() {
		return customRelationEntities;
	}

	public void setCustomRelationEntities(Set<String> customRelationEntities) {
		this.customRelationEntities = customRelationEntities;
	}

}
