package kd.bos.workflow.bizflow.graph.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BillCardPlugin;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillTypeInfo;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.BillCirculateRelationConstants;

/**
 * Helpers of the bill relation graph: card keys, linking and unlinking cards (and their flows in
 * the graph's model), stacks of cards, the graph's model elements, and the bill data, bill types,
 * bill numbers and card plug-ins the cards show.
 */
public class BizFlowGraphUtil {

    private static final String BILLCARD = "billCard";
    private static final String STACKEDCARD = "stackedCard";
    private static final String SEQUENCEFLOW = "SequenceFlow";
    private static final String BILLTYPE = "billtype";
    private static final String MASK = "******";
    private static final String VIEW_PERMITEM = "47150e89000000ac";

    private BizFlowGraphUtil() {
    }

    /** The key of a bill's card: entity number and bill id. */
    public static String getUniqueKey(String entityNumber, String businessKey) {
        return entityNumber + "_" + businessKey;
    }

    /** True when the tenant or account given is not the current one. */
    public static boolean isCrossTenant(String tenantId, String accountId) {
        RequestContext rc = RequestContext.get();
        if (rc == null) {
            return false;
        }
        return (WfUtils.isNotEmpty(tenantId) && !tenantId.equals(rc.getTenantId()))
                || (WfUtils.isNotEmpty(accountId) && !accountId.equals(rc.getAccountId()));
    }

    /** Whether the graph is laid out on the server (as a model) rather than by the client. */
    public static boolean isServerRender() {
        return Boolean.parseBoolean(System.getProperty(WfConfigurationUtil.KEY_BILLRELATIONGRAPH_SERVERRENDER, "false"));
    }

    /** How many bills of one kind make a stack. */
    public static int getBillRelationGraphStackSize() {
        return intProperty(WfConfigurationUtil.KEY_BILLRELATIONGRAPH_STACKSIZE, BillCirculateRelationConstants.DEFAULT_STACKSIZE);
    }

    /** How many bill ids a stack keeps at most. */
    public static int getBillRelationGraphStackIdsLimit() {
        int limit = intProperty(WfConfigurationUtil.KEY_BILLRELATIONGRAPH_STACKIDSLIMIT,
                BillCirculateRelationConstants.DEFAULT_STACKIDSLIMIT);
        return Math.min(limit, BillCirculateRelationConstants.MAX_STACKIDSLIMIT);
    }

    private static int intProperty(String key, int defaultValue) {
        String value = System.getProperty(key);
        try {
            return WfUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The application of the entity, else the given one. */
    public static String getAppId(String entityNumber, String appId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String entityAppId = type == null ? null : type.getAppId();
        return WfUtils.isNotEmpty(entityAppId) ? entityAppId : appId;
    }

    // ------------------------------------------------------------ the graph's model

    /** An empty model of one process of the type and key. */
    public static BpmnModel createBpmnModel(String processType, String processKey) {
        BpmnModel model = new BpmnModel();
        Process process = new Process();
        process.setId(processKey);
        process.setNumber(processKey);
        process.setProcessType(processType);
        model.addProcess(process);
        return model;
    }

    public static String createElementId(String processKey, String stencilType, long index) {
        return String.format("%s_%s%d", processKey, stencilType, index);
    }

    /** The element of a card of the stencil type ("billCard" or "stackedCard"). */
    public static FlowElement createFlowElement(BpmnModel bpmnModel, String stencilType, String resourceId) {
        UserTask element = new UserTask();
        element.setId(resourceId);
        element.setType(stencilType == null ? BILLCARD : stencilType);
        return element;
    }

    /** The element of a stack of cards. */
    public static FlowNode createStackedTask(BpmnModel bpmnModel, String resourceId) {
        return (FlowNode) createFlowElement(bpmnModel, STACKEDCARD, resourceId);
    }

    /** A flow from source to target (not yet in the process). */
    public static SequenceFlow createSequenceFlow(BpmnModel bpmnModel, FlowElement source, FlowElement target) {
        SequenceFlow flow = new SequenceFlow(source.getId(), target.getId());
        flow.setId(String.format("%s_%s_%s", SEQUENCEFLOW, source.getId(), target.getId()));
        flow.setType(SEQUENCEFLOW);
        flow.setSourceFlowElement(source);
        flow.setTargetFlowElement(target);
        return flow;
    }

    /** Puts the flow in the process and links it to both cards (the kept cards of shadows). */
    public static void addFlowInProcessAndConnect(Map<String, BillRelation> relMap, Process process, BillRelation source,
            SequenceFlow flow, BillRelation target) {
        process.addFlowElement(flow);
        BillRelation src = kept(relMap, source);
        BillRelation tgt = kept(relMap, target);
        src.getTgtFlows().add(flow);
        tgt.getSrcFlows().add(flow);
        if (flow.getSourceFlowElement() instanceof FlowNode) {
            ((FlowNode) flow.getSourceFlowElement()).getOutgoingFlows().add(flow);
        }
        if (flow.getTargetFlowElement() instanceof FlowNode) {
            ((FlowNode) flow.getTargetFlowElement()).getIncomingFlows().add(flow);
        }
    }

    private static BillRelation kept(Map<String, BillRelation> relMap, BillRelation relation) {
        BillRelation kept = relMap == null || relation.getUniqueKey() == null ? null : relMap.get(relation.getUniqueKey());
        return relation.isShadow() && kept != null ? kept : relation;
    }

    // ------------------------------------------------------------ linking cards

    /** Links the stack and the card: the card before it (isSource) or after it. */
    public static void connectRelation(Map<String, BillRelation> relMap, Process process, SequenceFlow flow,
            StackedBillRelation stacked, BillRelation relation, boolean isSource) {
        connectRelation(relMap, process, flow, stacked, relation, -1, isSource);
    }

    /**
     * As above; a source card gets the stack at the given place of its targets (at the end when
     * the place is out of range).
     */
    public static void connectRelation(Map<String, BillRelation> relMap, Process process, SequenceFlow flow,
            StackedBillRelation stacked, BillRelation relation, int index, boolean isSource) {
        if (isSource) {
            if (!stacked.getSources().contains(relation)) {
                stacked.getSources().add(relation);
            }
            List<BillRelation> targets = relation.getTargets();
            if (!targets.contains(stacked)) {
                if (index >= 0 && index <= targets.size()) {
                    targets.add(index, stacked);
                } else {
                    targets.add(stacked);
                }
            }
        } else {
            if (!stacked.getTargets().contains(relation)) {
                stacked.getTargets().add(relation);
            }
            if (!relation.getSources().contains(stacked)) {
                relation.getSources().add(stacked);
            }
        }
        if (process != null && flow != null) {
            addFlowInProcessAndConnect(relMap, process, isSource ? relation : stacked, flow, isSource ? stacked : relation);
        }
    }

    /**
     * Unlinks the card from the card before it (isSource) or after it, with the flows between
     * them; gives the place the card had among the other's targets (or the other among its
     * targets), -1 when not linked.
     */
    public static int disconnectRelation(Map<String, BillRelation> relMap, Process process, BillRelation relation,
            BillRelation other, boolean isSource) {
        BillRelation source = isSource ? other : relation;
        BillRelation target = isSource ? relation : other;
        int index = indexOf(source.getTargets(), target);
        if (index >= 0) {
            source.getTargets().remove(index);
        }
        int srcIndex = indexOf(target.getSources(), source);
        if (srcIndex >= 0) {
            target.getSources().remove(srcIndex);
        }
        if (process != null) {
            removeFlows(relMap, process, source, target);
        }
        return index;
    }

    private static int indexOf(List<BillRelation> list, BillRelation relation) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == relation) {
                return i;
            }
        }
        return list.indexOf(relation);
    }

    private static void removeFlows(Map<String, BillRelation> relMap, Process process, BillRelation source,
            BillRelation target) {
        BillRelation src = kept(relMap, source);
        BillRelation tgt = kept(relMap, target);
        String sourceId = src.getResourceId(relMap);
        String targetId = tgt.getResourceId(relMap);
        for (Iterator<SequenceFlow> it = src.getTgtFlows().iterator(); it.hasNext();) {
            SequenceFlow flow = it.next();
            if (targetId != null && targetId.equals(flow.getTargetRef())) {
                it.remove();
                tgt.getSrcFlows().remove(flow);
                process.removeFlowElement(flow.getId());
            }
        }
        for (Iterator<SequenceFlow> it = tgt.getSrcFlows().iterator(); it.hasNext();) {
            SequenceFlow flow = it.next();
            if (sourceId != null && sourceId.equals(flow.getSourceRef())) {
                it.remove();
                process.removeFlowElement(flow.getId());
            }
        }
    }

    /** The cards after the card, without the shadows of cards drawn elsewhere. */
    public static List<BillRelation> getNodeTargetsWithoutShadow(BillRelation node) {
        List<BillRelation> targets = new ArrayList<>(node.getTargets().size());
        for (BillRelation target : node.getTargets()) {
            if (!target.isShadow()) {
                targets.add(target);
            }
        }
        return targets;
    }

    /**
     * A stack of the cards (all of one entity): keyed and named by the first card, holding all
     * their bill ids.
     */
    public static StackedBillRelation createStackedBillRelation(List<BillRelation> relations) {
        BillRelation first = relations.get(0);
        StackedBillRelation stacked = new StackedBillRelation();
        stacked.setEntityNumber(first.getEntityNumber());
        stacked.setEntityName(first.getEntityName());
        stacked.setBusinessKey(first.getBusinessKey());
        stacked.setUniqueKey(first.getEntityNumber(), first.getBusinessKey());
        stacked.setStatus(first.getStatus());
        stacked.setTenantId(first.getTenantId());
        stacked.setAccountId(first.getAccountId());
        List<String> businessKeys = new ArrayList<>(relations.size());
        for (BillRelation relation : relations) {
            if (relation.getBusinessKey() != null) {
                businessKeys.add(relation.getBusinessKey());
            }
        }
        stacked.setStackedBusKeys(businessKeys);
        return stacked;
    }

    // ------------------------------------------------------------ card data

    /** The card plug-ins (status and permission plug-ins) of the entities, by entity number. */
    public static Map<String, BillCardPlugin> getBillRelationCardPlugin(Set<String> entityNumbers) {
        Map<String, BillCardPlugin> plugins = new HashMap<>();
        if (WfUtils.isEmptyForCollection(entityNumbers)) {
            return plugins;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("wf_billsubjectmodel",
                "entitynumber,pushstatusplugin,permissionsplugin", new QFilter[] { new QFilter("entitynumber", "in", entityNumbers) });
        for (DynamicObject row : rows) {
            BillCardPlugin plugin = new BillCardPlugin();
            plugin.setPushStatusPlugin(row.getString(ManagementConstants.PUSHSTATUSPLUGIN));
            plugin.setPermissionsPlugin(row.getString(ManagementConstants.PERMISSIONSPLUGIN));
            plugins.put(row.getString("entitynumber"), plugin);
        }
        return plugins;
    }

    /**
     * The bills of the cards, by card key; bills that can't be found are left out. A bill is
     * readable when the strategy is "none" or the current user may view bills of its entity.
     */
    public static Map<String, CardBillInfo> getBillCardData(Map<String, List<BillRelation>> billCardMap,
            Map<String, BillCardPlugin> pluginMap, String appId, String permStrategy) {
        Map<String, CardBillInfo> bills = new HashMap<>();
        for (Map.Entry<String, List<BillRelation>> entry : billCardMap.entrySet()) {
            String entityNumber = entry.getKey();
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
            boolean hasPermission = hasViewPermission(entityNumber, appId, permStrategy);
            List<Object> ids = new ArrayList<>(entry.getValue().size());
            for (BillRelation relation : entry.getValue()) {
                ids.add(toPk(type, relation.getBusinessKey()));
            }
            DynamicObject[] rows = BusinessDataServiceHelper.load(ids.toArray(), type);
            for (DynamicObject row : rows) {
                CardBillInfo info = new CardBillInfo(hasPermission);
                info.setBill(row);
                bills.put(getUniqueKey(entityNumber, String.valueOf(row.getPkValue())), info);
            }
        }
        return bills;
    }

    private static boolean hasViewPermission(String entityNumber, String appId, String permStrategy) {
        if (BillCirculateRelationConstants.PERMSTRATEGY_NONE.equals(permStrategy)) {
            return true;
        }
        String entityAppId = getAppId(entityNumber, appId);
        return ServiceFactory.getService(PermissionService.class).notNeedCheckPermForEntityInApp(entityAppId, entityNumber)
                || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), entityAppId, entityNumber,
                        VIEW_PERMITEM);
    }

    private static Object toPk(MainEntityType type, String businessKey) {
        return type.getPrimaryKey() instanceof LongProp ? (Object) Long.valueOf(businessKey) : businessKey;
    }

    /** The expression with every placeholder that reads one of the fields masked. */
    public static String getExpressionWithCanNotReadFields(String expression, Set<String> canNotReadFields) {
        if (expression == null || WfUtils.isEmptyForCollection(canNotReadFields)) {
            return expression;
        }
        String ret = expression;
        for (String field : canNotReadFields) {
            if (WfUtils.isNotEmpty(field)) {
                ret = ret.replaceAll("\\{[^{}]*\\b" + java.util.regex.Pattern.quote(field) + "\\b[^{}]*\\}", MASK);
            }
        }
        return ret;
    }

    /** The bills by bill type id; empty when the entity has no bill type. */
    public static Map<Long, List<String>> groupBillsByBillType(String entityNumber, List<String> billIds) {
        Map<Long, List<String>> grouped = new HashMap<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if (type == null || type.getProperty(BILLTYPE) == null || WfUtils.isEmptyForCollection(billIds)) {
            return grouped;
        }
        List<Object> pks = new ArrayList<>(billIds.size());
        for (String billId : billIds) {
            pks.add(toPk(type, billId));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, "id," + BILLTYPE,
                new QFilter[] { new QFilter("id", "in", pks) });
        for (DynamicObject row : rows) {
            long billTypeId = row.getLong(BILLTYPE);
            if (billTypeId == 0L) {
                continue;
            }
            grouped.computeIfAbsent(billTypeId, k -> new ArrayList<>()).add(row.getString("id"));
        }
        return grouped;
    }

    /** The names and form layouts of the bill types, by id. */
    public static Map<Long, BillTypeInfo> getBillTypeInfos(Set<Long> billTypeIds) {
        Map<Long, BillTypeInfo> infos = new HashMap<>();
        if (WfUtils.isEmptyForCollection(billTypeIds)) {
            return infos;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_billtype", "id,name,layout",
                new QFilter[] { new QFilter("id", "in", billTypeIds) });
        for (DynamicObject row : rows) {
            BillTypeInfo info = new BillTypeInfo();
            info.setId(row.getLong("id"));
            info.setName(row.getString("name"));
            info.setLayout(row.getString("layout"));
            infos.put(info.getId(), info);
        }
        return infos;
    }

    /** The bill number field of each entity that has one. */
    public static void initEntityBillNoField(Map<String, String> fieldMap, Set<String> entityNumbers) {
        for (String entityNumber : entityNumbers) {
            if (WfUtils.isEmpty(entityNumber)) {
                continue;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
            if (type instanceof BillEntityType && WfUtils.isNotEmpty(((BillEntityType) type).getBillNo())) {
                fieldMap.put(entityNumber, ((BillEntityType) type).getBillNo());
            }
        }
    }

    /** The bill numbers of the bills, by card key; nothing when the entity has no number field. */
    public static void initEntityBillNoMap(String entityNumber, Collection<String> billIds, String billNoField,
            Map<String, String> billNoMap) {
        if (WfUtils.isEmpty(billNoField) || WfUtils.isEmptyForCollection(billIds)) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<Object> pks = new ArrayList<>(billIds.size());
        for (String billId : billIds) {
            pks.add(toPk(type, billId));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, "id," + billNoField,
                new QFilter[] { new QFilter("id", "in", pks) });
        for (DynamicObject row : rows) {
            billNoMap.put(getUniqueKey(entityNumber, row.getString("id")), row.getString(billNoField));
        }
    }
}
