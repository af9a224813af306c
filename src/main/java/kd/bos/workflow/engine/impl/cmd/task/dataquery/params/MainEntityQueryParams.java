/*
 * Carries the settings for querying one main entity: its entity number, two field-list strings, a
 * list of QFilter conditions and two order-by strings. It is a plain mutable holder. Only
 * entityNumber is set by the constructor, and every other field stays null until its setter is
 * called. GetProcessAssistantDataCmd reads the QFilter list from it and puts a merged list back.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.params;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class MainEntityQueryParams {
    private String entityNumber;
    private String queryALLFields;
    private String queryPartFields;
    /**
     * Can be null, so readers check for null before adding its entries to another list.
     */
    private List<QFilter> QFilter;
    private String orderBySql;
    private String originalOrderBySql;

    public MainEntityQueryParams(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getQueryALLFields() {
        return queryALLFields;
    }

    public void setQueryALLFields(String queryALLFields) {
        this.queryALLFields = queryALLFields;
    }

    public String getQueryPartFields() {
        return queryPartFields;
    }

    public void setQueryPartFields(String queryPartFields) {
        this.queryPartFields = queryPartFields;
    }

    public List<QFilter> getQFilter() {
        return QFilter;
    }

    /**
     * Keeps the list reference it is given, so later changes to that list are seen here and the
     * reverse.
     */
    public void setQFilter(List<QFilter> QFilter) {
        this.QFilter = QFilter;
    }

    public String getOrderBySql() {
        return orderBySql;
    }

    public void setOrderBySql(String orderBySql) {
        this.orderBySql = orderBySql;
    }

    public String getOriginalOrderBySql() {
        return originalOrderBySql;
    }

    public void setOriginalOrderBySql(String originalOrderBySql) {
        this.originalOrderBySql = originalOrderBySql;
    }
}
