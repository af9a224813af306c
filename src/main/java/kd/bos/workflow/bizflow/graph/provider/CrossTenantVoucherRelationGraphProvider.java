/*
 * Builds a cross-tenant graph limited to a bill's upstream links, as found by the cross-tenant
 * voucher data provider. Downstream loading is turned off. The upstream map holds at most the
 * single node that provider returns for the inherited billId.
 */
package kd.bos.workflow.bizflow.graph.provider;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.workflow.bizflow.graph.provider.voucher.CrossTenantVoucherDataProvider;

public class CrossTenantVoucherRelationGraphProvider extends CrossTenantBusinessKeyRelationGraphProvider {
    private CrossTenantVoucherDataProvider dataProvider;

    public CrossTenantVoucherRelationGraphProvider(String billEntityNumber, String billPrimaryKey) {
        super(billEntityNumber, billPrimaryKey);
        dataProvider = new CrossTenantVoucherDataProvider();
    }

    @Override
    protected Map<Long, CtBFRowLinkDownNode> getBillLinkDownNodes(String entityNumber, String businessKey) {
        // 只需关联上游单据
        return null;
    }

    @Override
    protected Map<Long, CtBFRowLinkUpNode> getBillLinkUpNodes(String entityNumber, String businessKey) {
        Map<Long, CtBFRowLinkUpNode> result = new HashMap<>();

        // Both arguments are ignored; the inherited billId is used instead. When the provider
        // returns nothing, an empty map is returned, not null.
        CtBFRowLinkUpNode upNode = dataProvider.getVoucherUpNodes(billId);
        if (upNode != null) {
            result.put(billId, upNode);
        }

        return result;
    }

}
