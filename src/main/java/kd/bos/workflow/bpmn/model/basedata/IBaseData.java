/*
 * Marks a model that references base data and reports its base-data type.
 */
package kd.bos.workflow.bpmn.model.basedata;

/**
 * 引用了基础资料的接口
 */
public interface IBaseData {
    String getBaseDataType();
}
