/*
 * Supplies batch settings per range and decides whether a model node or activity detail belongs to
 * the selection.
 */
package kd.bos.workflow.engine.management.batchsetting;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;

public interface IBatchSettingProperties {
    public List<BatchSettingProperty> getBatchSettingProperties(String range);

    public boolean isMatched(Object node, ProcessInfoEntity info);
}
