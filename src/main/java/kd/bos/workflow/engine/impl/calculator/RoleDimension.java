/*
 * Serializable holder for one role dimension: an entity number, an index string and an optional
 * localised name. The no-argument constructor and setters allow field-by-field population. The
 * two-argument constructor leaves the name null.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 用来保存角色维度信息
 */
public class RoleDimension implements Serializable {

    /**
     * A fixed serialVersionUID keeps previously serialised instances readable while the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = -4384763862126651912L;

    private String entityNumber;
    private String index;
    private LocaleString name;

    public RoleDimension() {
    }

    public RoleDimension(String entityNumber, String index) {
        this.entityNumber = entityNumber;
        this.index = index;
    }

    public RoleDimension(String entityNumber, String index, LocaleString name) {
        this.entityNumber = entityNumber;
        this.index = index;
        this.name = name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
