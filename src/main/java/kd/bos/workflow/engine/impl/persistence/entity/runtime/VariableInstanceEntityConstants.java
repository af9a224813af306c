/*
 * Holds the column names of a stored variable row, with separate long, double and two text value
 * columns. Some of these match VariableConstants keys only up to case, such as "processInstanceId"
 * here against "processinstanceid" there, so the two sets are not interchangeable.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

public class VariableInstanceEntityConstants {
	/* 数据库字段名 */
	public static final String NAME = "name";// 变量名称
	public static final String TYPENAME = "typeName";// 变量类型格式
	public static final String PROCESSINSTANCEID = "processInstanceId";// 流程实例ID
	public static final String EXECUTIONID = "executionId";// 执行ID
	public static final String TASKID = "taskId";// 任务ID
	public static final String ACTINSTID = "actInstId";// 活动实例ID
	public static final String LONGVALUE = "longValue";// 长整型值
	public static final String DOUBLEVALUE = "doubleValue";// 双精度值
	public static final String TEXTVALUE = "textValue";// 文本值
	public static final String TEXTVALUE2 = "textValue2";// 辅助文本类型
}
