/*
 * Holds two lists of optional operations, one for operations and one for decision items, both
 * starting as empty lists. clone creates a new instance and fills it through setValues, which
 * copies the base state and then deep-copies each list element by element.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

public class OptionalActions extends BaseElement {
    private List<OptionalOperation> optionalOperations = new ArrayList<>();
    private List<OptionalOperation> optionalDecisionItems = new ArrayList<>();

    public List<OptionalOperation> getOptionalOperations() {
        return optionalOperations;
    }

    public void setOptionalOperations(List<OptionalOperation> optionalOperations) {
        this.optionalOperations = optionalOperations;
    }

    public List<OptionalOperation> getOptionalDecisionItems() {
        return optionalDecisionItems;
    }

    public void setOptionalDecisionItems(List<OptionalOperation> optionalDecisionItems) {
        this.optionalDecisionItems = optionalDecisionItems;
    }

    public OptionalActions clone() {
        OptionalActions actions = new OptionalActions();
        actions.setValues(this);
        return actions;
    }

    /**
     * Each list is replaced only when the source list is non-null and non-empty. Otherwise this
     * object keeps its own current list, which for a fresh clone is the initial empty ArrayList,
     * never the source's list or null.
     */
    public void setValues(OptionalActions other) {
        super.setValues(other);
        List<OptionalOperation> otherOperations = other.getOptionalOperations();
        if (otherOperations != null && !otherOperations.isEmpty()) {
            List<OptionalOperation> operations = new ArrayList<>(otherOperations.size());
            for (OptionalOperation operation : otherOperations) {
                operations.add(operation.clone());
            }
            this.setOptionalOperations(operations);
        }
        List<OptionalOperation> otherDecisionItems = other.getOptionalDecisionItems();
        if (otherDecisionItems != null && !otherDecisionItems.isEmpty()) {
            List<OptionalOperation> items = new ArrayList<>(otherDecisionItems.size());
            for (OptionalOperation item : otherDecisionItems) {
                items.add(item.clone());
            }
            this.setOptionalDecisionItems(items);
        }
    }
}
