/*
 * Identity mapping: each property keeps its name, and its value is read straight from the source
 * row under that same name.
 */
package kd.bos.workflow.engine.impl.clean.transfer;

import kd.bos.algo.Row;

/**
 * 实体默认转换器
 */
public class DefaultEntityTransfer implements EntityTransfer {

    @Override
    public Object getTargetValue(String targetProperty, Row sourceData) {
        return sourceData.get(targetProperty);
    }

    @Override
    public String getTargetProperty(String sourceProperty) {
        return sourceProperty;
    }

}
