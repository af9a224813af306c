/*
 * Replaces the downstream pass for a bill whose entry rows were selected. Link-down rows are
 * loaded through BusinessFlowDataService for the selected bill id and entry ids, then walked
 * recursively without stacking. Bills are cached by main table id and bill id, so several rows of
 * one bill share one node. The upstream pass and the rest of the build come from the parent
 * builder.
 */
package kd.bos.workflow.bizflow.graph.provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.botp.BusinessFlowDataService;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.workflow.bizflow.graph.model.BOTPRelationParamData;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.SelectedRowData;

public class BusinessKeyEntryBillRelationBuilder
		extends BusinessKeyBillRelationBuilder<BusinessKeyEntryRelationGraphProvider, BFRowId, BFRowLinkUpNode, BFRowLinkDownNode> {
	public BusinessKeyEntryBillRelationBuilder(BusinessKeyEntryRelationGraphProvider provider) {
		super(provider);
	}

	/**
	 * 选中数据为分录，初始下游单据关系
	 *
	 * @param paramData 构建业务流单据关系所需信息
	 * @param current   当前单据节点
	 */
	@Override
	protected void initBillLinkDownRelation(BOTPRelationParamData paramData, BillRelation current) {
		SelectedRowData rowData = provider.getRowData();
		//查询关联单据信息，构建通过下游关系查询业务流单据关系的完整信息。
		BusinessFlowDataService service = new BusinessFlowDataService();
		Long[] srcBillIds = new Long[]{rowData.getPrimaryKeyValue()};
		// Only the selected entry ids are passed, so only those rows' downstream links are loaded.
		Long[] srcEntryIds = rowData.getEntryPrimaryKeyValues().toArray(new Long[0]);
		//获取当前分录下游的单据数据集合
		List<BFRowLinkDownNode> downNodes = service.loadLinkDownNodes(this.billEntityNumber, rowData.getEntryEntityKey(), srcBillIds, srcEntryIds, null);
		if (downNodes == null || downNodes.isEmpty()) {
			return;
		}
		Map<String, BillRelation> map = new HashMap<String, BillRelation>(downNodes.size());
		for (BFRowLinkDownNode linkDownNode : downNodes) {
			BFRowId row = linkDownNode.getRowId();
			// The key of each returned row is mapped to current, so later rows with the same main
			// table id and bill id reuse the current node.
			String key = getUniqueKey(row.getMainTableId(), row.getBillId());
			BillRelation value = map.get(key);
			//单据为根节点，设置关系Map缓存
			if (value == null) {
				map.put(key, current);
			}
			//获取当前节点的下游数据集合
			Map<BFRowId, BFRowLinkDownNode> tnodes = linkDownNode.getTNodes();
			//初始化当前节点的下游关系
			initLinkDownRelation(current, tnodes, map, paramData);
		}
	}

	/**
	 * 初始化当前节点的下游关系
	 *
	 * @param parent    当前单据节点
	 * @param tnodes    当前业务流节点的下游节点集合
	 * @param cache     已创建的单据节点缓存
	 * @param paramData 构建业务流单据关系所需信息
	 */
	private void initLinkDownRelation(BillRelation parent, Map<BFRowId, BFRowLinkDownNode> tnodes, Map<String, BillRelation> cache, BOTPRelationParamData paramData) {
		if (tnodes == null || tnodes.isEmpty()) {
			return;
		}
		Map<String, BillRelation> relationMap = paramData.getRelationMap();
		for (Map.Entry<BFRowId, BFRowLinkDownNode> entry : tnodes.entrySet()) {
			BFRowId row = entry.getKey();
			BFRowLinkDownNode downNode = entry.getValue();
			String key = getUniqueKey(row.getMainTableId(), row.getBillId());
			BillRelation child = cache.get(key);
			if (child == null) {
				// Created once per bill and also put in paramData's relation map, so the node is
				// shared with the rest of the build.
				child = provider.createBillRelation(row, paramData.getEntityMap());
				cache.put(key, child);
				relationMap.put(child.getUniqueKey(), child);
			}
			//设置该节点为当前节点的下游数据
			if (!parent.getTargets().contains(child)) {
				parent.getTargets().add(child);
			}
			//递归调用，处理所有的下游关系单据数据
			initLinkDownRelation(child, downNode.getTNodes(), cache, paramData);
		}
	}

	private String getUniqueKey(Long mainTableId, Long billId) {
		// Example: main table id 12 and bill id 345 give "12_345".
		return String.format("%s_%s", mainTableId, billId);
	}

}
