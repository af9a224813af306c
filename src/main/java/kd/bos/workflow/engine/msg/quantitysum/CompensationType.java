/*
 * Names the two kinds of data whose summary counts can be compensated.
 */
package kd.bos.workflow.engine.msg.quantitysum;

/**
 * 补偿数据类型：任务与消息
 */
public enum CompensationType {
    TASK("task"), MSG("msg");
    private String type;

    CompensationType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
