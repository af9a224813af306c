/*
 * Storage slots of one variable record: a type reads and writes some of the text, long and double
 * slots and may keep a decoded object in the cached value.
 */
package kd.bos.workflow.engine.impl.variable;

/**
 * 变量值的存储字段：按变量类型取用其中一个（长整型、双精度、文本、辅助文本）
 */
public interface ValueFields {

	/**
	 * 变量名（getName 被多语言名称占用，故名为 getName_2）
	 */
	String getName_2();

	Long getProcessInstanceId();

	Long getExecutionId();

	Long getTaskId();

	String getTextValue();

	void setTextValue(String textValue);

	String getTextValue2();

	void setTextValue2(String textValue2);

	Long getLongValue();

	void setLongValue(Long longValue);

	Double getDoubleValue();

	void setDoubleValue(Double doubleValue);

	/**
	 * 按变量类型从存储字段解析出的值
	 */
	Object getValue();

	/**
	 * The object a type last decoded or wrote; SerializableType reads it before decoding any text.
	 */
	Object getCachedValue();

	void setCachedValue(Object cachedValue);
}
