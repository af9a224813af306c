/*
 * Describes one property of a node type as a serializable bean of six fields, each with a plain
 * getter and setter, all null until set.
 */
package kd.bos.workflow.api.model;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

/**
 * A property of a node type: number, name, group, default value and editor configuration.
 */
public class NodeProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String groupNumber;
    private String groupName;
    /**
     * Typed Object so any kind of default can be held; a reader must know the expected type before
     * casting.
     */
    private Object defaultValue;
    /**
     * A fastjson JSONObject holding editor settings, stored and returned as the same reference, so
     * edits made through the getter change this property.
     */
    private JSONObject config;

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

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public JSONObject getConfig() {
        return config;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }
}
