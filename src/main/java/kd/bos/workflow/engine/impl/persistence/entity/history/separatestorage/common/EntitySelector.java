/*
 * Queries an ORM entity with filters, fields, sort order and paging to produce a DataSet, and
 * counts the matching rows, tagging both with a storage key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class EntitySelector implements ISelector {

    protected String algoKey;
    protected String entity;

    protected String queryFields;
    protected QFilter[] qFilters;
    protected String orderBy;
    protected String separateStorageKey;
    protected int start;
    protected int limit;

    public EntitySelector(String algoKey, String entity, String queryFields, QFilter[] qFilters, String orderBy, int start, int limit, String separateStorageKey) {
        this.algoKey = algoKey;
        this.entity = entity;
        this.queryFields = queryFields;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
        this.separateStorageKey = separateStorageKey;
        this.start = start;
        this.limit = limit;
    }

    /**
     * Leaves queryFields and orderBy null and start and limit at 0; getDataCount uses only
     * algoKey, entity and qFilters, so this form holds everything counting needs.
     */
    public EntitySelector(String algoKey, String entity, QFilter[] qFilters, String separateStorageKey) {
        this.algoKey = algoKey;
        this.entity = entity;
        this.qFilters = qFilters;
        this.separateStorageKey = separateStorageKey;
    }

    @Override
    public String getAlgoKey() {
        return algoKey;
    }

    @Override
    public DataSet getDataSet() {
        // Each call runs a new query, and start and limit are passed to the ORM unchanged.
        return ORM.create().queryDataSet(algoKey, entity, queryFields, qFilters, orderBy, start, limit);
    }

    @Override
    public int getDataCount() {
        // Counting ignores the fields, sort order and paging.
        return ORM.create().count(algoKey, entity, qFilters);
    }

    @Override
    public String getSeparateStorageKey() {
        return separateStorageKey;
    }
}
