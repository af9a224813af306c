/*
 * A serializable bean of three string fields for one macro item, each read and written through a
 * plain getter and setter; all start null.
 */
package kd.bos.workflow.api.model;

import java.io.Serializable;

/**
 * An item of a node macro: number, name and data type.
 */
public class MacroItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    /**
     * Kept as text; the class attaches no check or meaning to it.
     */
    private String dataType;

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

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
