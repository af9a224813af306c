/*
 * Contract for building graph data from a list of bill relations and the current bill.
 */
package kd.bos.workflow.bizflow.graph.render;

import java.util.List;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;

public interface IBillRelationGraphRender {

    @Deprecated
    BillRelationGraphData getBillRelationModel(List<BillRelation> billRelations, String currentEntityNumber, String currentBusinessKey);

    /**
     * Preferred overload, which also takes the permission strategy.
     */
    BillRelationGraphData getBillRelationModel(List<BillRelation> billRelations, String currentEntityNumber, String currentBusinessKey , String permstrategy);
}
