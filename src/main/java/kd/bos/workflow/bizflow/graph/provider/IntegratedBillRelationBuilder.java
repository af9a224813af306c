/*
 * Wraps a BusinessKeyBillRelationBuilder. After the inner builder produces the BOTP graph, the
 * same BOTPRelationParamData is enriched in place with voucher nodes from DAP. Bills whose entity
 * takes part in an enabled custom card relation are also flagged. Two maps in the param data are
 * shared state that both steps read and modify: relationMap, keyed by entity number and bill id,
 * and entityBillMap, from entity number to bill ids. Only the inner builder's roots are returned;
 * the enrichment is visible through the mutated nodes.
 */
package kd.bos.workflow.bizflow.graph.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.graph.model.BOTPRelationParamData;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.provider.voucher.VoucherDataProvider;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 整合的单据关系构建者，主要功能：
 * 1、封装 BOTP 的关系数据。
 * 2、封装 DAP 的数据。
 * 3、封装自定义卡片的单据关系。
 */
public class IntegratedBillRelationBuilder<R, U, D> {

    /**
     * 凭证数据提供者
     */
    private VoucherDataProvider voucherDataProvider;

    /**
     * 内部的单据关系构建者
     */
    private BusinessKeyBillRelationBuilder<?, R, U, D> innerBuilder;

    /**
     * The logger is named after the runtime class, so subclasses log under their own name.
     */
    private Log log = LogFactory.getLog(getClass());

    public IntegratedBillRelationBuilder(BusinessKeyBillRelationBuilder<?, R, U, D> innerBuilder) {
        this.innerBuilder = innerBuilder;
        this.voucherDataProvider = new VoucherDataProvider();
    }

    /**
     * 构建单据关系，并补充凭证和自定义关联信息
     */
    protected List<BillRelation> buildBillRelation(BOTPRelationParamData paramData, BillRelation current) {

        // The BOTP walk must run first. It fills relationMap and entityBillMap, which both
        // enrichment steps read.
        List<BillRelation> roots = innerBuilder.buildBillRelation(paramData, current);

        // Enrichment only adds targets and flags to existing nodes, so the list of roots stays the
        // one produced above.
        loadOtherBillRelations(paramData, current);

        return roots;
    }

    private void loadOtherBillRelations(BOTPRelationParamData paramData, BillRelation current) {
        // Each step is isolated. An exception while loading DAP vouchers is logged and the
        // custom-relation flagging still runs. No failure reaches the caller, who then gets a
        // graph with less enrichment.
        try {
            initDAPRelations(paramData);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
        //初始化自定义关联
        try {
            initCardCustomRelation(paramData);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 将 DAP 数据封装入关系 map 中
     */
    private void initDAPRelations(BOTPRelationParamData paramData) {
        Map<String, BillRelation> relationMap = paramData.getRelationMap();
        Map<String, Set<String>> entityBillMap = paramData.getEntityBillMap();

        // Voucher ids already in the graph are kept. The set is written back at the end even when
        // it was created here.
        Set<String> vouchers = entityBillMap.get("gl_voucher");
        if (vouchers == null) {
            vouchers = new HashSet<>(16);
        }

        Set<String> entityNumbers = getDAPSupportedEntityNumbers();

        for (Map.Entry<String, Set<String>> entityEntry : entityBillMap.entrySet()) {
            String entityNumber = entityEntry.getKey();
            // Only entities the voucher provider reports as DAP-supported are queried, and empty
            // bill sets are skipped before any lookup.
            if (!entityNumbers.contains(entityNumber)) {
                continue;
            }

            Set<String> billIds = entityEntry.getValue();
            if (billIds.isEmpty()) {
                continue;
            }
            Map<String, StackedBillRelation> idRelationMap = new HashMap<>(16);

            Set<Long> ids = new HashSet<>(billIds.size());
            for (String billId : billIds) {
                String uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, billId);

                BillRelation relation = relationMap.get(uniqueKey);
                // A stacked node stands for several collapsed bills. Each of its ids is queried
                // and mapped to the node in idRelationMap, because DAP answers per real bill id
                // while relationMap holds only the stacked key. Example: a stacked node for bills
                // 11 and 12 queries both, and maps "11" and "12" to that same node.
                if (relation instanceof StackedBillRelation) {
                    StackedBillRelation stackedRelation = (StackedBillRelation)relation;
                    List<String> stackedBillIds = stackedRelation.getStackedBusKeys();
                    for (String id : stackedBillIds) {
                        ids.add(Long.valueOf(id));
                        idRelationMap.put(id, stackedRelation);
                    }
                } else {
                    ids.add(Long.valueOf(billId));
                }
            }

            // A failed or empty lookup skips only this entity; the remaining entities are still
            // processed.
            Map<Long, Set<Long>> ret = null;
            try {
                ret = getBillVouchers(entityNumber, ids);
            } catch (Exception e) {
                log.error(WfUtils.getExceptionStacktrace(e));
            }
            if (ret == null || ret.isEmpty()) {
                continue;
            }
            log.info(String.format("invoke fi-ai-DapQueryDataService-getVoucherInfo: %s, entityNumber: %s",
                    ret.size(), entityNumber));
            for (Map.Entry<Long, Set<Long>> entry : ret.entrySet()) {
                String businessKey = String.valueOf(entry.getKey());
                BillRelation relation = relationMap.get(BizFlowGraphUtil.getUniqueKey(entityNumber, businessKey));
                // Falls back to the stacked node when the returned bill id has no node of its own.
                if (relation == null) {
                    relation = idRelationMap.get(businessKey);
                }
                Set<Long> voucherIds = entry.getValue();
                List<BillRelation> voucherRels = new ArrayList<>(voucherIds.size());
                for (Long id : voucherIds) {
                    String voucherId = String.valueOf(id);
                    String uniqueKey = BizFlowGraphUtil.getUniqueKey("gl_voucher", voucherId);
                    BillRelation voucher = relationMap.get(uniqueKey);
                    // Only vouchers not already present are created. A voucher already in the graph
                    // is reused and still linked to this bill.
                    if (voucher == null) {
                        voucher = createVoucherBillRelation(voucherId, paramData.getEntityMap());
                        relationMap.put(uniqueKey, voucher);
                        vouchers.add(voucherId);
                    }
                    // A voucher already among this bill's targets is not added again. When no node
                    // was found for the bill, the list is still filled but is then dropped.
                    if (relation == null || !relation.getTargets().contains(voucher)) {
                        voucherRels.add(voucher);
                    }
                }

                if (relation != null && !voucherRels.isEmpty()) {
                    relation.getTargets().addAll(voucherRels);
                }
            }

        }

        // Stores the voucher id set back, creating the gl_voucher entry when there was none, so
        // callers see every voucher node added.
        entityBillMap.put("gl_voucher", vouchers);
    }

    /**
     * Overridable hooks. By default they use the same-tenant VoucherDataProvider and the inner
     * builder's createBillRelation with entity gl_voucher. Subclasses may change the data source
     * or decorate the voucher nodes.
     */
    protected Set<String> getDAPSupportedEntityNumbers() {
        return voucherDataProvider.getDAPSupportedEntityNumbers();

    }

    protected Map<Long, Set<Long>> getBillVouchers(String entityNumber, Set<Long> ids) {
        return voucherDataProvider.getBillVouchers(entityNumber, ids);
    }

    protected BillRelation createVoucherBillRelation(String voucherId, Map<String, String> entityMap) {
        return innerBuilder.createBillRelation("gl_voucher", voucherId, entityMap);
    }

    /**
     * 初始化自定义关联
     */
    private void initCardCustomRelation(BOTPRelationParamData paramData) {
        Map<String, BillRelation> relationMap = paramData.getRelationMap();
        Map<String, Set<String>> entityBillMap = paramData.getEntityBillMap();
        Set<String> entityNumbers = entityBillMap.keySet();
        WorkflowService workflowService = ServiceFactory.getService(WorkflowService.class);
        RepositoryService service = workflowService.getRepositoryService();
        // Selects enabled relation models of any type other than botp or dap whose source or
        // target bill is an entity in the graph. Only the srcbill and targetbill fields are
        // loaded.
        QFilter[] filters = new QFilter[]{
                new QFilter("enable", "=", Boolean.TRUE),
                // BOTP关联和DAP凭证关联跳过
                new QFilter("relationtype", "not in", new String[]{"botp", "dap"}),
                new QFilter("srcbill", "in", entityNumbers).or(new QFilter("targetbill", "in", entityNumbers))
        };
        String fields = String.format("%s,%s", "srcbill", "targetbill");
        // 通过卡片关联计算看是哪些单据参与了
        List<BillRelationModelEntity> relationModels =
                service.findEntitiesByFilters("bpm_billrelationmodel", filters, fields, null);
        if (relationModels.isEmpty()) {
            return;
        }
        // Both ends of each model are collected, so an entity counts whether it is the source or
        // the target.
        Set<String> hasCustomRelationEntities = new HashSet<>(relationModels.size());
        for (BillRelationModelEntity relationModel : relationModels) {
            hasCustomRelationEntities.add(relationModel.getSrcbill());
            hasCustomRelationEntities.add(relationModel.getTargetbill());
        }
        for (Map.Entry<String, Set<String>> entry : entityBillMap.entrySet()) {
            String entity = entry.getKey();
            Set<String> ids = entry.getValue();
            if (!hasCustomRelationEntities.contains(entity)) {
                continue;
            }
            // Every bill of a matching entity is flagged. Each id is expected to have a node in
            // relationMap under its unique key.
            for (String id : ids) {
                BillRelation rel = relationMap.get(BizFlowGraphUtil.getUniqueKey(entity, id));
                rel.setHasCustomRelation(true);
            }
        }

    }
}
