package kd.bos.workflow.feature.taskfield.datasource;

import java.util.Map;

import kd.bos.workflow.feature.taskfield.TaskBusinessFieldInfo;

/**
 * 任务中扩展字段获取实例
 */
public interface ITaskExtendFieldsDataSource {

	/**
	 * 通过业务数据信息获取相关业务字段
	 * 
	 * @param billNo
	 *            单据标识
	 * @param billId
	 *            单据ID
	 * @param params
	 *            参数
	 * @param fields
	 *            映射字段
	 * @return 字段的值
	 */
	TaskBusinessFieldInfo getValue(String billNo, String billId, Map<String, Object> params, String... fields);
}
