/*
 * Holds a business field value read for a task together with its optional JSON formatting hints,
 * both set by the data source and read by the task helper.
 */
package kd.bos.workflow.feature.taskfield;

import com.alibaba.fastjson.JSONObject;

/**
 * 业务字段信息
 */
public class TaskBusinessFieldInfo {
	// 字段值
	private Object value;
	// 字段格式化信息
	private JSONObject format;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public JSONObject getFormat() {
		return format;
	}

	public void setFormat(JSONObject format) {
		this.format = format;
	}

}
