/*
 * Carries the result of a sensitive field check on business data: per-field change details, a
 * changed flag, free parameters, a change log stored as a locale string map, and the changed field
 * names. It is Serializable and marked @KSObject. toString prints all five fields.
 */
package kd.bos.workflow.bpmn.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.script.annotations.KSObject;

@KSObject
public class SensitiveFieldInfo implements Serializable {

	/**
	 * 本地序列化ID
	 */
	private static final long serialVersionUID = 1L;

	// 业务数据敏感修改字段信息
	private Map<String, Map<String, Object>> sensitiveChangeMsg = new HashMap<String, Map<String, Object>>();

	// 业务数据敏感字段是否被修改
	private Boolean isSensitiveChange = Boolean.FALSE;

	/**
	 * Null until set.
	 */
	private Map<String, Object> params;

	// 敏感字段变更日志
	private Map<String, String> sensitiveChangeLog;
	
	// 变更敏感字段
	private String changeFieldNames;

	public String getChangeFieldNames() {
		return changeFieldNames;
	}

	public void setChangeFieldNames(String changeFieldNames) {
		this.changeFieldNames = changeFieldNames;
	}

	public Map<String, Map<String, Object>> getSensitiveChangeMsg() {
		return sensitiveChangeMsg;
	}

	public void setSensitiveChangeMsg(Map<String, Map<String, Object>> sensitiveChangeMsg) {
		this.sensitiveChangeMsg = sensitiveChangeMsg;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public Boolean getIsSensitiveChange() {
		return isSensitiveChange;
	}

	public void setIsSensitiveChange(Boolean isSensitiveChange) {
		this.isSensitiveChange = isSensitiveChange;
	}

	public ILocaleString getSensitiveChangeLog() {
		// A new locale string is built from the stored map on every call; the contents that
		// LocaleString.fromMap gets are null until one of the setters has run.
		return LocaleString.fromMap(this.sensitiveChangeLog);
	}

	public void setSensitiveChangeLog(ILocaleString sensitiveChangeLog) {
		// The locale string is stored as the map itself, which the field type requires of an
		// ILocaleString.
		this.sensitiveChangeLog = sensitiveChangeLog;
	}

	public void setSensitiveChangeLog(Map<String, String> sensitiveChangeLog) {
		this.sensitiveChangeLog = sensitiveChangeLog;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SensitiveFieldInfo [");
		sb.append("sensitiveChangeMsg=").append(sensitiveChangeMsg);
		sb.append(", isSensitiveChange=").append(isSensitiveChange);
		sb.append(", params=").append(params);
		sb.append(", sensitiveChangeLog=").append(sensitiveChangeLog);
		sb.append(", changeFieldNames=").append(changeFieldNames);
		sb.append("]");
		return sb.toString();
	}

}
