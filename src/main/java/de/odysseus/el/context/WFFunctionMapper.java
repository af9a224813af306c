package de.odysseus.el.context;

import de.odysseus.el.function.collection.CollectionFunctionType;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.el.FunctionMapper;

import kd.bos.workflow.engine.impl.el.functions.FunctionParser;
import kd.bos.workflow.engine.impl.el.functions.collection.CollectionFunctionParser;

/**
 * The functions of the workflow expressions, called without prefix: absenum, the amount and date
 * formats, and the entry functions (first, sum, max, min, avg, count). Each takes the
 * descriptions of its arguments first, then the argument value.
 */
public class WFFunctionMapper extends FunctionMapper {

	private static final Map<String, Method> FUNCTIONS = new HashMap<String, Method>();

	static {
		try {
			FUNCTIONS.put("absenum", FunctionParser.class.getMethod("getEnumText", List.class, Object.class));
			FUNCTIONS.put("amountdateformat", FunctionParser.class.getMethod("formatAmountDate", List.class, Object.class));
			FUNCTIONS.put("standardformat", FunctionParser.class.getMethod("formatStandardAmountDate", List.class, Object.class));
			FUNCTIONS.put(CollectionFunctionType.FIRST.getNumber(), CollectionFunctionParser.class.getMethod("getFirstFuncParseVal", List.class, List.class));
			FUNCTIONS.put(CollectionFunctionType.SUM.getNumber(), CollectionFunctionParser.class.getMethod("getSumFuncParseVal", List.class, List.class));
			FUNCTIONS.put(CollectionFunctionType.MAX.getNumber(), CollectionFunctionParser.class.getMethod("getMaxFuncParseVal", List.class, List.class));
			FUNCTIONS.put(CollectionFunctionType.MIN.getNumber(), CollectionFunctionParser.class.getMethod("getMinFuncParseVal", List.class, List.class));
			FUNCTIONS.put(CollectionFunctionType.AVG.getNumber(), CollectionFunctionParser.class.getMethod("getAvgFuncParseVal", List.class, List.class));
			FUNCTIONS.put(CollectionFunctionType.COUNT.getNumber(), CollectionFunctionParser.class.getMethod("getCountFuncParseVal", List.class, List.class));
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The prefix is ignored; null for an unknown name.
	 */
	@Override
	public Method resolveFunction(String prefix, String localName) {
		return FUNCTIONS.get(localName);
	}
}
