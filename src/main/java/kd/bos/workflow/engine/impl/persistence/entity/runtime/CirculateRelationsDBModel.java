/*
 * Indexes a list of relation rows in memory two ways, by business key and by source id, so the
 * graph builder can find a bill's own rows and its child rows. Both indexes are filled once in the
 * constructor.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CirculateRelationsDBModel {
	
	/**
	 * Business key to its rows, in the order of the input list.
	 */
	private Map<String, List<CirculateRelationEntity>> busKeyRelationMap = new HashMap<String, List<CirculateRelationEntity>>();
	
	/**
	 * Source id to the rows that point at it, that is, the children of that bill.
	 */
	private Map<String, List<CirculateRelationEntity>> sourceIdRelationMap = new HashMap<String, List<CirculateRelationEntity>>();
	
	public CirculateRelationsDBModel(List<CirculateRelationEntity> entities) {
		initRelationMap(entities);
	}

	/**
	 *  保存数据映射关系给后续流程关系构建提供基础数据
	 */
	private void initRelationMap(List<CirculateRelationEntity> entities) {		
		for (CirculateRelationEntity entity : entities) {
			//获取sourceId的所有数据，并且保存其引用关系
			String sourceId = "".equals(entity.getSourceBillId()) ? " " : entity.getSourceBillId();			
			List<CirculateRelationEntity> sources = sourceIdRelationMap.get(sourceId);
			if (sources == null) {
				sources = new ArrayList<CirculateRelationEntity>();
				sourceIdRelationMap.put(sourceId, sources);
			}
			sources.add(entity);
			
			//获取busninessKey的引用关系，方便构建正常的流转关系
			String businessKey = entity.getBusinessKey();
			List<CirculateRelationEntity> relations = busKeyRelationMap.get(businessKey);
			if (relations == null) {
				relations = new ArrayList<CirculateRelationEntity>();
				busKeyRelationMap.put(businessKey, relations);
			}
			relations.add(entity);
		}
	}
    
	public List<CirculateRelationEntity> findByBusinessKey(String businessKey) {
		List<CirculateRelationEntity> ret = busKeyRelationMap.get(businessKey);
		// An unknown key gives a new empty list that is not stored. A known key returns the stored
		// list itself, so changing it changes the index.
		return ret != null ? ret : new ArrayList<CirculateRelationEntity>();
	}
	
	public List<CirculateRelationEntity> findBySourceId(String sourceId) {
		List<CirculateRelationEntity> ret = sourceIdRelationMap.get(sourceId);
		return ret != null ? ret : new ArrayList<CirculateRelationEntity>();
	}
	
}
