/*
 * Holds three maps filled while BOTP relations are queried: app id by entity number, relations by
 * key, and business-key sets by entity number. There are no setters, so callers fill the live maps
 * returned by the getters.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * BOTP关联查询结果辅助类
 */
public class BOTPRelationParamData {

	/**
	 * 实体编号-应用id
	 */
	private Map<String, String> entityMap = new HashMap<>(16);

	/**
	 * 关联的单据关联图资源
	 */
	private Map<String, BillRelation> relationMap = new HashMap<>(16);

	/**
	 * 实体编号-关键字id
	 */
	private Map<String, Set<String>> entityBillMap = new HashMap<>(16);

	public Map<String, String> getEntityMap() {
		return entityMap;
	}

	public Map<String, BillRelation> getRelationMap() {
		return relationMap;
	}

	public Map<String, Set<String>> getEntityBillMap() {
		return entityBillMap;
	}
}
