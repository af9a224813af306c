/*
 * Contract of a variable type: isAbleToStore selects it for a value, setValue writes the value
 * into ValueFields and getValue reads it back.
 */
package kd.bos.workflow.engine.impl.variable;

/**
 * 变量类型：决定一个值能否存储，以及如何写入、读出 {@link ValueFields}
 */
public interface VariableType {

	/**
	 * 类型名，存放在变量记录的 typeName 中
	 */
	String getTypeName();

	/**
	 * 读出的值是否可以缓存在实体中
	 */
	boolean isCachable();

	boolean isAbleToStore(Object value);

	void setValue(Object value, ValueFields valueFields);

	Object getValue(ValueFields valueFields);
}
