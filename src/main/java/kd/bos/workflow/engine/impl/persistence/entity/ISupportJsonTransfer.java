package kd.bos.workflow.engine.impl.persistence.entity;

/**
 * 标记接口：实现类的对象以 JSON 形式在前后端、导入导出之间传递（按 getter/setter 序列化）
 */
public interface ISupportJsonTransfer {
}
