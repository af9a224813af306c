package kd.bos.workflow.bpmn.model;

/**
 * 事务
 */
public class Transaction extends SubProcess {

}
