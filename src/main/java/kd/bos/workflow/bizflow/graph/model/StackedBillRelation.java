/*
 * Represents several bills of one entity as a single stacked relation that counts every business
 * key offered to it but keeps at most a configured number of them. The cap is read once from
 * BizFlowGraphUtil when the object is made. The constructor installs a StackedBillCardData, which
 * the narrowed getCardData casts back.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;

public class StackedBillRelation extends BillRelation {

    private String layoutFormId;

    /**
     * Total keys offered, including those dropped by the cap, so it can exceed the size of
     * stackedBusKeys.
     */
    private int stackedSize = 0;

    private List<String> stackedBusKeys = new ArrayList<>();

    private int stackIdsLimit;

    public StackedBillRelation() {
        super();
        this.cardData = new StackedBillCardData();
        this.stackIdsLimit = BizFlowGraphUtil.getBillRelationGraphStackIdsLimit();
    }

    public int getStackedSize() {
        return stackedSize;
    }

    @Override
    public StackedBillCardData getCardData() {
        return (StackedBillCardData) super.getCardData();
    }

    public String getLayoutFormId() {
        return layoutFormId;
    }

    public void setLayoutFormId(String layoutFormId) {
        this.layoutFormId = layoutFormId;
    }

    public List<String> getStackedBusKeys() {

        // Returns a copy, so callers can't change the kept keys.
        return new ArrayList<>(this.stackedBusKeys);
    }

    public void addStackedBusKey(String businessKey) {
        this.stackedSize++;

        int size = this.stackedBusKeys.size();
        if (size == this.stackIdsLimit) {
            return;
        }
        this.stackedBusKeys.add(businessKey);
    }

    /**
     * Adds the whole count to stackedSize but only as many keys as still fit, taken from the
     * front. Example: with limit 3, two keys kept and five offered, stackedSize grows by 5 and
     * only the first offered key is added.
     */
    public void addStackedBusKeys(List<String> businessKeys) {
        this.stackedSize += businessKeys.size();

        int size = this.stackedBusKeys.size();

        if (size == this.stackIdsLimit) {

            return;
        }

        if ((size + businessKeys.size()) > this.stackIdsLimit) {
            int num = this.stackIdsLimit - this.stackedBusKeys.size();

            for (int i = 0; i < num; i++) {
                this.stackedBusKeys.add(businessKeys.get(i));
            }
        } else {
            this.stackedBusKeys.addAll(businessKeys);
        }
    }

    /**
     * Appends rather than replaces, and a null list changes nothing.
     */
    public void setStackedBusKeys(List<String> stackedBusKeys) {
        if (stackedBusKeys != null) {
            addStackedBusKeys(stackedBusKeys);
        }
    }
}
