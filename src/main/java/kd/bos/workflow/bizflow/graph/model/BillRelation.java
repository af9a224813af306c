package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;

/**
 * A bill (card) of the bill relation graph: the bill, its place and size, the cards before
 * (sources) and after (targets) it, and its element and flows in the graph's model. Cards are the
 * same card when their unique key (entity and bill id) is the same; a shadow is a further entry
 * of a card that has several sources and stands for the card kept in the relation map.
 */
public class BillRelation {

    /**
     * There are no setters for the size, so every card lays out at 216 by 132.
     */
    private static final int WIDTH = 216;
    private static final int HEIGHT = 132;

    private Long id;
    private String uniqueKey;
    private String entityNumber;
    private String entityName;
    private String businessKey;
    private String billNo;
    private String status;
    private String resourceId;
    private String tenantId;
    private String accountId;
    private Long activityInstId;
    private String activityType;
    private int x;
    private int y;
    private boolean virtual;
    private boolean root;
    private boolean shadow;
    private boolean hasCustomRelation;
    private FlowElement self;
    /**
     * The setters can swap these lists, and BizFlowGraphUtil links cards by changing them in
     * place, so a list handed in gets changed.
     */
    private List<BillRelation> sources = new ArrayList<>();
    private List<BillRelation> targets = new ArrayList<>();
    /**
     * When the relation map holds this card's key, flows linked through a shadow are added to the
     * kept card instead, so the shadow's own flow lists stay empty.
     */
    private final List<SequenceFlow> srcFlows = new ArrayList<>();
    private final List<SequenceFlow> tgtFlows = new ArrayList<>();
    private final Map<String, Object> datas = new HashMap<>();

    /**
     * Each card gets its own card data object.
     */
    protected BillCardData cardData = new BillCardData();

    /** The card kept in the relation map for this card's key, when this one is a shadow of it. */
    private BillRelation original(Map<String, BillRelation> relMap) {
        // With no map or no key there is nothing to stand for, so the card answers for itself.
        BillRelation kept = relMap == null || uniqueKey == null ? null : relMap.get(uniqueKey);
        // The kept != this check covers a card that is flagged as a shadow but is itself the card
        // in the map. That card then gives its own values rather than treating itself as the
        // original.
        return shadow && kept != null && kept != this ? kept : null;
    }

    /** The card's element; a shadow gives the element of the card it stands for. */
    public FlowElement getSelf(Map<String, BillRelation> relMap) {
        BillRelation kept = original(relMap);
        return kept != null ? kept.getSelf() : self;
    }

    /** The card's node id; a shadow gives the id of the card it stands for. */
    public String getResourceId(Map<String, BillRelation> relMap) {
        BillRelation kept = original(relMap);
        return kept != null ? kept.getResourceId() : resourceId;
    }

    /**
     * For example, ("ap_bill", "1001") gives the key "ap_bill_1001".
     */
    public void setUniqueKey(String entityNumber, String businessKey) {
        this.uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, businessKey);
    }

    /** True when the bill lives in another tenant or account than the current one. */
    public boolean isCrossTenant() {
        // This is false when there is no request context.
        return BizFlowGraphUtil.isCrossTenant(tenantId, accountId);
    }

    public BillCardData getCardData() {
        return cardData;
    }

    public Map<String, Object> getDatas() {
        return datas;
    }

    public List<SequenceFlow> getSrcFlows() {
        return srcFlows;
    }

    public List<SequenceFlow> getTgtFlows() {
        return tgtFlows;
    }

    public int getWidth() {
        return WIDTH;
    }

    public int getHeight() {
        return HEIGHT;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Long getActivityInstId() {
        return activityInstId;
    }

    public void setActivityInstId(Long activityInstId) {
        this.activityInstId = activityInstId;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public boolean isShadow() {
        return shadow;
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
    }

    public boolean isHasCustomRelation() {
        return hasCustomRelation;
    }

    public void setHasCustomRelation(boolean hasCustomRelation) {
        this.hasCustomRelation = hasCustomRelation;
    }

    public FlowElement getSelf() {
        return self;
    }

    public void setSelf(FlowElement self) {
        this.self = self;
    }

    public List<BillRelation> getSources() {
        return sources;
    }

    public void setSources(List<BillRelation> sources) {
        this.sources = sources;
    }

    public List<BillRelation> getTargets() {
        return targets;
    }

    public void setTargets(List<BillRelation> targets) {
        this.targets = targets;
    }

    /** Cards are equal when their unique keys are. */
    @Override
    public boolean equals(Object obj) {
        // Equality goes by key alone. A shadow and its kept card are therefore equal, and contains
        // and indexOf on card lists treat them as one card.
        if (this == obj) {
            return true;
        }
        // A card with no key is equal only to itself.
        if (!(obj instanceof BillRelation) || uniqueKey == null) {
            return false;
        }
        return uniqueKey.equals(((BillRelation) obj).uniqueKey);
    }

    @Override
    public int hashCode() {
        // This matches equals: a card without a key hashes by identity. Changing the key while the
        // card is inside a hash set or map loses it there.
        return uniqueKey == null ? System.identityHashCode(this) : uniqueKey.hashCode();
    }
}
