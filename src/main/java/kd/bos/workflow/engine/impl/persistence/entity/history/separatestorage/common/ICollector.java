package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common;

import java.util.List;

import kd.bos.algo.DataSet;

/**
 * 历史数据收集器
 */
public interface ICollector {

    /**
     * 多个selector串行执行
     */
    DataSet serialCollect(List<ISelector> selectors);
 

    /**
     * 计算数据条数
     */
    int serialCollectDataCount(List<ISelector> selectors);
    
    /**
     * 多个selector并行执行
     */
    DataSet parallelCollect(List<ISelector> selectors);
}
