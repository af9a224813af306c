/*
 * Records one bill's source and target bills, each in a map from business key to entity number,
 * and compares two bills on those keys. isBrother is true when both source key sets are non-empty
 * and equal, and isWife applies the same test to target keys. Entity numbers stored as values are
 * not compared. getSrcDesc flattens the source map for text output.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.HashMap;
import java.util.Map;

public class BillRelationInfo {
    String businesskey;
    String entityNumber;
    /**
     * Keyed by business key, so a second entry with the same key replaces the first entity number.
     */
    Map<String, String> srcBills = new HashMap<>();
    Map<String, String> targetBills = new HashMap<>();

    public boolean isBrother(BillRelationInfo info) {
        // An empty set on either side gives false, so two bills without sources are never counted
        // as brothers.
        if (srcBills.isEmpty() || info.getSrcBills().isEmpty()) {
            return false;
        }
        // The loop checks that this set lies inside the other and containsAll checks the reverse,
        // so the result means equal key sets: {k1,k2} against {k1,k2,k3} passes the loop, fails
        // containsAll and returns false.
        for (String src : srcBills.keySet()) {
            if (!info.getSrcBills().containsKey(src)) {
                return false;
            }
        }
        // reverse containment, checked directly to avoid mutual recursion
        return srcBills.keySet().containsAll(info.getSrcBills().keySet());
    }

    public boolean isWife(BillRelationInfo info) {
        // The same equal-key-set test as isBrother, applied to target bills.
        if (targetBills.isEmpty() || info.getTargetBills().isEmpty()) {
            return false;
        }
        for (String src : targetBills.keySet()) {
            if (!info.getTargetBills().containsKey(src)) {
                return false;
            }
        }
        // reverse containment, checked directly to avoid mutual recursion
        return targetBills.keySet().containsAll(info.getTargetBills().keySet());
    }

    public String getSrcDesc() {
        StringBuilder desc = new StringBuilder();
        // HashMap order is unspecified, and each pair ends with a comma, so {k1=e1} gives
        // "k1-e1,".
        for (Map.Entry<String, String> entry : srcBills.entrySet()) {
            desc.append(entry.getKey()).append('-').append(entry.getValue()).append(',');
        }
        return desc.toString();
    }
    public String getBusinesskey() {
        return businesskey;
    }
    public void setBusinesskey(String businesskey) {
        this.businesskey = businesskey;
    }
    public String getEntityNumber() {
        return entityNumber;
    }
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
    /**
     * Returns the field itself, so a caller's changes alter this object.
     */
    public Map<String, String> getSrcBills() {
        return srcBills;
    }
    /**
     * Parameters come as entity number then business key, but the map stores the business key as
     * the key.
     */
    public void setSrcBill(String entityNumber, String businesskey) {
        this.srcBills.put(businesskey, entityNumber);
    }
    public Map<String, String> getTargetBills() {
        return targetBills;
    }
    public void setTargetBill(String entityNumber, String businesskey) {
        this.targetBills.put(businesskey, entityNumber);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BillRelationInfo [businesskey=");
        builder.append(businesskey);
        builder.append(", entityNumber=");
        builder.append(entityNumber);
        builder.append(", srcBills=");
        builder.append(srcBills);
        builder.append(", targetBills=");
        builder.append(targetBills);
        builder.append(']');
        return builder.toString();
    }
}
