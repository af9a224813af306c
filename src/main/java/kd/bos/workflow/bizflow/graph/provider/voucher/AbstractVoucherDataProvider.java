/*
 * Builds the upstream link tree of a voucher. getVoucherUpNodes asks the subclass for the
 * voucher's direct source bills, grouped by entity number. It loads each bill's own upstream link
 * nodes through the subclass and looks up each entity's main table id in the metadata database. It
 * then hangs one child node per source bill under a root node for the voucher. R and N are the
 * row-id and node types that subclasses create, and getBillVouchers gives subclasses the reverse
 * lookup from bill to vouchers.
 */
package kd.bos.workflow.bizflow.graph.provider.voucher;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.BillCirculateRelationConstants;

public abstract class AbstractVoucherDataProvider<R, N> {
    
    protected static final String KEY_IDS = "ids";
    protected static final String KEY_DATA = "data";
    protected static final String KEY_ENTITYNAME = "entityName";
    
    protected Log log = LogFactory.getLog(getClass());

    @SuppressWarnings("unchecked")
    public Set<String> getDAPSupportedEntityNumbers() {
        // Asks the fi/ai DAP query service which entity numbers it can build vouchers from; the
        // unchecked result is logged and returned without a null check.
        Set<String> entityNumbers = (Set<String>) DispatchServiceHelper.invokeBizService("fi", "ai",
                "DapQueryDataService", "getCanBuildVoucherBillNames", new Object[] {});
        log.info(String.format("invoke fi-ai-DapQueryDataService-getCanBuildVoucherBillNames: %s", entityNumbers));
        return entityNumbers;
    }
    
    public N getVoucherUpNodes(Long voucherId) {
        Map<String, Map<String, Object>> entityBillIdMap = null;
        // A failure while fetching source bills is logged and handled like having no source bills,
        // so the caller gets null instead of an exception.
        try {
            entityBillIdMap = getDirectSourceBills(voucherId);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
        if (entityBillIdMap == null || entityBillIdMap.isEmpty()) {
            return null;
        }
        log.info(String.format("invoke DapService getVoucherSourceBillInfo, entityNumbers: %s", entityBillIdMap.keySet()));
        Map<Long, N> relMap = new HashMap<>();
        // First pass: one link-node load per entity, skipping entities with no ids; all results
        // share one map keyed by bill id, so a bill id repeated across entities keeps the node of
        // the entity iterated last.
        for (Map.Entry<String, Map<String, Object>> entry : entityBillIdMap.entrySet()) {
            String entityNumber = entry.getKey();
            Map<String, Object> info = entry.getValue();
            Set<Long> billIds = (Set<Long>) info.get(KEY_IDS);
            if (billIds == null || billIds.isEmpty()) {
                continue;
            }
            Map<Long, N> val = getBillLinkUpNodes(entityNumber, billIds.toArray(new Long[0]));
            if (val != null) {
                relMap.putAll(val);
            }
        }
        // The metadata lookup covers every returned entity number, including those skipped above
        // for having no ids.
        Map<String, Long> entityTableIdMap = getEntityNumberTableIdMap(entityBillIdMap.keySet());
        
        Map<R, N> sNodes = new HashMap<>(entityBillIdMap.size() * 10);
        for (Map.Entry<String, Map<String, Object>> entry : entityBillIdMap.entrySet()) {
            String entityNumber = entry.getKey();
            Map<String, Object> info = entry.getValue();
            Set<Long> ids = (Set<Long>) info.get(KEY_IDS);
            if (ids == null) {
                continue;
            }
            String entityName = (String) info.get(KEY_ENTITYNAME);
            for (Long id : ids) {
                // An entity with no metadata row gets table id 0, so its row ids are built with 0L
                // instead of null.
                Long mainTableId = entityTableIdMap.get(entityNumber);
                R rowId = createRowId(entityNumber, entityName, mainTableId != null ? mainTableId : 0L, id);
                // A bill with no loaded link node still becomes a leaf with an empty child map, so
                // every source bill id appears under the voucher.
                N node = relMap.get(id);
                if (node == null) {
                    node = createUpNode(rowId, new HashMap<>());
                }
                sNodes.put(rowId, node);
            }
        }
        
        // The root uses the fixed voucher entity number and table id with an empty name, and its
        // children are all the source bill nodes built above.
        R rowId = createRowId(BillCirculateRelationConstants.ENTITYNUMBER_VOUCHER, "", BillCirculateRelationConstants.TABLEID_VOUCHER, voucherId);
        return createUpNode(rowId, sNodes);
    }
    
    /**
     * Returns entity number to FTABLEID for metadata rows whose FID and FENTITYKEY are both in the
     * given set; for set {a,b,c} the SQL gets "?,?,?" twice and params is [a,b,c,a,b,c].
     */
    private Map<String, Long> getEntityNumberTableIdMap(Set<String> entityNumbers) {
        StringBuilder numbers = new StringBuilder();
        int i = 0, size = entityNumbers.size();
        // the same entity numbers are bound to both IN lists
        Object[] params = new Object[size * 2];
        for (Iterator<String> iterator = entityNumbers.iterator(); iterator.hasNext();) {
            String entityNumber = iterator.next();
            numbers.append("?");
            params[i] = entityNumber;
            params[size + i] = entityNumber;
            // The post-increment compares the old index, so a comma follows every placeholder
            // except the last.
            if (i++ < size - 1) {
                numbers.append(",");
            }
        }
        String sql = String.format("SELECT FID, FTABLEID FROM T_META_ENTITYINFO "
                + "WHERE FID IN (%s) AND FENTITYKEY IN (%s);", numbers, numbers);
        return DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Map<String, Long>>() {
            @Override
            public Map<String, Long> handle(ResultSet rs) throws Exception {
                Map<String, Long> map = new HashMap<>(16);
                while (rs.next()) {
                    // If two rows share an FID, the later row's table id wins.
                    map.put(rs.getString("FID"), rs.getLong("FTABLEID"));
                }
                return map;
            }
        });
    }
    
    public abstract Map<Long, Set<Long>> getBillVouchers(String entityNumber, Set<Long> ids);
    
    protected abstract N createUpNode(R rowId, Map<R, N> sNodes);
    
    protected abstract R createRowId(String entityNumber, String entityName, Long mainTableId, Long id);
    
    /**
     * Contract: entity number to an info map holding a Set<Long> under KEY_IDS and optionally a
     * name under KEY_ENTITYNAME; null or empty means no source bills.
     */
    protected abstract Map<String, Map<String, Object>> getDirectSourceBills(Long voucherId);
    
    /**
     * Contract: bill id to that bill's upstream node; a null result is skipped by the caller.
     */
    protected abstract Map<Long, N> getBillLinkUpNodes(String entityNumber, Long[] billIds);
}
