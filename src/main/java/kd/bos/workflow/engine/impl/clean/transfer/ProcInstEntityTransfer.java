/*
 * Maps the source property processinstanceid to procinstid and leaves other names unchanged.
 * getTargetValue ignores the row and returns null for every target property.
 */
package kd.bos.workflow.engine.impl.clean.transfer;

import kd.bos.algo.Row;

/**
 * 流程实例实体转换器
 */
public class ProcInstEntityTransfer implements EntityTransfer {

    @Override
    public Object getTargetValue(String targetProperty, Row sourceData) {
        // 流程业务实体数据默认采用实例ID字段映射以及数据中字段值

        return null;
    }

    @Override
    public String getTargetProperty(String sourceProperty) {
        // Case-sensitive match: only the exact lower-case "processinstanceid" is renamed.
        if ("processinstanceid".equals(sourceProperty)) {
            return "procinstid";
        } else {
            return sourceProperty;
        }
    }
}
