/*
 * Node types form a tree by id: each element names its parent by parentId and holds the types
 * below it in offspring.
 */
package kd.bos.workflow.domain.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node type (stencil) of the process designer, its parent type and all named types that inherit from it.
 */
public class StencilElement implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * name stays null until setName is called, and offspring starts as an empty list.
     */
    public StencilElement(String id, String parentId) {
        this.id = id;
        this.parentId = parentId;
    }

    private String id;
    private String parentId;
    private String name;
    /**
     * getOffspring returns this list itself, so callers fill it in place. setOffspring may swap in
     * another list, including null.
     */
    private List<StencilElement> offspring = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<StencilElement> getOffspring() {
        return offspring;
    }

    public void setOffspring(List<StencilElement> offspring) {
        this.offspring = offspring;
    }
}
