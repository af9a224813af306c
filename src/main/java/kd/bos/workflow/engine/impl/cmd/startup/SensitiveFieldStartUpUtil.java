/*
 * Static check that a bill has a real primary key before its sensitive-field values are compared.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 敏感字段变更检查工具类.
 */
public class SensitiveFieldStartUpUtil {

    private SensitiveFieldStartUpUtil() {
    }

    /**
     * 敏感字段变更检查-基础检查：只有已保存过的单据才有进入节点时记下的敏感字段值可比较.
     */
    public static boolean basicCheck(String category, String operationKey, DynamicObject dataEntity, String entityId) {
        if (dataEntity == null) {
            return false;
        }
        Object pk = dataEntity.getPkValue();
        // A null key, or a key that prints as "0", counts as unsaved and returns false; category,
        // operationKey and entityId are not read.
        return pk != null && !"0".equals(pk.toString());
    }
}
