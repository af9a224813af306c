/*
 * Supplies the abstract relation-graph provider with same-tenant BOTP data. It loads one bill's
 * upstream and downstream link nodes through BFTrackerServiceHelper, exposes each node's source or
 * target children, and turns a BFRowId row into a BillRelation or StackedBillRelation. The parent
 * drives the graph walk; this class only answers its hooks, and it resolves a row's entity number
 * from the table definition of the row's main table.
 */
package kd.bos.workflow.bizflow.graph.provider;

import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.util.BizFlowUtil;

/**
 * 主键关系图获取器
 */
public class BusinessKeyRelationGraphProvider
        extends AbstractBusinessKeyRelationGraphProvider<BFRowId, BFRowLinkUpNode, BFRowLinkDownNode> {

    public BusinessKeyRelationGraphProvider(String billEntityNumber, String billPrimaryKey) {
        super(billEntityNumber, billPrimaryKey);
    }

    @Override
    protected Map<Long, BFRowLinkDownNode> getBillLinkDownNodes(String entityNumber, String businessKey) {
        // Queries by the constructor's billEntityNumber and billPrimaryKey fields, so the two
        // arguments are not read here. billPrimaryKey must parse as a long, or Long.valueOf throws
        // NumberFormatException.
        return BFTrackerServiceHelper.loadBillLinkDownNodes(billEntityNumber, new Long[]{Long.valueOf(billPrimaryKey)}, false);
    }

    @Override
    protected Map<Long, BFRowLinkUpNode> getBillLinkUpNodes(String entityNumber, String businessKey) {
        // Upstream counterpart of the call above, with the same keys and the same parsing
        // precondition.
        return BFTrackerServiceHelper.loadBillLinkUpNodes(billEntityNumber, new Long[]{Long.valueOf(billPrimaryKey)}, false);
    }

    @Override
    protected Map<BFRowId, BFRowLinkDownNode> getTargetNodes(BFRowLinkDownNode linkDownNode) {
        // Hands back the node's own child map unfiltered, so the parent moves downstream one BOTP
        // hop at a time.
        return linkDownNode.getTNodes();
    }

    @Override
    protected Map<BFRowId, BFRowLinkUpNode> getSourceNodes(BFRowLinkUpNode linkUpNode) {
        return linkUpNode.getSNodes();
    }

    @Override
    protected BillRelation createBillRelation(BFRowId row, Map<String, String> entityMap) {
        BillRelation relation = super.createBillRelation();

        String businessKey = getBusinessKey(row);
        // The entity number is resolved through the row's main table definition, not read from the
        // row directly.
        String entityNumber = getEntityNumberFromRow(row);

        relation.setBusinessKey(businessKey);
        relation.setEntityNumber(entityNumber);
        // The unique key pairs the entity number and business key set just above, so the graph's
        // relation map can find this node by that pair.
        relation.setUniqueKey(entityNumber, businessKey);
        relation.setEntityName(BizFlowUtil.getEntityName(entityMap, entityNumber));

        return relation;
    }

    @Override
    protected StackedBillRelation createStackedBillRelation(BFRowId row, List<String> stackedBillIds, Map<String, String> entityMap) {
        String entityNumber = getEntityNumberFromRow(row);
        // The parent builds the stacked node from the entity number and the collapsed bill ids.
        // Only the display name is filled in here, looked up in entityMap by entity number.
        StackedBillRelation stacked = super.createStackedBillRelation(entityNumber, stackedBillIds, entityMap);
        stacked.setEntityName(BizFlowUtil.getEntityName(entityMap, entityNumber));
        return stacked;
    }

    @Override
    protected Long getBillIdFromRow(BFRowId row) {
        return row.getBillId();
    }

    @Override
    protected String getEntityNumberFromRow(BFRowId row) {
        // The row carries only its main table id. The parent's getTableDefine maps that id to a
        // definition, which holds the entity number.
        TableDefine tableDefine = getTableDefine(row.getMainTableId());
        return tableDefine.getEntityNumber();
    }

}
