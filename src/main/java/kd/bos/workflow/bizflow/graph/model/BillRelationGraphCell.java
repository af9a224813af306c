/*
 * Holds one drawn cell: an id fixed at construction, a type, a data payload of any kind, the
 * current and virtual flags, a status, a status plug-in name, and the cells that follow it. Cells
 * refer to their targets directly, so a set of cells forms a graph by reference.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A card of the bill relation graph as the client draws it: its data, status and the cards after it.
 */
public class BillRelationGraphCell implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is the only constructor, so every cell is made with an id.
     */
    public BillRelationGraphCell(String id) {
        this.id = id;
    }

    private String id;
    private String type;
    /**
     * Typed as Object, so the caller decides what the client receives here.
     */
    private Object datas;
    private boolean current;
    private String status;
    private boolean virtual;
    private String stausPlugin;
    /**
     * Starts as an empty list rather than null, but setTargets can replace it with any list,
     * including null.
     */
    private List<BillRelationGraphCell> targets = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getDatas() {
        return datas;
    }

    public void setDatas(Object datas) {
        this.datas = datas;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public String getStausPlugin() {
        return stausPlugin;
    }

    public void setStausPlugin(String stausPlugin) {
        this.stausPlugin = stausPlugin;
    }

    public List<BillRelationGraphCell> getTargets() {
        return targets;
    }

    public void setTargets(List<BillRelationGraphCell> targets) {
        this.targets = targets;
    }
}
