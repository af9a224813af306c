package kd.bos.workflow.bizflow.graph.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;

/**
 * 单据关联图数据
 */
public class BillRelationGraphData {

	private String tip;

	private BpmnModel bpmnModel;

	private BillRelationGraphCell graphRoot;

	/** 保存每个卡片对应的单据key list。key:卡片id */
	private Map<String, List<String>> businessKeysMap = new HashMap<>();

	/**
	 * get bpmnModel
	 * @return bpmnModel
	 */
	public BpmnModel getBpmnModel() {
		return bpmnModel;
	}

	/**
	 * set bpmnModel
	 * @param bpmnModel
	 */
	public void setBpmnModel(BpmnModel bpmnModel) {
		this.bpmnModel = bpmnModel;
	}

	/**
	 * get graphRoot
	 * @return graphRoot
	 */
	public BillRelationGraphCell getGraphRoot() {
		return graphRoot;
	}

	/**
	 * set graphRoot
	 * @param graphRoot
	 */
	public void setGraphRoot(BillRelationGraphCell graphRoot) {
		this.graphRoot = graphRoot;
	}

	/**
	 * get businessKeysMap
	 * @return businessKeysMap
	 */
	public Map<String, List<String>> getBusinessKeysMap() {
		return businessKeysMap;
	}

	/**
	 * set businessKeysMap
	 * @param businessKeysMap
	 */
	public void setBusinessKeysMap(Map<String, List<String>> businessKeysMap) {
		this.businessKeysMap = businessKeysMap;
	}

	/**
	 * get tip
	 * @return tip
	 */
	public String getTip() {
		return tip;
	}

	/**
	 * set tip
	 * @param tip
	 */
	public void setTip(String tip) {
		this.tip = tip;
	}

}
