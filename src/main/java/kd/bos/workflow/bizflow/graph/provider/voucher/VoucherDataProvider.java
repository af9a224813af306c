/*
 * Same-tenant variant of the voucher provider: it calls the DAP query service directly and
 * reshapes the entity-to-ids result into the info maps that the base class expects. Row ids use
 * only the table id and bill id, so entity number and name are dropped.
 */
package kd.bos.workflow.bizflow.graph.provider.voucher;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class VoucherDataProvider extends AbstractVoucherDataProvider<BFRowId, BFRowLinkUpNode> {
    
    /**
     * 
     * @param entityNumber
     * @param ids
     * @return map: billId -> voucherIds
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<Long, Set<Long>> getBillVouchers(String entityNumber, Set<Long> ids) {
        // The service result is returned unchanged, including null.
        return (Map<Long, Set<Long>>) DispatchServiceHelper.invokeBizService(
                "fi", "ai", "DapQueryDataService", "getVoucherInfofromBill", 
                new Object[] {entityNumber, ids});
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected Map<String, Map<String, Object>> getDirectSourceBills(Long voucherId) {
        // Returns an empty map rather than null when there are no source bills; the base class
        // treats both the same way.
        Map<String, Map<String, Object>> ret = new HashMap<>();
        Map<String, Set<Long>> srcBillInfoMap = (Map<String, Set<Long>>) DispatchServiceHelper.invokeBizService(
                "fi", "ai", "DapQueryDataService", "getSourceBillInfoByVchId", new Object[] {voucherId});
        if (srcBillInfoMap == null || srcBillInfoMap.isEmpty()) {
            return ret;
        }
        for (Map.Entry<String, Set<Long>> entry : srcBillInfoMap.entrySet()) {
            String entityNumber = entry.getKey();
            Set<Long> ids = entry.getValue();
            Map<String, Object> data = new HashMap<>();
            // Only KEY_IDS is set, so the base class passes a null entity name to createRowId,
            // which this class ignores anyway.
            data.put(KEY_IDS, ids);
            ret.put(entityNumber, data);
        }
        return ret;
    }

    @Override
    protected BFRowLinkUpNode createUpNode(BFRowId rowId, Map<BFRowId, BFRowLinkUpNode> sNodes) {
        BFRowLinkUpNode node = new BFRowLinkUpNode(rowId);
        node.setSNodes(sNodes);
        return node;
    }

    @Override
    protected BFRowId createRowId(String entityNumber, String entityName, Long mainTableId, Long id) {
        // Entity number and name are not part of this row id.
        return new BFRowId(mainTableId, id, mainTableId, id);
    }

    @Override
    protected Map<Long, BFRowLinkUpNode> getBillLinkUpNodes(String entityNumber, Long[] billIds) {
        Map<Long, BFRowLinkUpNode> upNodes = BFTrackerServiceHelper.loadBillLinkUpNodes(entityNumber, billIds, false);
        // Logs a size of 0 when the helper returns null, and the null is still passed on to the
        // caller.
        log.info(String.format("Voucher loadBillLinkUpNodes: entityNumber: %s, size: %s", 
                entityNumber, upNodes != null ? upNodes.size() : 0));
        return upNodes;
    }

}
