/*
 * Cross-tenant variant of the voucher provider: the cross-tenant DAP service methods return the
 * tenant and account ids together with the data, and these are kept in fields. createRowId and
 * getBillLinkUpNodes read those fields, so a service call must run first on the same instance;
 * getVoucherUpNodes does this by calling getDirectSourceBills before either. Each successful call
 * overwrites the stored ids, so an instance reflects only its latest response.
 */
package kd.bos.workflow.bizflow.graph.provider.voucher;

import java.util.Map;
import java.util.Set;

import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class CrossTenantVoucherDataProvider extends AbstractVoucherDataProvider<CtBFRowId, CtBFRowLinkUpNode> {
    
    private String tenantId;
    private String accountId;
    
    /**
     * Getter method for the instance variable {@link #tenantId}
     *
     * @return instance variable tenantId
     */
    public String getTenantId() {
        return tenantId;
    }

    /**
     * Getter method for the instance variable {@link #accountId}
     *
     * @return instance variable accountId
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * 
     * @param entityNumber
     * @param ids
     * @return map: billId -> voucherIds
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Set<Long>> getBillVouchers(String entityNumber, Set<Long> ids) {
        // The response carries its data under KEY_DATA plus tenantId and accountId keys.
        Map<String, Object> ret = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "fi", "ai", "DapQueryDataService", "getVoucherInfofromBillCrossTenant", 
                new Object[] {entityNumber, ids});
        if (ret == null || ret.isEmpty()) {
            // On a null or empty response the stored tenant and account stay as they were.
            return null;
        }
        Map<Long, Set<Long>> vouchers = (Map<Long, Set<Long>>) ret.get(KEY_DATA);
        tenantId = (String) ret.get("tenantId");
        accountId = (String) ret.get("accountId");
        return vouchers;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected Map<String, Map<String, Object>> getDirectSourceBills(Long voucherId) {
        Map<String, Object> ret = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "fi", "ai", "DapQueryDataService", "getSourceBillInfoByVchIdCrossTenant", 
                new Object[]{voucherId});
        if (ret == null || ret.isEmpty()) {
            return null;
        }
        Map<String, Map<String, Object>> directSrcBills = (Map<String, Map<String, Object>>) ret.get(KEY_DATA);
        // The ids are stored for the row-id and link-node calls that the base class makes next.
        tenantId = (String) ret.get("tenantId");
        accountId = (String) ret.get("accountId");
        return directSrcBills;
    }

    @Override
    protected CtBFRowLinkUpNode createUpNode(CtBFRowId rowId, Map<CtBFRowId, CtBFRowLinkUpNode> sNodes) {
        CtBFRowLinkUpNode node = new CtBFRowLinkUpNode(rowId);
        node.setSNodes(sNodes);
        return node;
    }

    @Override
    protected CtBFRowId createRowId(String entityNumber, String entityName, Long mainTableId, Long id) {
        // Tenant and account come from the latest service response; the table id and bill id are
        // each passed twice, as in the same-tenant BFRowId.
        CtBFRowId rowId = new CtBFRowId(tenantId, accountId, mainTableId, id, mainTableId, id);
        rowId.setMainEntityKey(entityNumber);
        rowId.setMainEntityName(entityName);
        return rowId;
    }

    @Override
    protected Map<Long, CtBFRowLinkUpNode> getBillLinkUpNodes(String entityNumber, Long[] billIds) {
        // Loads link nodes inside the tenant and account of the latest response, with the same
        // false flag as the same-tenant variant.
        return  CtBillLkServiceHelper.loadBillLinkUpNodes(tenantId, accountId, entityNumber, billIds, false);
    }
    
}
