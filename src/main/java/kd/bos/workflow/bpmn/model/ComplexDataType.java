package kd.bos.workflow.bpmn.model;

/**
 * 复杂类型定义
 */
public interface ComplexDataType {
}
