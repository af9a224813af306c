package kd.bos.workflow.bpmn.model;

/**
 * 获取流程关联单据
 *
 */
public interface IEntitySupport {

    /**
     * 获取业务单据类型
     */
    String getEntityNumber();

}
