/*
 * Same-tenant provider limited to a bill's upstream links from the voucher data provider. No
 * downstream links are loaded. The upstream map holds the single node found for the inherited
 * billId, or is null when there is none.
 */
package kd.bos.workflow.bizflow.graph.provider;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.workflow.bizflow.graph.provider.voucher.VoucherDataProvider;

/**
 * 只需要查询单据和凭证的关系，无需查询botp关系
 */
public class VoucherRelationGraphProvider extends BusinessKeyRelationGraphProvider {
    private VoucherDataProvider dataProvider;

    public VoucherRelationGraphProvider(String billEntityNumber, String billPrimaryKey) {
        super(billEntityNumber, billPrimaryKey);
        dataProvider = new VoucherDataProvider();
    }

    @Override
    protected Map<Long, BFRowLinkDownNode> getBillLinkDownNodes(String entityNumber, String businessKey) {
        // 只需关联上游单据
        return null;
    }

    @Override
    protected Map<Long, BFRowLinkUpNode> getBillLinkUpNodes(String entityNumber, String businessKey) {
        // Both arguments are ignored; the lookup is by the inherited billId only.
        Map<Long, BFRowLinkUpNode> result = new HashMap<>();

        BFRowLinkUpNode upNode = dataProvider.getVoucherUpNodes(billId);
        // When no upstream node exists, the parent receives null here rather than an empty map,
        // unlike the cross-tenant variant.
        if (upNode == null) {
            return null;
        }

        result.put(billId, upNode);

        return result;
    }
}
