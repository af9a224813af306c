/*
 * Adapts the abstract relation-graph provider to cross-tenant BOTP links. Link nodes are loaded
 * through CtBillLkServiceHelper using the tenant and account of the request that created the
 * provider. Each relation built records the row's own tenant, account and entity name. While
 * walking sources or targets, rows whose sync model is MIRROR are not kept; their children are
 * pulled up in their place, recursively. Voucher enrichment is handed to a
 * CrossTenantIntegratedBillRelationBuilder.
 */
package kd.bos.workflow.bizflow.graph.provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ctbotp.constants.SyncModelEnum;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;

public class CrossTenantBusinessKeyRelationGraphProvider
        extends AbstractBusinessKeyRelationGraphProvider<CtBFRowId, CtBFRowLinkUpNode, CtBFRowLinkDownNode> {
    /**
     * Tenant and account of the creating request. Both stay null when no RequestContext is bound,
     * and they are passed unchanged to every link-node load.
     */
    private String tenantId;
    private String accountId;

    public CrossTenantBusinessKeyRelationGraphProvider(String billEntityNumber, String billPrimaryKey) {
        super(billEntityNumber, billPrimaryKey);
        // Read once at construction, so later loads do not consult the request context again.
        initTenantInfo();
    }

    private void initTenantInfo() {
        RequestContext context = RequestContext.get();
        if (context == null) {
            return;
        }
        this.tenantId = context.getTenantId();
        this.accountId = context.getAccountId();
    }

    @Override
    protected BillRelation createBillRelation(CtBFRowId row, Map<String, String> entityMap) {
        BillRelation relation = super.createBillRelation();

        String entityNumber = getEntityNumberFromRow(row);
        String businessKey = getBusinessKey(row);

        relation.setEntityNumber(entityNumber);
        relation.setBusinessKey(businessKey);
        relation.setUniqueKey(entityNumber, businessKey);
        // Entity name, tenant and account come from the row, not from entityMap or this provider's
        // fields. This lets a node from another tenant keep that tenant's identity.
        relation.setEntityName(row.getMainEntityName());
        relation.setTenantId(row.getTenantId());
        relation.setAccountId(row.getAccountId());

        return relation;
    }

    @Override
    protected StackedBillRelation createStackedBillRelation(CtBFRowId row,
                                                            List<String> stackedBillIds,
                                                            Map<String, String> entityMap) {
        String entityNumber = getEntityNumberFromRow(row);
        StackedBillRelation stacked = super.createStackedBillRelation(entityNumber, stackedBillIds, entityMap);
        // As for plain relations, the stacked node takes its tenant, account and name from the
        // row.
        stacked.setAccountId(row.getAccountId());
        stacked.setTenantId(row.getTenantId());
        stacked.setEntityName(row.getMainEntityName());

        return stacked;
    }

    @Override
    protected Map<Long, CtBFRowLinkDownNode> getBillLinkDownNodes(String entityNumber, String businessKey) {
        // businessKey must be a numeric string; otherwise Long.valueOf throws
        // NumberFormatException before any load is attempted.
        Long billId = Long.valueOf(businessKey);
        Map<Long, CtBFRowLinkDownNode> ret = CtBillLkServiceHelper.loadBillLinkDownNodes(tenantId, accountId,
                entityNumber, new Long[]{billId}, false);
        if (ret != null) {
            // A non-null result is logged in full as Base64-serialized data at info level. A null
            // result leaves only a debug line and is returned to the parent as null.
            log.info(SerializationUtils.serializeToBase64(ret));
        } else {
            log.debug(String.format("loadBillLinkDownNodes null. %s %s", entityNumber, businessKey));
        }
        return ret;
    }

    @Override
    protected Map<Long, CtBFRowLinkUpNode> getBillLinkUpNodes(String entityNumber, String businessKey) {
        Long billId = Long.valueOf(businessKey);
        Map<Long, CtBFRowLinkUpNode> ret = CtBillLkServiceHelper.loadBillLinkUpNodes(
                tenantId, accountId, entityNumber, new Long[]{billId}, false);
        if (ret != null) {
            // Same logging rule as the downstream load: the full map at info level, or a debug
            // line when the result is null.
            log.info(SerializationUtils.serializeToBase64(ret));
        } else {
            log.debug(String.format("loadBillLinkUpNodes null. %s %s", entityNumber, businessKey));
        }
        return ret;
    }

    @Override
    protected IntegratedBillRelationBuilder<CtBFRowId, CtBFRowLinkUpNode,
            CtBFRowLinkDownNode> createIntegratedRelationBuilder(
            BusinessKeyBillRelationBuilder<?, CtBFRowId, CtBFRowLinkUpNode, CtBFRowLinkDownNode> builder) {
        // Returns the cross-tenant builder, which wraps the given inner builder, so voucher
        // lookups and voucher nodes use cross-tenant data.
        return new CrossTenantIntegratedBillRelationBuilder(builder);
    }

    @Override
    protected Map<CtBFRowId, CtBFRowLinkDownNode> getTargetNodes(CtBFRowLinkDownNode linkDownNode) {
        // Precondition: getTNodes() must return a non-null map, because its size is read before
        // any check.
        Map<CtBFRowId, CtBFRowLinkDownNode> tnodes = linkDownNode.getTNodes();

        Map<CtBFRowId, CtBFRowLinkDownNode> targetNodes = new HashMap<>(tnodes.size());

        for (Map.Entry<CtBFRowId, CtBFRowLinkDownNode> entry : tnodes.entrySet()) {
            CtBFRowId key = entry.getKey();
            CtBFRowLinkDownNode value = entry.getValue();
            // Example: targets A (normal) and B (MIRROR), where B has child C. A is kept, B is
            // dropped, and getTargetNodes(B) is merged in, giving {A, C}. If C were also MIRROR,
            // the recursion would go on to C's children. A later putAll replaces earlier entries
            // that have equal keys.
            if (SyncModelEnum.MIRROR.getValue().equals(key.getSyncModel())) {
                Map<CtBFRowId, CtBFRowLinkDownNode> targets = getTargetNodes(value);
                if (targets != null) {
                    targetNodes.putAll(targets);
                }
            } else {
                targetNodes.put(key, value);
            }
        }

        return targetNodes;
    }

    @Override
    protected Map<CtBFRowId, CtBFRowLinkUpNode> getSourceNodes(CtBFRowLinkUpNode linkUpNode) {
        Map<CtBFRowId, CtBFRowLinkUpNode> snodes = linkUpNode.getSNodes();

        Map<CtBFRowId, CtBFRowLinkUpNode> sourceNodes = new HashMap<>(snodes.size());

        for (Map.Entry<CtBFRowId, CtBFRowLinkUpNode> entry : snodes.entrySet()) {
            CtBFRowId key = entry.getKey();
            CtBFRowLinkUpNode value = entry.getValue();
            // Mirror rows are skipped the same way upstream: their own sources are merged in
            // recursively instead of the mirror row itself.
            if (SyncModelEnum.MIRROR.getValue().equals(key.getSyncModel())) {
                Map<CtBFRowId, CtBFRowLinkUpNode> sources = getSourceNodes(value);
                if (sources != null) {
                    sourceNodes.putAll(sources);
                }
            } else {
                sourceNodes.put(key, value);
            }
        }

        return sourceNodes;
    }

    @Override
    protected Long getBillIdFromRow(CtBFRowId row) {
        return row.getBillId();
    }

    @Override
    protected String getEntityNumberFromRow(CtBFRowId row) {
        // The cross-tenant row carries its main entity key directly, so no table definition lookup
        // is needed, unlike the same-tenant provider.
        return row.getMainEntityKey();
    }
}
