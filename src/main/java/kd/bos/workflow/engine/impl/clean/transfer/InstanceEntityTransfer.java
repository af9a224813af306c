/*
 * Renames processinstanceid to instanceid and keeps every other name. getTargetValue returns null
 * for every property, whatever row it is given.
 */
package kd.bos.workflow.engine.impl.clean.transfer;

import kd.bos.algo.Row;

/**
 * 幂等记录实体转换器
 */
public class InstanceEntityTransfer implements EntityTransfer {

    @Override
    public Object getTargetValue(String targetProperty, Row sourceData) {
        return null;
    }

    @Override
    public String getTargetProperty(String sourceProperty) {
        // The comparison is case-sensitive, so "ProcessInstanceId" passes through unchanged.
        if ("processinstanceid".equals(sourceProperty)) {
            return "instanceid";
        } else {
            return sourceProperty;
        }
    }
}
