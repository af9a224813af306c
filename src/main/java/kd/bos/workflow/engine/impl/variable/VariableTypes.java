/*
 * Registry of variable types, kept both in registration order for choosing a type by value and by
 * type name for looking one up when a stored variable is read.
 */
package kd.bos.workflow.engine.impl.variable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.exception.WFEngineException;

/**
 * 已登记的变量类型，按登记顺序查找能存储某个值的类型；新建时登记引擎的默认类型
 */
public class VariableTypes implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<VariableType> typesList = new ArrayList<VariableType>();
	private final Map<String, VariableType> typesMap = new HashMap<String, VariableType>();

	public VariableTypes() {
		// Order matters: NullType must come first because BooleanType and several others also
		// accept null, e.g. null gets "null", not "boolean".
		addType(new NullType());
		addType(new StringType());
		addType(new BooleanType());
		addType(new ShortType());
		addType(new IntegerType());
		addType(new LongType());
		addType(new DateType());
		addType(new DoubleType());
		// Kept last because Strings, numbers and Dates are Serializable too and would be taken by
		// this type if it came earlier.
		addType(new SerializableType());
	}

	public VariableTypes addType(VariableType type) {
		typesList.add(type);
		// A second type with the same name replaces the map entry while the list keeps both, so
		// the name lookup and the value lookup can return different types.
		typesMap.put(type.getTypeName(), type);
		return this;
	}

	/**
	 * 按类型名取类型；未登记的类型名返回 null
	 */
	public VariableType getVariableType(String typeName) {
		return typesMap.get(typeName);
	}

	/**
	 * 取第一个能存储该值的类型
	 */
	public VariableType findVariableType(Object value) {
		for (VariableType type : typesList) {
			if (type.isAbleToStore(value)) {
				return type;
			}
		}
		// Reached only when no registered type accepts the value, e.g. an object that is not
		// Serializable.
		throw new WFEngineException("couldn't find a variable type that is able to serialize " + value);
	}
}
