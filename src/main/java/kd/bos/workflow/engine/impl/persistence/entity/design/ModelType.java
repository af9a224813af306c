/*
 * Kinds of process model, each bound to a fixed integer code read back through getIntValue.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum ModelType {
    // 审批流
    AuditFlow(1),

    // 业务编排
    BizFlow(2),

    // 无代码 表单设计的流程模型
    NoCodeFlow(3);

    ModelType(int value) {
        this.intvalue = value;
    }

    public int getIntValue() {
        return this.intvalue;
    }

    private int intvalue;
}
