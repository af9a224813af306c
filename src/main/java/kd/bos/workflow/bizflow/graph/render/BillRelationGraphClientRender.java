/*
 * Turns the bill relation tree into a nested tree of graph cells for client-side rendering.
 * initBillRelations keeps a copy of the relation map, then afterInitBillRelations builds cells
 * recursively from the root through createGraphCell and sets the root cell on the graph data, so
 * initBillRelations must run first.
 */
package kd.bos.workflow.bizflow.graph.render;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.bizflow.graph.model.BillCardPlugin;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphCell;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

/**
 * 客户端样式渲染
 */

public class BillRelationGraphClientRender extends AbstractBillRelationGraphRender {

    /**
     * Snapshot of the relation map taken after the superclass has processed it; it stays null
     * until initBillRelations runs.
     */
    private Map<String , BillRelation> relationMap;

    public BillRelationGraphClientRender(int stackLimit , String permstrategy){
        super(stackLimit,permstrategy);
    }


    @Override
    protected void initBillRelations(BillRelation root, Map<String, BillRelation> relMap, Set<String> recalculates) {
        super.initBillRelations(root, relMap, recalculates);
        relationMap = new HashMap<>(relMap);
    }

    @Override
    protected void afterInitBillRelations(BillRelation root, BillRelationGraphData graphData, Map<String, BillRelation> relMap,Map<String, BillCardPlugin> pluginMap){
        super.afterInitBillRelations(root,graphData,relMap,pluginMap);
        Map<String, BillRelation> nodeRelationMap = getNodeRelationMap(relationMap);
        BillRelationGraphCell rootCell = createGraphCell(root, nodeRelationMap,pluginMap);
        graphData.setGraphRoot(rootCell);
    }


    /**
     * Builds the cell for one relation, then depth first the cells of its targets; a null relation
     * yields null, and null children are left out of the target list.
     */
    private BillRelationGraphCell createGraphCell(BillRelation relation, Map<String, BillRelation> nodeRelationMap,Map<String, BillCardPlugin> pluginMap) {
        if (relation == null) {
            return null;
        }
        String nodeId = relation.getResourceId();
        BillRelationGraphCell graphCell = new BillRelationGraphCell(nodeId);
        if (relation instanceof StackedBillRelation) {//堆叠卡片
            graphCell.setType("stackedCard");
        } else {//普通卡片
            graphCell.setType("billCard");
        }
        graphCell.setDatas(relation.getDatas());
        // The cell is marked current only when the relation's unique key matches the key built
        // from the current entity number and business key.
        if(BizFlowGraphUtil.getUniqueKey(currentEntityNumber , currentBusinessKey).equals(relation.getUniqueKey())){
            graphCell.setCurrent(true);
        }
        graphCell.setStatus(relation.getStatus());
        graphCell.setVirtual(relation.isVirtual());
        BillCardPlugin cardPlugin = pluginMap.get(relation.getEntityNumber());
        // The status plugin is set only when a plugin exists for the relation's entity number and
        // its push-status value is valid.
        if (cardPlugin != null && ExternalInterfaceUtil.isValidValue(cardPlugin.getPushStatusPlugin())) {
            graphCell.setStausPlugin(cardPlugin.getPushStatusPlugin());
        }
        List<BillRelation> targets = relation.getTargets();
        // A leaf returns here, so its target list is never set.
        if (targets.isEmpty()) {
            return graphCell;
        }
        List<BillRelationGraphCell> targetCells = new ArrayList<>(targets.size());
        for (BillRelation target : targets) {
            BillRelationGraphCell targetCell = createGraphCell(target, nodeRelationMap , pluginMap);
            if (targetCell != null) {
                targetCells.add(targetCell);
            }
        }
        graphCell.setTargets(targetCells);

        return graphCell;
    }
}
