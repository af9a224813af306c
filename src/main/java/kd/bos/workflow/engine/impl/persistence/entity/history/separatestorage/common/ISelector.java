/*
 * Defines one query source tagged with a storage key, which collectors union or count.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common;

import kd.bos.algo.DataSet;

/**
 * 数据执行器
 */
public interface ISelector {

    /**
     * 算法key
     */
    String getAlgoKey();

    /**
     * 执行器持有的DataSet
     */
    DataSet getDataSet();

    /**
     * 执行器的分库key
     */
    String getSeparateStorageKey();

    /**
     * Selectors that don't override this, such as DefaultSqlSelector, add 0 in
     * serialCollectDataCount.
     */
    default int getDataCount() {
        return 0;
    }

}
