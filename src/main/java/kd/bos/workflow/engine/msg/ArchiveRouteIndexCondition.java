/*
 * Serializable pair of a field name and a value, built either with the two-argument constructor or
 * with the no-argument constructor plus setters.
 */
package kd.bos.workflow.engine.msg;

import java.io.Serializable;

/**
 * A field condition that selects the archive route of historic data.
 */
public class ArchiveRouteIndexCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    public ArchiveRouteIndexCondition() {
    }

    public ArchiveRouteIndexCondition(String fieldName, Object value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    private String fieldName;
    /**
     * Any object is accepted, but serializing the condition throws NotSerializableException if the
     * value is not Serializable.
     */
    private Object value;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
