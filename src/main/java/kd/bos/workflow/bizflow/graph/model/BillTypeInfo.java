package kd.bos.workflow.bizflow.graph.model;

import java.io.Serializable;

/**
 * A bill type shown in the bill relation graph: its name and the form layout its bills open in.
 */
public class BillTypeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Filled from the id, name and layout columns of bos_billtype by
     * BizFlowGraphUtil.getBillTypeInfos.
     */
    private Long id;
    private String name;
    private String layout;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }
}
