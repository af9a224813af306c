package kd.bos.workflow.bizflow.graph.provider;

import java.util.List;

import kd.bos.workflow.bizflow.graph.model.BillRelation;

/**
 * 关系图获取器接口。
 */
public interface IRelationGraphProvider {
    /**
     * 获取关系图数据。
     */
    List<BillRelation> getBillRelations(boolean includeVoucher);

}
