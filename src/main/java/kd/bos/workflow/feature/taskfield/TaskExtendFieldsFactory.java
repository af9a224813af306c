/*
 * Hands out one shared factory that builds task extend-field data sources by type name; only
 * dynobject is recognised, and each call for it returns a new TaskExtendFieldsFromDynamicObject.
 */
package kd.bos.workflow.feature.taskfield;

import kd.bos.workflow.feature.taskfield.datasource.ITaskExtendFieldsDataSource;
import kd.bos.workflow.feature.taskfield.datasource.TaskExtendFieldsFromDynamicObject;

/**
 * 获取值方法
 */
public class TaskExtendFieldsFactory {
	/**
	 * 实例
	 */
	private static TaskExtendFieldsFactory instance = new TaskExtendFieldsFactory();

	/**
	 * 无参构造方法
	 */
	protected TaskExtendFieldsFactory() {
	}

	/**
	 * 返回实例
	 * 
	 * @return
	 */
	public static TaskExtendFieldsFactory getInstance() {
		return instance;
	}

	/**
	 * 创建方法
	 * 
	 * @param types
	 * @return
	 * @throws ClassNotFoundException
	 */
	public ITaskExtendFieldsDataSource createTaskExtendFieldsDataSource(String types) throws ClassNotFoundException {
		if ("dynobject".equals(types)) {
			return new TaskExtendFieldsFromDynamicObject();
		}
		// Any other type, null included, ends in a checked ClassNotFoundException, which
		// TaskExtendFieldHelper catches and logs.
		throw new ClassNotFoundException("TaskExtendFieldsFactory_createTaskExtendFieldsDataSource: class not found");
	}

}
