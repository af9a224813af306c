/*
 * Holds one validation finding as a serializable bean of four strings with plain getters and
 * setters, all null until set.
 */
package kd.bos.workflow.api.model;

import java.io.Serializable;

/**
 * A finding of the model validation: node, property and message.
 */
public class ValidateResultItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The node is named by both its id and its name, and the class does not check that they match.
     */
    private String nodeId;
    private String nodeName;
    private String property;
    /**
     * Message text is stored as given; it is not formatted or localised here.
     */
    private String message;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
