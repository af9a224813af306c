/*
 * Describes one node type as a serializable bean of five strings and a list of NodeProperty
 * entries, each with a plain getter and setter.
 */
package kd.bos.workflow.api.model;

import java.io.Serializable;
import java.util.List;

/**
 * A node type offered to a process of a kind: its number, name, stencil, group and properties.
 */
public class ProcessNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String stencilType;
    private String groupNumber;
    private String groupName;
    /**
     * Unlike NodeMacro's items, this list is not initialised, so getProperties returns null until
     * setProperties runs; callers that iterate it must check for null first.
     */
    private List<NodeProperty> properties;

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

    public String getStencilType() {
        return stencilType;
    }

    public void setStencilType(String stencilType) {
        this.stencilType = stencilType;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<NodeProperty> getProperties() {
        return properties;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list are
     * visible here.
     */
    public void setProperties(List<NodeProperty> properties) {
        this.properties = properties;
    }
}
