/*
 * Records one base-data record's references for a process definition and scheme.
 */
package kd.bos.workflow.bpmn.model.basedata;

/**
 * BaseData引用关系处理器
 */
public interface IBaseDataProcessor {

    void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId);
}
