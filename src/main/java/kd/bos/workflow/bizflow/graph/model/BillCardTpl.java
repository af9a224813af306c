/*
 * Card template of one type that keeps a list of field configs per entity number.
 * addBillCardTplConfig and getShowContents create an entity's list on first use.
 * getBillCardConfigs does not.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillCardTpl {

	private String type;

	/** 单据卡片模板配置。key:实体编号；value:列表(字段编号、聚合函数、显示类容) */
	private Map<String, List<BillCardConfig>> billCardConfig = new HashMap<>();

	public BillCardTpl(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * Order is kept and duplicates are allowed. Two adds for "ent" give a two-element list, whose
	 * show contents getShowContents returns in the order they were added.
	 */
	public void addBillCardTplConfig(String entityNumber, String field, String aggregateFunction, String showContent) {
		List<BillCardConfig> configs = getBillCardTplConfigs(entityNumber);
		BillCardConfig config = new BillCardConfig(field, aggregateFunction, showContent);
		configs.add(config);
	}

	public List<BillCardConfig> getBillCardConfigs(String entityNumber) {
		// Returns null for an entity that has never been configured.
		return billCardConfig.get(entityNumber);
	}

	public List<String> getShowContents(String entityNumber) {
		// An unknown entity gets an empty list stored in the map and returns an empty result.
		List<BillCardConfig> configs = getBillCardTplConfigs(entityNumber);
		List<String> fields = new ArrayList<>(configs.size());
		for (BillCardConfig config : configs) {
			fields.add(config.getShowContent());
		}
		return fields;
	}

	private List<BillCardConfig> getBillCardTplConfigs(String entityNumber) {
		List<BillCardConfig> configs = billCardConfig.get(entityNumber);
		if (configs == null) {
			configs = new ArrayList<>();
			billCardConfig.put(entityNumber, configs);
		}
		return configs;
	}

}
