/*
 * Keeps every property name as it is and reads values from the source row. The one exception is
 * deletedate, which is filled from WfUtils.now() instead of the row.
 */
package kd.bos.workflow.engine.impl.clean.transfer;

import kd.bos.algo.Row;
import kd.bos.workflow.engine.WfUtils;

/**
 * 作业删除记录实体转换器
 */
public class TaskJobEntityTransfer implements EntityTransfer {

    @Override
    public Object getTargetValue(String targetProperty, Row sourceData) {
        // The match ignores case, so a target property "DeleteDate" also takes WfUtils.now().
        if ("deletedate".equalsIgnoreCase(targetProperty)) {
            return WfUtils.now();
        } else {
            return sourceData.get(targetProperty);
        }
    }

    @Override
    public String getTargetProperty(String sourceProperty) {
        return sourceProperty;
    }

}
