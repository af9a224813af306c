/*
 * Chooses which collection and enum functions can be applied to a selected expression property,
 * and fills function properties from that property. getFuncPropsByCurProp builds a set of effect
 * scopes with getCurPropEntityLevels and a set of data types with getFuncDataType. It then keeps
 * each function from ExpressionPropUtils.getFunctionProps whose entity number, read as
 * "scope_type", matches both sets. buildFuncExpressionProp copies a chosen function into a new
 * property, and setFuncPropValues then overlays typing from the expression property it is applied
 * to. The remaining methods map a function number to a localized description template, a
 * descriptive name and a return type.
 */
package kd.bos.workflow.engine.rule.util;

import de.odysseus.el.function.collection.CollectionFunctionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;

public class WfFunctionConfigUtils {
	public static final String FUNCTION = "function";// 函数类型
	public static final String FUNCGROUP_ENUM = "Enum";// 枚举函数
	public static final String FUNCGROUP_COLLECTION = "Collection";// 集合函数
	public static final String FUNCGROUP_CUSTOM = "Custom";// 自定义函数
	/**
	 * The scope constants and the data type constants are joined as "scope_type" in function
	 * entity numbers, for example "allEntry_numberType".
	 */
	public static final String EFFECTSCOPE_ALL = "all";// 影响整个实体（父级表）的数据
	public static final String EFFECTSCOPE_ALLENTRY = "allEntry";// 影响整个分录，比如entry、entry1等
	public static final String EFFECTSCOPE_ENTRY = "entry";// 影响具体分录Id，比如entry1、entry2等
	public static final String DATATYPE_ALLTYPE = "allType";// 通用数据类型
	public static final String DATATYPE_NUMBERTYPE = "numberType";// 数值型数据类型
	public static final String DATATYPE_ENUMTYPE = "enumType";// 枚举型数据类型
	public static final String FUNCNUMBER_FIRST = "first";// first函数编码
	public static final String FUNCNUMBER_SUM = "sum";// sum函数编码
	public static final String FUNCNUMBER_MIN = "min";// min函数编码
	public static final String FUNCNUMBER_MAX = "max";// max函数编码
	public static final String FUNCNUMBER_COUNT = "count";// count函数编码
	public static final String FUNCNUMBER_AVG = "avg";// avg函数编码
	public static final String FUNCNUMBER_ABSENUM = "absenum";// 返回枚举值的显示值函数编码
	public static final String DESCNAME_ABSENUM = "absenum(obj[])";// absenum函数描述名
	public static final String RETURNVALTYPE_ABSENUM = "string";// absenum函数返回值类型
	public static final String VALUETYPE_BOOLEAN = "boolean";// 表达式属性值类型-boolean
	/**
	 * getFuncDataType checks both prefixes so that enum expressions on events never count as enum
	 * type, whatever their capitalization.
	 */
	public static final String PREFIXUP_EVENT = "Event.";// 事件前缀-Event.
	public static final String PREFIXLOW_EVENT = "event.";// 事件前缀-event.

	/**
	 * Each group name is a localized string with a resource key in the "bos-wf-engine" project,
	 * and the Chinese text is the default.
	 */
	public static LocaleString getEnumFuncGroupName() {
		return ResManager.getLocaleString("枚举函数", "WfFunctionConfigUtils_1", "bos-wf-engine");
	}

	public static LocaleString getCollectionFuncGroupName() {
		return ResManager.getLocaleString("集合函数", "WfFunctionConfigUtils_2", "bos-wf-engine");
	}

	public static LocaleString getCustomFuncGroupName() {
		return ResManager.getLocaleString("自定义函数", "WfFunctionConfigUtils_3", "bos-wf-engine");
	}

	/**
	 * 根据当前属性表达式释义实体判断出其影响范围和数据类型，并根据影响范围和数据类型取出符合的函数表达式属性
	 */
	public static List<ExpressionProperty> getFuncPropsByCurProp(ExpressionProperty currentProp,
			Map<String, String> filterMap) {
		// A null result means the property cannot take functions, while an empty list means no
		// function matched; callers must handle both.
		if (currentProp == null) {
			return null;
		}

		// getFuncDataType returns null when the control type, value type or expression is blank,
		// so such a property yields no functions.
		Set<String> entityLevelScopes = getCurPropEntityLevels(currentProp);
		Set<String> entityDataTypes = getFuncDataType(currentProp);
		if (entityLevelScopes == null || entityDataTypes == null || WfUtils.isEmptyForCollection(entityLevelScopes)
				|| WfUtils.isEmptyForCollection(entityDataTypes)) {
			return null;
		}

		List<ExpressionProperty> allFuncProps = ExpressionPropUtils.getFunctionProps();
		// The list is presized to the full function count, because at most every function can
		// match.
		List<ExpressionProperty> funcProps = new ArrayList<>(allFuncProps.size());

		if (WfUtils.isNotEmptyForCollection(allFuncProps)) {
			for (ExpressionProperty funcProp : allFuncProps) {
				// When the caller's filter map asks for the FILTERF7 filter, the count function is
				// left out.
				if (FUNCNUMBER_COUNT.equals(funcProp.getNumber()) && WfUtils.isNotEmptyForMap(filterMap)
						&& ExpressionPropUtils.FILTERF7.equals(filterMap.get(ExpressionPropUtils.FILTER))) {
					continue;
				}
				// split drops trailing empty parts, so "all_" gives one part and is skipped;
				// "_numberType" gives two parts but is rejected by the blank check below.
				String[] scopeAndType = funcProp.getEntityNumber().split("_");
				if (scopeAndType.length != 2) {
					continue;
				}
				String funcEffectScope = scopeAndType[0];
				String funcDataType = scopeAndType[1];
				// Example: a decimal field at entry count 2 gives the scopes {all, allEntry,
				// entry2} and the types {allType, numberType}. With these sets "entry2_numberType"
				// is kept, and "entry1_numberType" and "all_enumType" are dropped.
				if (StringUtils.isNotBlank(funcEffectScope) && StringUtils.isNotBlank(funcDataType)
						&& entityLevelScopes.contains(funcEffectScope) && entityDataTypes.contains(funcDataType)) {
					funcProps.add(funcProp);
				}
			}

		}

		return funcProps;
	}

	/**
	 * 根据当前属性判断其影响的范围，全部实体、全部分录还是具体分录
	 */
	public static Set<String> getCurPropEntityLevels(ExpressionProperty currentProp) {
		// Returns null only for a null property; otherwise "all" is always in the set.
		Set<String> entityLevelScopes = null;

		if (currentProp != null) {
			entityLevelScopes = new HashSet<>(3);
			entityLevelScopes.add(EFFECTSCOPE_ALL);
			int entryCount = currentProp.getEntryCount();
			String number = currentProp.getNumber();

			// Entry scopes are added only when there is an entry path, a positive entry count and
			// a dotted number such as "a.b". Example: entry count 1 adds "allEntry" and "entry1".
			if (StringUtils.isNotBlank(currentProp.getEntryPath()) && entryCount > 0
					&& StringUtils.isNotBlank(number) && number.contains(".")) {
				// 选中单据体的数据
				entityLevelScopes.add(EFFECTSCOPE_ALLENTRY);
				entityLevelScopes.add(String.format("%s%s", EFFECTSCOPE_ENTRY, entryCount));
			}
		}

		return entityLevelScopes;
	}

	/**
	 * 判断当前属性的数据类型，通用类型、数值型、枚举型
	 */
	public static Set<String> getFuncDataType(ExpressionProperty currentProp) {
		Set<String> funcDataTypes = null;

		// currentProp is not null-checked here, so callers must pass a non-null value;
		// getFuncPropsByCurProp checks it before calling.
		String controlType = currentProp.getControlType();
		String valueType = currentProp.getValuetype();
		String expression = currentProp.getExpression();
		if (StringUtils.isNotBlank(controlType) && StringUtils.isNotBlank(valueType)
				&& StringUtils.isNotBlank(expression)) {

			funcDataTypes = new HashSet<>(2);
			// 添加通用类型（无特殊限制都是用通用类型）
			funcDataTypes.add(DATATYPE_ALLTYPE);

			// Only "number", "decimal" and "enum" add a second type; any other control type gets
			// allType alone.
			switch (controlType) {
			case "number":
			case "decimal":
				// 是数值类型才设置数值型类型
				funcDataTypes.add(DATATYPE_NUMBERTYPE);
				break;
			case "enum":
				// 事件枚举以及控制类型为枚举，但数据类型为boolean的，不是枚举型
				if (!StringUtils.equals(VALUETYPE_BOOLEAN, valueType) && !expression.startsWith(PREFIXLOW_EVENT)
						&& !expression.startsWith(PREFIXUP_EVENT)) {

					// 是枚举类型才设置枚举型类型
					funcDataTypes.add(DATATYPE_ENUMTYPE);
				}
				break;
			default:
				break;
			}
		}

		return funcDataTypes;
	}

	/**
	 * 构建一个新的函数类型的表达式变量，值从指定的函数复制
	 * 
	 * @param func 函数属性
	 */
	public static ExpressionProperty buildFuncExpressionProp(ExpressionProperty func) {
		// Returns null for null input. The param, items, multi-prop key and parse type are not
		// copied here; setFuncPropValues supplies them for the first function.
		ExpressionProperty funcProp = null;
		if (func != null) {
			funcProp = new ExpressionProperty();
			funcProp.setEntityNumber(func.getEntityNumber());
			funcProp.setNumber(func.getNumber());
			funcProp.setControlType(func.getControlType());
			funcProp.setValuetype(func.getValuetype());
			funcProp.setComparetype(func.getComparetype());
			funcProp.setHasquotes(func.isHasquotes());
			funcProp.setType(func.getType());
		}
		return funcProp;
	}

	/**
	 * 将指定的表达变量的值赋值到指定的函数属性中
	 */
	public static void setFuncPropValues(ExpressionProperty funcProp, ExpressionProperty expProp) {
		if (funcProp == null || expProp == null) {
			return;
		}

		// The comparisons use the CollectionFunctionType numbers, not the local constants. Count
		// and any other number leave funcProp unchanged.
		String funcNumber = funcProp.getNumber();
		// With first, the function property takes over all typing, the entity number, the
		// parameters and the items of the source property, so it is handled like the source field.
		if (CollectionFunctionType.FIRST.getNumber().equals(funcNumber)) {
			funcProp.setControlType(expProp.getControlType());
			funcProp.setComparetype(expProp.getComparetype());
			funcProp.setValuetype(expProp.getValuetype());
			funcProp.setHasquotes(expProp.isHasquotes());
			funcProp.setEntityNumber(expProp.getEntityNumber());
			funcProp.setParam(expProp.getParam());
			funcProp.setItems(expProp.getItems());
			funcProp.setMultiPropKey(expProp.getMultiPropKey());
			funcProp.setParseType(expProp.getParseType());
		} else if (CollectionFunctionType.SUM.getNumber().equals(funcNumber)
				|| CollectionFunctionType.MAX.getNumber().equals(funcNumber)
				|| CollectionFunctionType.MIN.getNumber().equals(funcNumber)
				|| CollectionFunctionType.AVG.getNumber().equals(funcNumber)) {
			// sum, max, min and avg take only the control type of the source property; their other
			// typing stays as copied from the function.
			funcProp.setControlType(expProp.getControlType());
		}
	}

	/**
	 * 根据函数编码取函数描述后缀，用于描述
	 */
	public static String getSubjectSuffixByFuncNumber(String funcNumber) {
		// Blank and unknown numbers both give "". Each template holds "%s", which the caller fills
		// with the subject's name.
		if (StringUtils.isBlank(funcNumber)) {
			return "";
		}

		switch (funcNumber) {
		case FUNCNUMBER_ABSENUM:
			return ResManager.loadKDString("%s的枚举显示值", "WfFunctionConfigUtils_4", "bos-wf-engine");
		case FUNCNUMBER_FIRST:
			return ResManager.loadKDString("%s的首行值", "WfFunctionConfigUtils_5", "bos-wf-engine");
		case FUNCNUMBER_SUM:
			return ResManager.loadKDString("%s的合计值", "WfFunctionConfigUtils_6", "bos-wf-engine");
		case FUNCNUMBER_MIN:
			return ResManager.loadKDString("%s的最小值", "WfFunctionConfigUtils_7", "bos-wf-engine");
		case FUNCNUMBER_MAX:
			return ResManager.loadKDString("%s的最大值", "WfFunctionConfigUtils_8", "bos-wf-engine");
		case FUNCNUMBER_COUNT:
			return ResManager.loadKDString("%s的个数", "WfFunctionConfigUtils_9", "bos-wf-engine");
		case FUNCNUMBER_AVG:
			return ResManager.loadKDString("%s的平均值", "WfFunctionConfigUtils_10", "bos-wf-engine");
		default:
			break;
		}
		return "";

	}

	/**
	 * 根据函数编码取函数描述名称，用于单据体表达式列表
	 */
	public static String getDescNameByFuncNumber(String funcNumber) {
		// absenum is answered here and every other number is passed to CollectionFunctionType.
		return FUNCNUMBER_ABSENUM.equals(funcNumber) ? DESCNAME_ABSENUM
				: CollectionFunctionType.getDescNameByFuncNumber(funcNumber);
	}

	/**
	 * 根据函数编码取函数返回值类型，用于单据体表达式列表
	 */
	public static String getReturnValTypeByFuncNumber(String funcNumber) {
		// As with the descriptive name, absenum is answered locally and any other number is passed
		// to CollectionFunctionType.
		return FUNCNUMBER_ABSENUM.equals(funcNumber) ? RETURNVALTYPE_ABSENUM
				: CollectionFunctionType.getReturnValTypeByFuncNumber(funcNumber);
	}
}
