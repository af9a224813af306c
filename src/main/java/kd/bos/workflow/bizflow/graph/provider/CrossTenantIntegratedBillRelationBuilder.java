/*
 * Specializes the integrated builder for cross-tenant graphs. The BOTP walk is still done by the
 * wrapped inner builder. Bill-to-voucher lookups go to a CrossTenantVoucherDataProvider, and each
 * voucher node created is stamped with that provider's tenant and account.
 */
package kd.bos.workflow.bizflow.graph.provider;

import java.util.Map;
import java.util.Set;

import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.provider.voucher.CrossTenantVoucherDataProvider;

public class CrossTenantIntegratedBillRelationBuilder
        extends IntegratedBillRelationBuilder<CtBFRowId, CtBFRowLinkUpNode, CtBFRowLinkDownNode> {
    /**
     * One instance both answers the voucher lookup and supplies the tenant and account stamped on
     * the voucher nodes.
     */
    private CrossTenantVoucherDataProvider crossTenantVoucherDataProvider;

    public CrossTenantIntegratedBillRelationBuilder(
            BusinessKeyBillRelationBuilder<?, CtBFRowId, CtBFRowLinkUpNode, CtBFRowLinkDownNode> innerBuilder) {
        super(innerBuilder);
        this.crossTenantVoucherDataProvider = new CrossTenantVoucherDataProvider();
    }

    @Override
    protected Map<Long, Set<Long>> getBillVouchers(String entityNumber, Set<Long> ids) {
        return crossTenantVoucherDataProvider.getBillVouchers(entityNumber, ids);
    }

    @Override
    protected BillRelation createVoucherBillRelation(String voucherId, Map<String, String> entityMap) {
        // The base node is built by the inner builder for entity gl_voucher. Only the tenant and
        // account are added here.
        BillRelation voucher = super.createVoucherBillRelation(voucherId, entityMap);
        voucher.setTenantId(crossTenantVoucherDataProvider.getTenantId());
        voucher.setAccountId(crossTenantVoucherDataProvider.getAccountId());
        return voucher;
    }
}
