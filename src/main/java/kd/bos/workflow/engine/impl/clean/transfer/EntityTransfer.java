package kd.bos.workflow.engine.impl.clean.transfer;

import kd.bos.algo.Row;

/**
 * Maps a source entity's fields to a target entity's fields and supplies target values during
 * cleanup.
 */
public interface EntityTransfer {

    /**
     * 获取映射字段对应的属性值
     * 
     * @param targetProperty 目标字段
     * @param sourceData 源数据
     * @return 属性值
     */
    Object getTargetValue(String targetProperty, Row sourceData);

    /**
     * 获取字段映射关系
     * 
     * @param sourceProperty 源字段
     * @return 目标字段
     */
    String getTargetProperty(String sourceProperty);
}
