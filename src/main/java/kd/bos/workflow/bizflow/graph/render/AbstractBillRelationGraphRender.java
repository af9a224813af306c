/*
 * Turns a list of bill relations into the data for a relation graph. It picks or builds a root,
 * walks the graph breadth-first to give each card an id and a back-link to its sources, splits the
 * graph into layers, and merges large same-entity groups within a layer into stacked cards. It
 * then trims layers and cards beyond the configured limits and removes cycles by depth-first
 * search. After virtual nodes are dropped, it fetches card plugins and card data, and hands each
 * remaining relation to a card handler that writes into the graph data. The limits, stacking
 * threshold, bill-type flag and permission strategy are set at construction. The overload flag and
 * the id counter stay on the instance across calls, and subclasses hook in through the protected
 * factory, connect, disconnect and after-methods.
 */
package kd.bos.workflow.bizflow.graph.render;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bizflow.graph.handler.BillRelationCardHandlerFactory;
import kd.bos.workflow.bizflow.graph.handler.IBillRelationCardHandler;
import kd.bos.workflow.bizflow.graph.model.BillCardPlugin;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.BillTypeInfo;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.BillCirculateRelationConstants;

/**
 * abstract bill relation graph render
 *
 */
public abstract class AbstractBillRelationGraphRender implements IBillRelationGraphRender {

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    protected Log logger = LogFactory.getLog(getClass());
    /**
     * Minimum number of relations a layer must hold before it is examined for stacking, and the
     * minimum size of a same-entity group (or bill-type group) that gets merged into one stacked
     * card.
     */
    protected int stackLimit;
    /**
     * When true, a same-entity group is split further by bill type before stacking, so each bill
     * type gets its own stacked card.
     */
    protected boolean enableBillType;

    // permission check strategy
    protected String permstrategy;

    /**
     * Set at the start of each getBillRelationModel call so subclasses can see which bill the
     * graph is being built for.
     */
    protected String currentEntityNumber;
    protected String currentBusinessKey;

    /**
     * Default used unless configuration supplies a positive value; a virtual root adds one extra
     * allowed layer on top of this.
     */
    private int maxLevel = 30; // 最大层数，根节点属于第一层
    /**
     * Default used unless configuration supplies a positive value; non-virtual relations beyond
     * this count in a layer are detached from their sources.
     */
    private int levelMaxCount = 100; // 每一层的卡片数量控制
    /**
     * Set when either the layer limit or the per-layer card limit is hit, which makes the graph
     * data carry a tip that only part of the data is shown; nothing in this class resets it.
     */
    private boolean overload;

    /**
     * Counter appended to every generated element id, incremented per call so ids stay distinct
     * for the life of this instance.
     */
    private long idIndex = 0L;

    public AbstractBillRelationGraphRender(int stackLimit) {
        this.stackLimit = stackLimit;
        // Only the exact configuration value "billtype" turns bill-type stacking on; any other
        // value, including none, leaves it off.
        this.enableBillType = "billtype".equals(WfConfigurationUtil.getBillRelationGraphStackType());
        this.permstrategy = "all";
        Map<String, Integer> config =
            getConfigurationCount(WfConfigurationUtil.KEY_BILLRELATIONGRAPH_MAXLEVEL, WfConfigurationUtil.KEY_BILLRELATIONGRAPH_LEVELMAXCOUNT);
        Integer count = config.get(WfConfigurationUtil.KEY_BILLRELATIONGRAPH_MAXLEVEL);
        // A configured 0 passes the digit check in getConfigurationCount but is rejected here, so
        // the default of 30 layers stays in force.
        if (count != null && count.intValue() > 0) {
            this.maxLevel = count;
        }
        count = config.get(WfConfigurationUtil.KEY_BILLRELATIONGRAPH_LEVELMAXCOUNT);
        // Same rule for the per-layer card count: only a positive configured value replaces the
        // default of 100.
        if (count != null && count.intValue() > 0) {
            this.levelMaxCount = count;
        }
    }

    public AbstractBillRelationGraphRender(int stackLimit, String permstrategy) {
        // A null strategy keeps the default "all" set by the other constructor.
        this(stackLimit);
        if (permstrategy != null) {
            this.permstrategy = permstrategy;
        }
    }

    private Map<String, Integer> getConfigurationCount(String... keys) {
        Map<String, Integer> countConfig = new HashMap<>(keys.length);
        Map<String, Object> config = WfConfigurationUtil.getConfigCenterVals(keys);
        for (Map.Entry<String, Object> entry : config.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                String count = value.toString();
                // Only plain strings of 1 to 8 digits are accepted, so a value like "12a", "-5" or
                // a non-string object is ignored; 8 digits is at most 99,999,999, which always
                // fits in an int.
                if (count.matches("^\\d{1,8}$")) {
                    countConfig.put(key, Integer.parseInt(count));
                }
            }
        }
        return countConfig;
    }

    @Deprecated
    @Override
    public BillRelationGraphData getBillRelationModel(List<BillRelation> relations, String businessKey, String appId) {
        // Delegates with no entity number, so currentEntityNumber is null for that build.
        return getBillRelationModel(relations, null, businessKey, appId);
    }

    @Override
    public BillRelationGraphData getBillRelationModel(List<BillRelation> relations, String entityNumber,
        String businessKey, String appId) {
        // An empty or null input yields null rather than empty graph data, so callers must check
        // for null.
        if (relations == null || relations.isEmpty()) {
            return null;
        }
        this.currentEntityNumber = entityNumber;
        this.currentBusinessKey = businessKey;
        BillRelationGraphData graphData = createBillRelationGraphData();
        // With several input relations this returns a virtual root that is registered in relMap
        // during initialization and only dropped by removeVirtualBillRelation below.
        BillRelation root = createRoot(relations);
        Map<String, BillRelation> relMap = new HashMap<>();
        Set<String> recalculates = new LinkedHashSet<>();
        initBillRelations(root, relMap, recalculates);
        // Checked only after initBillRelations, because that step is where the layer and card
        // limits set the flag.
        if (this.overload) {
            graphData.setTip(ResManager.loadKDString("数据量已超过最大限制，仅展示部分数据。",
                "AbstractBillRelationGraphRender_1", "bos-wf-engine", new Object[] {}));
        }

        // Virtual nodes are removed before plugins and card data are fetched, so they never get
        // cards; they had to stay until now to hold the graph together while stacking and cycle
        // breaking ran.
        removeVirtualBillRelation(relMap);
        Map<String, BillCardPlugin> pluginMap = getBillCardPlugin(relMap);
        // set card custom data
        setCardCustomData(graphData, relMap, pluginMap, appId);
        // Hook for subclasses; runs last, after every card's content has been set.
        afterInitBillRelations(root, graphData, relMap, pluginMap);
        return graphData;
    }

    protected BillRelationGraphData createBillRelationGraphData() {
        return new BillRelationGraphData();
    }

    protected void afterInitBillRelations(BillRelation root, BillRelationGraphData graphData,
        Map<String, BillRelation> relMap, Map<String, BillCardPlugin> pluginMap) {

    }

    /**
     * Order matters: ids and source back-links must exist before stacking rewires edges, and
     * cycles are broken last on the rewired graph. The fresh map starts every node as unvisited.
     */
    protected void initBillRelations(BillRelation root, Map<String, BillRelation> relMap, Set<String> recalculates) {
        initRelationAndModel(root, relMap, recalculates);
        mergeRelationForStacking(root, relMap, recalculates);
        checkAndBreakCycle(root, relMap, new HashMap<>(relMap.size()));
    }

    /**
     * Initialize bill relation and bill model collection
     * 
     * @param root
     *            Root of the collection
     * @param relMap
     *            bill relation collection
     * @param recalculates
     *            keys of relations to be recalculated
     * 
     */
    protected void initRelationAndModel(BillRelation root, Map<String, BillRelation> relMap, Set<String> recalculates) {
        // Breadth-first walk from the root. Each polled relation is marked handled, given its card
        // id, and recorded as a source on each of its targets, so the sources lists are filled
        // only here.
        Queue<BillRelation> queue = new LinkedList<>();
        queue.offer(root);
        Set<String> handled = new HashSet<>(16);
        while (!queue.isEmpty()) {
            BillRelation current = queue.poll();
            handled.add(current.getUniqueKey());
            initRelation(relMap, current);
            List<BillRelation> targets = current.getTargets();
            for (int i = 0, size = targets.size(); i < size; i++) {
                BillRelation target = targets.get(i);
                target.getSources().add(current);
                // A target already queued or already handled is not queued again, so shared
                // targets and cycles are visited once; the back-link on the line above is still
                // added for every edge.
                if (!queue.contains(target) && !handled.contains(target.getUniqueKey())) {
                    queue.add(target);
                }
            }
        }
    }

    private void removeVirtualBillRelation(Map<String, BillRelation> relMap) {
        Iterator<Map.Entry<String, BillRelation>> iterator = relMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, BillRelation> entry = iterator.next();
            if (entry.getValue().isVirtual()) {
                iterator.remove();
            }
        }
    }

    /**
     * A single relation becomes the root itself. Otherwise every input relation is flagged as a
     * root and hung under a virtual parent, so the walks below still start from one node.
     */
    protected BillRelation createRoot(List<BillRelation> relations) {
        BillRelation root = null;
        if (relations.size() == 1) {
            root = relations.get(0);
            root.setRoot(true);
        } else {
            root = createVirtualRoot(relations);
            for (BillRelation relation : relations) {
                relation.setRoot(true);
            }
        }
        return root;
    }

    protected BillRelation createVirtualRoot(List<BillRelation> relations) {
        BillRelation root = new BillRelation();
        root.setVirtual(true);
        // The key "000" marks this virtual root; createStackedElement checks for it so the root is
        // not treated as a virtual source.
        root.setUniqueKey("000");
        root.setTargets(relations);
        return root;
    }

    protected void initRelation(Map<String, BillRelation> relMap, BillRelation current) {
        // Several objects can share a unique key; the first one seen is stored and gets a fresh
        // "billCard" id, and later ones reuse that id so they render as the same card.
        BillRelation relation = relMap.get(current.getUniqueKey());
        if (relation == null) {
            String resourceId = createElementId("billCard");
            current.setResourceId(resourceId);
            relMap.put(current.getUniqueKey(), current);
        } else {
            current.setResourceId(relation.getResourceId());
        }
    }

    /**
     * Builds breadth-first layers from the root, cuts the graph if it is deeper than the allowed
     * layer count, and stacks large same-entity groups in each layer. It then drops the merged
     * relations from relMap, recalculates and their layer, applies the per-layer card limit, and
     * registers the new stacked relations.
     */
    protected void mergeRelationForStacking(BillRelation root, Map<String, BillRelation> relMap,
        Set<String> recalculates) {
        Set<BillRelation> relationsInLayer = new HashSet<>(32);
        Map<String, Integer> relationLayerMap = new HashMap<>(relMap.size());
        relationsInLayer.add(root);
        List<Set<BillRelation>> layeredRelations = new ArrayList<>(32);
        Set<BillRelation> firstLayer = new LinkedHashSet<>();
        firstLayer.add(root);
        layeredRelations.add(firstLayer);
        Set<BillRelation> lastLayer = firstLayer;
        Set<BillRelation> nextLayer;
        boolean layerOverload = false;
        // The virtual root occupies its own layer that is never shown, so one extra layer is
        // allowed. With maxLevel 30 and a real root, layers 1 to 30 are kept, and a non-empty 31st
        // layer sets overload.
        int maxLayer = root.isVirtual() ? this.maxLevel + 1 : this.maxLevel;
        while (!(nextLayer = getNextLayerRelations(lastLayer, relationsInLayer)).isEmpty()) {
            // The layer that would exceed the limit is computed but discarded, and its parents in
            // lastLayer lose all their targets in handleLayerOverload.
            if ((layeredRelations.size() + 1) > maxLayer) {
                this.overload = true;
                layerOverload = true;
                break;
            }
            layeredRelations.add(nextLayer);
            lastLayer = nextLayer;
        }
        relationsInLayer.clear();
        if (layerOverload) {
            handleLayerOverload(lastLayer);
        }
        int size = layeredRelations.size();
        Set<String> removeIds = new HashSet<>(16);
        List<StackedBillRelation> stackedRelations = new ArrayList<>(16);
        for (int i = 0; i < size; i++) {
            Set<BillRelation> relations = layeredRelations.get(i);
            // A layer smaller than stackLimit cannot hold a stackable group. Its relations are
            // therefore never recorded in relationLayerMap, so merged ids from such layers are
            // skipped in the removal loop below.
            if (relations.size() < this.stackLimit) {
                continue;
            }
            Map<String, List<BillRelation>> classified = new LinkedHashMap<>();
            for (BillRelation relation : relations) {
                relationLayerMap.put(relation.getUniqueKey(), i);
                String entityNumber = relation.getEntityNumber();
                // Relations without an entity number are never grouped, so they are never stacked.
                if (entityNumber == null) {
                    continue;
                }
                List<BillRelation> rels = classified.get(entityNumber);
                if (rels == null) {
                    rels = new ArrayList<>();
                    classified.put(entityNumber, rels);
                }
                rels.add(relation);
            }
            for (Map.Entry<String, List<BillRelation>> entry : classified.entrySet()) {
                List<BillRelation> rels = entry.getValue();
                if (rels.isEmpty()) {
                    continue;
                }
                // A group is also merged when it already holds a stacked relation among two or
                // more members, so an existing stack absorbs newly added relations of the same
                // entity even below the threshold.
                if (rels.size() >= this.stackLimit || hasStackedRelation(rels)) {
                    String entityNumber = entry.getKey();
                    if (this.enableBillType) {
                        stackedRelations
                            .addAll(createStackedElementByBillType(entityNumber, relMap, removeIds, rels));
                    } else {
                        StackedBillRelation stacked = createStackedElement(relMap, removeIds, rels);
                        stackedRelations.add(stacked);
                    }
                }
            }
        }
        // remove merged bill relation
        for (String id : removeIds) {
            relMap.remove(id);
            recalculates.remove(id);
            Integer idx = relationLayerMap.get(id);
            if (idx != null) {
                Set<BillRelation> rels = layeredRelations.get(idx);
                for (Iterator<BillRelation> iter = rels.iterator(); iter.hasNext();) {
                    BillRelation next = iter.next();
                    if (id.equals(next.getUniqueKey())) {
                        iter.remove();
                    }
                }
            }
        }
        relationLayerMap.clear();
        // Runs after the merge, so a stack of many bills counts as one card toward the per-layer
        // limit.
        boolean countOverload = handleCardCountOverload(relMap, layeredRelations);
        if (countOverload) {
            this.overload = true;
        }
        for (StackedBillRelation rel : stackedRelations) {
            relMap.put(rel.getUniqueKey(), rel);
            // A stacked card with more than one source is queued for recalculation, unlike a plain
            // relation, which never is in this method.
            if (rel.getSources().size() > 1) {
                recalculates.add(rel.getUniqueKey());
            }
        }
        // A key is dropped from recalculation when it still appears as a non-virtual relation in a
        // layer of two or more; stacked relations are never layer members, so their keys stay.
        for (Iterator<String> iterator = recalculates.iterator(); iterator.hasNext();) {
            String recalculate = iterator.next();
            if (isRecalculatedNodeInTheMultiNodeLayer(recalculate, layeredRelations)) {
                iterator.remove();
            }
        }
    }

    /**
     * Counts non-virtual relations per layer. Once a layer's count reaches levelMaxCount, every
     * later relation in that layer is removed from the targets of its sources, and the method
     * reports that the limit was hit.
     */
    protected boolean handleCardCountOverload(Map<String, BillRelation> relMap,
        List<Set<BillRelation>> layeredRelations) {
        boolean countOverload = false;
        for (Set<BillRelation> relations : layeredRelations) {
            // Starting at 1 makes the flag trip after the limit-th relation. With levelMaxCount
            // 100, the 100th relation raises count to 101 and sets both flags, so the 101st and
            // later are detached.
            int count = 1;
            boolean remove = false;
            for (BillRelation relation : relations) {
                if (relation.isVirtual()) {
                    continue;
                }
                if (remove) {
                    // Sources are read from the relMap entry for the key, not from the layer's own
                    // object, because relMap holds the object that was registered first.
                    BillRelation rel = relMap.get(relation.getUniqueKey());
                    List<BillRelation> sources = rel.getSources();
                    for (BillRelation source : sources) {
                        List<BillRelation> targets = source.getTargets();
                        targets.remove(relation);
                    }
                }
                count++;
                if (count > this.levelMaxCount) {
                    countOverload = true;
                    remove = true;
                }
            }
        }
        return countOverload;
    }

    protected void handleLayerOverload(Set<BillRelation> lastLayer) {
        // Cutting the targets of the deepest kept layer ends the graph there, so later steps never
        // reach the discarded deeper nodes.
        for (BillRelation relation : lastLayer) {
            relation.getTargets().clear();
        }
    }

    private boolean hasStackedRelation(List<BillRelation> relations) {
        // A lone relation, even a stacked one, gives no reason to force a merge below stackLimit.
        if (relations.size() <= 1) {
            return false;
        }
        for (BillRelation relation : relations) {
            if (relation instanceof StackedBillRelation) {
                return true;
            }
        }
        return false;
    }

    private boolean hasBillTypeStackedRelation(String entityNumber, List<String> busKeys,
        Map<String, BillRelation> relationMap) {
        if (busKeys.isEmpty()) {
            return false;
        }
        for (String busKey : busKeys) {
            // The key is rebuilt from the entity number and business key to find the relation,
            // matching the keys used when relationMap was filled.
            BillRelation relation = relationMap.get(BizFlowGraphUtil.getUniqueKey(entityNumber, busKey));
            if (relation instanceof StackedBillRelation) {
                return true;
            }
        }
        return false;
    }

    private boolean isRecalculatedNodeInTheMultiNodeLayer(String uniqueKey, List<Set<BillRelation>> layeredRelations) {
        for (Set<BillRelation> relations : layeredRelations) {
            // A layer with fewer than two members cannot count, even if its single member matches
            // the key.
            if (relations.size() < 2) {
                continue;
            }
            for (BillRelation relation : relations) {
                if (relation.isVirtual()) {
                    continue;
                }
                if (uniqueKey != null && uniqueKey.equals(relation.getUniqueKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the targets of the given layer that have not yet been placed in any layer. The
     * shared relationsInLayer set makes each relation belong only to the first layer where it is
     * reached, under BillRelation's own equality.
     */
    private Set<BillRelation> getNextLayerRelations(Set<BillRelation> lastLayerRelations,
        Set<BillRelation> relationsInLayer) {
        Set<BillRelation> relations = new LinkedHashSet<>(16);
        for (BillRelation relation : lastLayerRelations) {
            List<BillRelation> targets = relation.getTargets();
            for (BillRelation target : targets) {
                if (relationsInLayer.add(target)) {
                    relations.add(target);
                }
            }
        }
        return relations;
    }

    private List<StackedBillRelation> createStackedElementByBillType(String entityNumber,
        Map<String, BillRelation> relMap, Set<String> removeIds, List<BillRelation> relations) {
        List<StackedBillRelation> result = new ArrayList<>(16);
        Map<String, BillRelation> relationMap = new HashMap<>(relations.size());
        List<String> businessKeys = new ArrayList<>(relations.size());
        for (BillRelation rel : relations) {
            businessKeys.add(rel.getBusinessKey());
            relationMap.put(rel.getUniqueKey(), rel);
        }
        // Asks for the business keys of this entity grouped by bill type id.
        Map<Long, List<String>> groupedBills = BizFlowGraphUtil.groupBillsByBillType(entityNumber, businessKeys);
        // When no grouping comes back, the whole entity group is stacked as one card, as if
        // bill-type stacking were off.
        if (groupedBills == null || groupedBills.isEmpty()) {
            result.add(createStackedElement(relMap, removeIds, relations));
            return result;
        }
        Map<Long, BillTypeInfo> billTypeMap = BizFlowGraphUtil.getBillTypeInfos(groupedBills.keySet());
        BillTypeInfo billType = null;
        StackedBillRelation stacked = null;
        for (Map.Entry<Long, List<String>> entry : groupedBills.entrySet()) {
            Long billTypeId = entry.getKey();
            billType = billTypeMap.get(billTypeId);
            List<String> busKeys = entry.getValue();
            // A bill-type group below stackLimit is left as separate cards unless one member is
            // already stacked; unlike hasStackedRelation, a single stacked member is enough here.
            if (busKeys.size() < this.stackLimit && !hasBillTypeStackedRelation(entityNumber, busKeys, relationMap)) {
                continue;
            }
            List<BillRelation> rels = new ArrayList<>(busKeys.size());
            for (String busKey : busKeys) {
                String uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, busKey);
                rels.add(relationMap.get(uniqueKey));
            }
            stacked = createStackedElement(relMap, removeIds, rels);
            // The stacked card takes the layout and name of its bill type, so each type's stack
            // shows differently.
            stacked.setLayoutFormId(billType.getLayout());
            stacked.setEntityName(billType.getName());
            result.add(stacked);
        }
        return result;
    }

    /**
     * Detaches every given relation from its sources and targets, builds one stacked relation for
     * the group, and reconnects the distinct sources and targets to it. The sources and targets
     * are kept in sets, so an edge shared by several merged relations is restored once.
     */
    private StackedBillRelation createStackedElement(Map<String, BillRelation> relMap, Set<String> removeIds,
        List<BillRelation> relations) {
        // Taken from the first relation: if it is virtual, every member is removed from relMap;
        // otherwise the first member keeps its relMap entry.
        boolean isVirtual = relations.get(0).isVirtual();
        int index = -1;
        Set<BillRelation> sources = new HashSet<>();
        Set<BillRelation> targets = new HashSet<>();
        List<BillRelation> virtualSrcs = new ArrayList<>(relations.size());
        for (int i = 0, size = relations.size(); i < size; i++) {
            BillRelation relation = relations.get(i);
            List<BillRelation> rels = new ArrayList<>(relation.getSources().size());
            // Iterates over a copy because the disconnect calls may change the relation's live
            // sources list.
            rels.addAll(relation.getSources());
            for (BillRelation source : rels) {
                // The position returned by the first disconnect becomes the starting index for
                // reattaching the stack to its sources; each later source gets the next index.
                if (index == -1) {
                    index = disconnectSourceRelation(relMap, relation, source);
                } else {
                    disconnectSourceRelation(relMap, relation, source);
                }
                // Virtual sources other than the virtual root are collected so they can be stacked
                // into a virtual stack of their own; the virtual root is kept as an ordinary
                // source.
                if (!"000".equals(source.getUniqueKey()) && source.isVirtual()) {
                    virtualSrcs.add(source);
                } else {
                    sources.add(source);
                }
            }
            rels = new ArrayList<>(relation.getTargets().size());
            rels.addAll(relation.getTargets());
            for (BillRelation target : rels) {
                targets.add(target);
                disconnectTargetRelation(relMap, relation, target);
            }
            if (i != 0 || isVirtual) {
                removeIds.add(relation.getUniqueKey());
            }
            afterHandleToBeStackedRelation(relMap, relation);
        }
        StackedBillRelation stacked = createStackedBillRelation(relMap, relations);
        if (!virtualSrcs.isEmpty()) {
            // Recursive call that merges the virtual sources into one virtual stack and makes it
            // point at the new stack, keeping the virtual link above the group.
            StackedBillRelation virtualStacked = createStackedElement(relMap, removeIds, virtualSrcs);
            virtualStacked.setVirtual(true);
            virtualStacked.getTargets().add(stacked);
        }
        for (BillRelation source : sources) {
            handleStackBillRelationSource(relMap, index, stacked, source);
            index++;
        }
        for (BillRelation target : targets) {
            handleStackBillRelationTarget(relMap, stacked, target);
        }
        return stacked;
    }

    /**
     * Reuses the resource id when a relation with the same stacked key is already in relMap, so
     * rebuilding an equal stack keeps its card id; otherwise a new "stackedCard" id is made and
     * the stack is registered.
     */
    protected StackedBillRelation createStackedBillRelation(Map<String, BillRelation> relMap,
        List<BillRelation> relations) {
        StackedBillRelation stackedRelation = BizFlowGraphUtil.createStackedBillRelation(relations);
        String uniqueKey = stackedRelation.getUniqueKey();
        BillRelation relation = relMap.get(uniqueKey);
        if (relation == null) {
            String stackedNodeId = createElementId("stackedCard");
            stackedRelation.setResourceId(stackedNodeId);
            relMap.put(uniqueKey, stackedRelation);
        } else {
            stackedRelation.setResourceId(relation.getResourceId());
        }
        return stackedRelation;
    }

    /**
     * Hook called for each relation right after it has been detached and before the stacked
     * relation is built; empty here.
     */
    protected void afterHandleToBeStackedRelation(Map<String, BillRelation> relMap, BillRelation relation) {

    }

    protected int disconnectSourceRelation(Map<String, BillRelation> relMap, BillRelation relation,
        BillRelation source) {
        // The trailing true marks the edge as a source side; the returned int is the position used
        // when the stack is reconnected.
        return BizFlowGraphUtil.disconnectRelation(relMap, null, relation, source, true);
    }

    protected void disconnectTargetRelation(Map<String, BillRelation> relMap, BillRelation relation,
        BillRelation target) {
        BizFlowGraphUtil.disconnectRelation(relMap, null, relation, target, false);
    }

    protected void handleStackBillRelationSource(Map<String, BillRelation> relMap, int index,
        StackedBillRelation stacked, BillRelation source) {
        // Attaches the stack to a source at the given position; the trailing true again marks the
        // source side.
        BizFlowGraphUtil.connectRelation(relMap, null, null, stacked, source, index, true);
    }

    protected void handleStackBillRelationTarget(Map<String, BillRelation> relMap, StackedBillRelation stacked,
        BillRelation target) {
        BizFlowGraphUtil.connectRelation(relMap, null, null, stacked, target, false);
    }

    protected Map<String, BillCardPlugin> getBillCardPlugin(Map<String, BillRelation> relMap) {
        // Collects the entity numbers of every remaining relation, stacked ones included, to look
        // up card plugins in one call.
        Set<String> entityNumbers = new HashSet<>(16);
        for (Map.Entry<String, BillRelation> entry : relMap.entrySet()) {
            entityNumbers.add(entry.getValue().getEntityNumber());
        }
        return BizFlowGraphUtil.getBillRelationCardPlugin(entityNumbers);
    }

    private void setCardCustomData(BillRelationGraphData graphData, Map<String, BillRelation> relMap,
        Map<String, BillCardPlugin> pluginMap, String appId) {
        List<BillRelation> cards = null;
        Collection<BillRelation> relations = relMap.values();
        Map<String, List<BillRelation>> billCardMap = new HashMap<>(16);
        for (BillRelation relation : relations) {
            // Stacked and cross-tenant relations are left out of the bulk data fetch; they still
            // get a handler in the loop below.
            if (relation instanceof StackedBillRelation) {
                continue;
            }
            if (relation.isCrossTenant()) {
                continue;
            }
            String entityNumber = relation.getEntityNumber();
            cards = billCardMap.get(entityNumber);
            if (cards == null) {
                cards = new ArrayList<>();
                billCardMap.put(entityNumber, cards);
            }
            cards.add(relation);
        }
        Map<String, CardBillInfo> billMap = new HashMap<>();
        // The lookup runs only when there is at least one ordinary card; otherwise the handlers
        // receive an empty map.
        if (!billCardMap.isEmpty()) {
            billMap = BizFlowGraphUtil.getBillCardData(billCardMap, pluginMap, appId, this.permstrategy);
        }
        for (BillRelation relation : relMap.values()) {
            // Each relation in relMap gets the handler the factory picks for it, and that handler
            // writes its card content into the graph data.
            IBillRelationCardHandler handler = BillRelationCardHandlerFactory.getBillRelationCardHandler(relation);
            handler.setCardContent(relation, relMap, billMap, graphData);
        }
    }

    /**
     * Delete the cycle
     * 
     * @param relation
     *            Node to be checked
     * @param relMap
     *            collection of all nodes
     * @param visitStatus
     *            access status of nodes
     **/
    private void checkAndBreakCycle(BillRelation relation, Map<String, BillRelation> relMap,
        Map<String, Boolean> visitStatus) {
        // Depth-first search with three states: no entry means unvisited, TRUE means on the
        // current path, FALSE means finished. An edge to a TRUE node closes a cycle. For A→B→C→A,
        // the visit of C sees A still TRUE, so the C→A edge is removed.
        String uniqueKey = relation.getUniqueKey();
        visitStatus.put(uniqueKey, Boolean.TRUE);
        List<BillRelation> targets = relation.getTargets();
        if (targets != null && !targets.isEmpty()) {
            Set<BillRelation> toBeRemoved = new HashSet<>(16);
            // An edge to a finished (FALSE) node is a shared or forward edge, not a cycle, so it
            // is kept.
            for (BillRelation target : targets) {
                Boolean status = visitStatus.get(target.getUniqueKey());
                if (status == null) {
                    checkAndBreakCycle(target, relMap, visitStatus);
                } else if (Boolean.TRUE.equals(status)) {
                    toBeRemoved.add(target);
                }
            }
            // Removal is deferred until the loop over targets ends, so the list being iterated is
            // not changed mid-loop.
            for (BillRelation element : toBeRemoved) {
                breakCycleElement(relation, relMap, targets, element);
            }
        }
        // Marking the node finished lets later paths reach it again without it being taken for a
        // cycle.
        visitStatus.put(uniqueKey, Boolean.FALSE);
    }

    /**
     * Delete the cycle relationship between relation nodes and element nodes
     * 
     * @param relation
     *            Relational Node
     * @param relMap
     *            collection of all relational nodes
     * @param targets
     *            the set of nodes associated with the current node
     * @param element
     *            node and cycle
     */
    protected void breakCycleElement(BillRelation relation, Map<String, BillRelation> relMap,
        List<BillRelation> targets, BillRelation element) {
        // Only the forward link is cut here; the element's sources list still names the relation
        // unless a subclass also clears it.
        targets.remove(element);
    }

    protected Map<String, BillRelation> getNodeRelationMap(Map<String, BillRelation> relMap) {
        Map<String, BillRelation> nodeRelationMap = new HashMap<>(relMap.size());
        for (Map.Entry<String, BillRelation> entry : relMap.entrySet()) {
            BillRelation relation = entry.getValue();
            // Keys come from getResourceId with relMap passed in; when two relations resolve to
            // the same id, the later one in iteration order replaces the earlier.
            nodeRelationMap.put(relation.getResourceId(relMap), relation);
        }
        return nodeRelationMap;
    }

    private String createElementId(String stencilType) {
        // All ids share the circulate-relation process number and differ by stencil type and the
        // post-incremented counter.
        return BizFlowGraphUtil.createElementId(BillCirculateRelationConstants.PROCNUMBER_CIRCULATERELATION, stencilType, this.idIndex++);
    }

}
