/*
 * Holds an association's id, direction, source and target shapes and parent process in protected
 * fields, with no methods.
 */
package kd.bos.workflow.bpmn.model;

public class AssociationModel {

	/** 关联图形ID **/
	protected String id;

	/** 关联数据方向 */
    protected AssociationDirection associationDirection;

    /** 起始图形 */
	protected String sourceRef;

	/** 结束图形 */
	protected String targetRef;

	/** 父进程 */
	protected Process parentProcess;

}
