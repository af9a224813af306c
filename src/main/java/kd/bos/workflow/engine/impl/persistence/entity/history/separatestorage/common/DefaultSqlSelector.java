/*
 * Runs one raw SQL query against a given database route and returns the rows as a DataSet tagged
 * with a storage key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DefaultSqlSelector implements ISelector {

    protected String algoKey;

    protected DBRoute dbRoute;
    protected String sql;
    protected List<Object> params;
    protected String separateStorageKey;

    public DefaultSqlSelector(String algoKey, DBRoute dbRoute, String sql, List<Object> params, String separateStorageKey) {
        this.algoKey = algoKey;
        this.dbRoute = dbRoute;
        this.sql = sql;
        this.params = params;
        this.separateStorageKey = separateStorageKey;
    }

    @Override
    public DataSet getDataSet() {
        // params must not be null, because it is turned into an array for binding; each call runs
        // the query again. getDataCount is not overridden, so it reports 0.
        return DB.queryDataSet(this.algoKey, this.dbRoute, this.sql, this.params.toArray());
    }

    @Override
    public String getAlgoKey() {
        return algoKey;
    }

    @Override
    public String getSeparateStorageKey() {
        return separateStorageKey;
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public String getSql() {
        return sql;
    }

    public List<Object> getParams() {
        return params;
    }
}
