/*
 * Builds the bill relation graph around one bill. A builder walks linked bills outward from a
 * starting relation and returns one or more roots. The roots are then filled with bill numbers and
 * workflow activity instance ids, looked up in bulk for every collected entity and business key.
 * When several roots come back, roots with the same unique key are merged tree by tree, and
 * shallower trees are lifted under chains of virtual nodes so every root has the same depth.
 * Subclasses fix the row type R and node types U and D through the abstract lookup and conversion
 * hooks.
 */
package kd.bos.workflow.bizflow.graph.provider;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BOTPRelationParamData;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public abstract class AbstractBusinessKeyRelationGraphProvider<R, U, D>
    implements IRelationGraphProvider {

    protected String billEntityNumber;

    protected String billPrimaryKey;

    protected Long billId;

    /**
     * Cache of table definitions by main table id, filled lazily by getTableDefine. It also keeps
     * the fallback entry made after a failed load, so a failing id is tried only once per provider
     * instance.
     */
    private Map<Long, TableDefine> tableDefineMap = new HashMap<>(16);

    protected Log log = LogFactory.getLog(this.getClass());

    /**
     * Long.valueOf throws NumberFormatException when the key is not decimal long text, so a
     * provider can only be made for a numeric bill id.
     */
    public AbstractBusinessKeyRelationGraphProvider(String billEntityNumber, String billPrimaryKey) {
        super();
        this.billEntityNumber = billEntityNumber;
        this.billPrimaryKey = billPrimaryKey;
        this.billId = Long.valueOf(billPrimaryKey);
    }

    @Override
    public List<BillRelation> getBillRelations(boolean loadOtherRelations) {
        String entityNumber = this.billEntityNumber;
        String businessKey = this.billPrimaryKey;
        BOTPRelationParamData paramData = new BOTPRelationParamData();

        BillRelation current =
            createBillRelation(entityNumber, businessKey, paramData.getEntityMap());
        // Registered before building so the builders and the later lookups, which match on unique
        // key, include the starting bill.
        paramData.getRelationMap().put(current.getUniqueKey(), current);

        List<BillRelation> roots = buildBillRelation(paramData, current, loadOtherRelations);

        Map<String, BillRelation> relationMap = paramData.getRelationMap();
        Map<String, Set<String>> entityBillMap = paramData.getEntityBillMap();
        // Enrichment is best effort: an exception is logged and the roots are returned without
        // whatever values were not yet set.
        try {
            setBillRelationBillNo(relationMap, entityBillMap);
            setBillRelationActInstId(relationMap, entityBillMap);
        } catch (Exception e) {
            this.log.error(WfUtils.getExceptionStacktrace(e));
        }

        // A single root is returned as built; several roots are merged by unique key and then
        // levelled to one depth.
        if (roots.size() > 1) {

            return checkAndReplenishVirtualNode(getMergedRoots(roots));
        }

        return roots;
    }

    /**
     * loadOtherRelations picks the integrated builder, which wraps the plain business-key builder;
     * otherwise the plain builder works alone. Either one fills paramData, whose relation and
     * entity-bill maps getBillRelations reads afterwards.
     */
    private List<BillRelation> buildBillRelation(BOTPRelationParamData paramData,
        BillRelation current, boolean loadOtherRelations) {
        BusinessKeyBillRelationBuilder<?, R, U, D> builder = createRelationBuilder();
        if (loadOtherRelations) {
            IntegratedBillRelationBuilder<R, U, D> relationBuilder =
                createIntegratedRelationBuilder(builder);
            return relationBuilder.buildBillRelation(paramData, current);
        } else {
            return builder.buildBillRelation(paramData, current);
        }
    }

    /**
     * Overridable factory so subclasses can supply their own builder; the builder is given this
     * provider.
     */
    protected BusinessKeyBillRelationBuilder<?, R, U, D> createRelationBuilder() {
        return new BusinessKeyBillRelationBuilder<>(this);
    }

    protected IntegratedBillRelationBuilder<R, U, D> createIntegratedRelationBuilder(
        BusinessKeyBillRelationBuilder<?, R, U, D> builder) {
        return new IntegratedBillRelationBuilder<>(builder);
    }

    /**
     * The business key of a row is the decimal text of its bill id; for example, id 1001 gives
     * "1001".
     */
    protected String getBusinessKey(R row) {
        return String.valueOf(getBillIdFromRow(row));
    }

    /**
     * Base factory for plain relations; every relation made here starts with status complete.
     */
    protected BillRelation createBillRelation() {
        BillRelation data = new BillRelation();
        data.setStatus("complete");
        return data;
    }

    /**
     * The unique key is set from the entity number and business key; relationMap and
     * getMergedRoots match relations on that key.
     */
    protected BillRelation createBillRelation(String entityNumber, String businessKey,
        Map<String, String> entityMap) {
        BillRelation relation = createBillRelation();
        relation.setEntityNumber(entityNumber);
        relation.setEntityName(BizFlowUtil.getEntityName(entityMap, entityNumber));
        relation.setBusinessKey(businessKey);
        relation.setUniqueKey(entityNumber, businessKey);
        return relation;
    }

    /**
     * The first stacked id stands for the whole stack as business key and unique key, so get(0)
     * throws on an empty list. The ids go through setStackedBusKeys, which counts them all but
     * keeps only as many as the configured limit.
     */
    protected StackedBillRelation createStackedBillRelation(String entityNumber,
        List<String> stackedBillIds, Map<String, String> entityMap) {
        StackedBillRelation stackedRelation = new StackedBillRelation();

        String businessKey = stackedBillIds.get(0);

        stackedRelation.setEntityNumber(entityNumber);
        stackedRelation.setBusinessKey(businessKey);
        stackedRelation.setUniqueKey(entityNumber, businessKey);
        stackedRelation.setStatus("complete");

        stackedRelation.setStackedBusKeys(stackedBillIds);

        return stackedRelation;
    }

    /**
     * Resolves the bill-number field of every entity once, then reads the numbers for each
     * entity's ids in one batch and writes each onto the relation with the matching unique key.
     * Entries whose key has no relation are skipped.
     */
    private void setBillRelationBillNo(Map<String, BillRelation> relationMap,
        Map<String, Set<String>> entityBillMap) {
        Set<String> entityNumbers = entityBillMap.keySet();

        Map<String, String> fieldMap = new HashMap<>(entityNumbers.size());
        BizFlowGraphUtil.initEntityBillNoField(fieldMap, entityNumbers);

        for (Map.Entry<String, Set<String>> entry : entityBillMap.entrySet()) {
            String entityNumber = entry.getKey();
            // Blank entity numbers are skipped, so their ids get no bill number.
            if (WfUtils.isEmpty(entityNumber)) {
                continue;
            }
            Set<String> billIds = entry.getValue();
            String billNoField = fieldMap.get(entityNumber);
            Map<String, String> billNoMap = new HashMap<>(billIds.size());
            BizFlowGraphUtil.initEntityBillNoMap(entityNumber, billIds, billNoField, billNoMap);

            for (Map.Entry<String, String> billEntry : billNoMap.entrySet()) {
                String uniqueKey = billEntry.getKey();
                BillRelation relation = relationMap.get(uniqueKey);
                if (relation == null) {
                    continue;
                }
                relation.setBillNo(billEntry.getValue());
            }
        }
    }

    /**
     * Gathers the business keys of all entities into one set, so an id that appears under two
     * entities is queried once. Each activity instance id found is then set on the relation with
     * the matching key.
     */
    private void setBillRelationActInstId(Map<String, BillRelation> relationMap,
        Map<String, Set<String>> entityBillMap) {
        Set<String> businessKeys = new HashSet<>(16);
        for (Set<String> ids : entityBillMap.values()) {
            businessKeys.addAll(ids);
        }

        Map<String, Long> actInstMap = getActInstMap(businessKeys);
        // getActInstMap returns null when none of its lookups finds anything.
        if (actInstMap == null || actInstMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Long> entry : actInstMap.entrySet()) {
            String uniqueKey = entry.getKey();
            Long actInstId = entry.getValue();
            BillRelation relation = relationMap.get(uniqueKey);
            if (relation == null) {
                continue;
            }
            relation.setActivityInstId(actInstId);
        }
    }

    /**
     * Tries three sources in turn and uses the first one that yields rows. The order is
     * circulation relations, then start-signal activities found by business key, then start-signal
     * activities of historic process instances found by business key. Keys are built from entity
     * number and business key. When several rows share a key, the last one in query order wins.
     */
    private Map<String, Long> getActInstMap(Set<String> businessKeys) {

        Map<String, Long> actInstMap = null;

        WorkflowService wfService =
            ServiceFactory.getService(WorkflowService.class);
        RepositoryService service = wfService.getRepositoryService();
        HistoryService hiService = wfService.getHistoryService();

        QFilter[] filters = new QFilter[] {new QFilter("businessKey", "in", businessKeys)};
        String fields =
            String.format("%s,%s,%s", "businesskey", "actinstid", "entitynumber");
        String orderBy = String.format("%s ASC", "businesskey");
        List<CirculateRelationEntity> relations = service.findEntitiesByFilters(
            "wf_circulaterelation", filters, fields, orderBy);
        // Any circulation relation row at all ends the search, so keys missing here are not looked
        // up in the later sources.
        if (!relations.isEmpty()) {
            actInstMap = new HashMap<>(relations.size());
            for (CirculateRelationEntity relation : relations) {
                actInstMap.put(BizFlowGraphUtil.getUniqueKey(relation.getEntityNumber(),
                    relation.getBusinessKey()), relation.getActInstId());
            }
            return actInstMap;
        }

        // Ordered by createDate ascending, so for a repeated key the latest start activity
        // overwrites earlier ones in the map.
        fields = String.format("%s,%s,%s,%s", "id", "businessKey", "createDate", "entitynumber");
        orderBy = String.format("%s ASC", "createDate");
        List<HistoricActivityInstanceEntity> entities =
            hiService.getHistoricActivityByBusinessKeysAndActType(businessKeys,
                "StartSignalEvent", fields, orderBy);
        if (entities != null && !entities.isEmpty()) {
            actInstMap = new HashMap<>(entities.size());
            for (HistoricActivityInstanceEntity entity : entities) {
                actInstMap.put(BizFlowGraphUtil.getUniqueKey(entity.getEntityNumber(),
                    entity.getBusinessKey()), entity.getId());
            }
        } else {

            // The last fallback goes through process instances. Their ids are mapped back to
            // business keys, because these activities are found by process instance id.
            filters = new QFilter[] {new QFilter("businessKey", "in", businessKeys)};

            List<HistoricProcessInstanceEntity> processes =
                service.findEntitiesByFilters("wf_hiprocinst", filters, fields, null);
            if (!processes.isEmpty()) {
                Map<Long, String> procBillMap = new HashMap<>(processes.size());
                for (HistoricProcessInstanceEntity process : processes) {
                    procBillMap.put(process.getId(), process.getBusinessKey());
                }

                fields =
                    String.format("%s,%s,%s,%s", "id", "processInstanceId", "createDate", "entitynumber");
                List<HistoricActivityInstanceEntity> actInsts =
                    hiService.getHistoricActivityByActivityType(procBillMap.keySet(),
                        "StartSignalEvent", fields, orderBy);
                if (actInsts != null && !actInsts.isEmpty()) {
                    actInstMap = new HashMap<>(actInsts.size());
                    for (HistoricActivityInstanceEntity actInst : actInsts) {
                        // Activity rows are matched by process instance id here, so the business
                        // key comes from procBillMap.
                        String businessKey = procBillMap.get(actInst.getProcessInstanceId());
                        actInstMap.put(
                            BizFlowGraphUtil.getUniqueKey(actInst.getEntityNumber(), businessKey),
                            actInst.getId());
                    }
                }
            }
        }
        return actInstMap;
    }

    /**
     * A LinkedHashMap keeps roots in first-seen order. The first root for each unique key is kept
     * and later ones with that key are merged into it; for example, roots A, B, A give A (merged)
     * and B.
     */
    private List<BillRelation> getMergedRoots(List<BillRelation> roots) {
        Map<String, BillRelation> map = new LinkedHashMap<>(roots.size());
        for (BillRelation root : roots) {
            String id = root.getUniqueKey();
            BillRelation relation = map.get(id);
            if (relation == null) {
                relation = root;
                map.put(id, relation);
            } else {
                mergeBillRelation(relation, root);
            }
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Merges another's target tree into relation's in place: targets present in both are merged
     * recursively, and targets found only in another are appended to relation's target list.
     * Example: targets A, B and B, C give A, B, C, with the two B subtrees merged.
     */
    private void mergeBillRelation(BillRelation relation, BillRelation another) {
        List<BillRelation> targets = relation.getTargets();
        List<BillRelation> anotherTargets = another.getTargets();
        // Returns without any change when either side has no targets.
        if (targets.isEmpty() || anotherTargets.isEmpty()) {

            return;
        }

        Map<String, BillRelation> relationTgtsMap = new HashMap<>(targets.size());
        for (BillRelation target : targets) {
            relationTgtsMap.put(target.getUniqueKey(), target);
        }

        Map<String, BillRelation> anotherTgtsMap = new HashMap<>(anotherTargets.size());
        for (BillRelation target : anotherTargets) {
            anotherTgtsMap.put(target.getUniqueKey(), target);
        }

        Sets.SetView<String> keys = Sets.intersection(relationTgtsMap.keySet(), anotherTgtsMap.keySet());
        if (!keys.isEmpty()) {
            for (String key : keys) {
                mergeBillRelation(relationTgtsMap.get(key), anotherTgtsMap.get(key));
            }
        }

        Sets.SetView<String> difference =
            Sets.difference(anotherTgtsMap.keySet(), relationTgtsMap.keySet());
        if (!difference.isEmpty()) {
            for (String key : difference) {
                targets.add(anotherTgtsMap.get(key));
            }
        }
    }

    /**
     * Levels roots to one depth. The first root with the greatest depth stays as it is, and each
     * shallower root is placed under a chain of virtual nodes as long as its depth gap. Example:
     * depths 3, 1, 2 leave the first root unchanged, put the second under two virtual nodes and
     * the third under one, so all three reach depth 3.
     */
    private List<BillRelation> checkAndReplenishVirtualNode(List<BillRelation> roots) {
        int size = roots.size();
        List<Integer> levels = new ArrayList<>(size);
        for (BillRelation root : roots) {
            levels.add(getLevel(root));
        }

        // The unsorted copy keeps each root's depth at its own index, since levels is sorted next
        // to find the smallest and greatest depth.
        List<Integer> oriLevels = new ArrayList<>(size);
        oriLevels.addAll(levels);
        Collections.sort(levels);

        int maxLevel = levels.get(size - 1);
        // When the smallest depth equals the greatest, all roots already share one depth and need
        // no padding.
        if (levels.get(0) == maxLevel) {

            return roots;
        }

        List<BillRelation> datas = new ArrayList<>(size);
        // Virtual node keys count up from the current time in milliseconds, so each padded node
        // made in this call gets a distinct key.
        long base = System.currentTimeMillis();
        int index = oriLevels.indexOf(maxLevel);
        for (int i = 0; i < size; i++) {
            BillRelation root = roots.get(i);
            if (i == index) {
                datas.add(root);
            } else {
                // Roots at the greatest depth, other than the chosen one, have a gap of zero and
                // are added unchanged.
                int len = maxLevel - oriLevels.get(i);
                if (len > 0) {
                    // pad shallower roots with a chain of virtual nodes up to the deepest level
                    BillRelation prev = null;
                    BillRelation temp = null;
                    BillRelation newRoot = new BillRelation();
                    newRoot.setVirtual(true);
                    newRoot.setUniqueKey(String.valueOf(base++));
                    datas.add(newRoot);
                    prev = newRoot;
                    for (int j = 1; j < len; j++) {
                        temp = new BillRelation();
                        temp.setVirtual(true);
                        temp.setUniqueKey(String.valueOf(base++));
                        prev.getTargets().add(temp);
                        prev = temp;
                    }
                    prev.getTargets().add(root);
                } else {
                    datas.add(root);
                }
            }
        }
        return datas;
    }

    /**
     * Depth is counted in nodes: a relation with no targets has depth 1, otherwise one more than
     * its deepest target. For example, a chain A to B to C gives 3 at A.
     */
    private int getLevel(BillRelation relation) {
        List<BillRelation> targets = relation.getTargets();
        if (targets.isEmpty()) {
            return 1;
        }
        List<Integer> levels = new ArrayList<>(targets.size());
        for (BillRelation target : targets) {
            levels.add(getLevel(target));
        }
        if (levels.size() > 1) {
            Collections.sort(levels);
        }
        return levels.get(levels.size() - 1) + 1;
    }

    /**
     * A failed load is logged and replaced by a bare TableDefine whose entity number is the id's
     * decimal text, and that object is cached like a loaded one.
     */
    protected TableDefine getTableDefine(Long mainTableId) {
        TableDefine tableDefine = this.tableDefineMap.get(mainTableId);
        if (tableDefine == null) {
            try {
                tableDefine = ConvertMetaServiceHelper.loadTableDefine(mainTableId);
            } catch (Exception e) {
                tableDefine = new TableDefine();
                tableDefine.setEntityNumber(String.valueOf(mainTableId));
                this.log.error(WfUtils.getExceptionStacktrace(e));
            }
            this.tableDefineMap.put(mainTableId, tableDefine);
        }
        return tableDefine;
    }

    /**
     * Hooks supplied by subclasses: link-down and link-up nodes of a bill keyed by id, the rows
     * reached from a node, and the conversion of a row into a plain or stacked relation.
     */
    protected abstract Map<Long, D> getBillLinkDownNodes(String entityNumber, String businessKey);

    protected abstract Map<Long, U> getBillLinkUpNodes(String entityNumber, String businessKey);

    protected abstract Map<R, D> getTargetNodes(D node);

    protected abstract Map<R, U> getSourceNodes(U node);

    protected abstract BillRelation createBillRelation(R row, Map<String, String> entityMap);

    protected abstract StackedBillRelation createStackedBillRelation(R row,
        List<String> stackedBillIds, Map<String, String> entityMap);

    protected abstract Long getBillIdFromRow(R row);

    protected abstract String getEntityNumberFromRow(R row);
}
