/*
 * Groups a node's MacroItem objects under the node id, number and name in a serializable bean.
 */
package kd.bos.workflow.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The macros (values a node offers to expressions) of a node, with their items.
 */
public class NodeMacro implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nodeId;
    private String number;
    private String name;
    /**
     * Starts as an empty list, so getItems returns null only if setItems was given null.
     */
    private List<MacroItem> items = new ArrayList<>();

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<MacroItem> getItems() {
        return items;
    }

    /**
     * Stores the given list reference, not a copy, so later changes the caller makes to that list
     * show through getItems.
     */
    public void setItems(List<MacroItem> items) {
        this.items = items;
    }
}
