/*
 * Turns workflow condition-rule rows into one `${...}` expression string, checks those rows and
 * the resulting text, and finds the bill entity number that applies to a process node. Raw
 * designer rows go through getConditionItems, which renames keys (operation→comparetype,
 * paramnumber→expression, logic→logaic) and parses JSON-looking values. getConditionExpression
 * then joins each item as bracket, field, operator, value and logic symbol. The ArrayNode overload
 * runs both steps, choosing quotes per value and filling missing "&&" into the items and the
 * source JSON. All members are static and share no state.
 */
package kd.bos.workflow.engine.impl.util.condition;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFException;

public class ConditionalRuleHelper {
	private static final String VALUE = "value";
	/**
	 * Private constructor: the class holds only static helpers and is never instantiated.
	 */
	private ConditionalRuleHelper() {}

	/**
	 * An empty list yields "", otherwise the result is always wrapped in "${" and "}". Example:
	 * one item with leftbracket "(", expression "a.b", comparetype "==", value "1", no valuetype
	 * and rightbracket ")" gives `${ ( a.b == "1" ) }`. Each piece is preceded or followed by a
	 * single space, and an empty bracket adds nothing.
	 */
	public static String getConditionExpression(List<Map<String, Object>> itemsValue) {
		if (itemsValue.isEmpty()) {
			return "";
		}
		StringBuilder expressionSB = new StringBuilder("${");
		String leftbracket = "";
		String expression = "";
		String comparetype = "";
		String valuetype = "";
		String value = "";
		String rightbracket = "";
		String logaic = "";
		boolean hasquotes = true;
		Object expressionObj = null;
		int i = 0;
		for (Map<String, Object> itemValue : itemsValue) {
			i++; //记录循环次数，用以判断是否为最后一项
			expressionObj = itemValue.get("expression");
			// Items without an expression contribute nothing, but i still counts them.
			if (expressionObj == null) {
				continue;
			}
			if (expressionObj instanceof String) {
				expression = expressionObj.toString();
				if (WfUtils.isEmpty(expression)) {
					continue;
				}
				// 截取expression，包含value字段，例如：expression=id|name|value=cester.billno
				Pattern pattern = Pattern.compile("value=([\\w\\.]+)");
				Matcher matcher = pattern.matcher(expression);
				// Without a "value=" match the whole string is used as the field.
				if (matcher.find()) {
					expression = matcher.group(1);
				}
			} else if (expressionObj instanceof Map) {
				Map<String, String> expressionMap = (Map<String, String>) expressionObj;
				if (expressionMap.isEmpty()) {
					continue;
				}
				// Map form: the field path is the map's "value" entry.
				expression = expressionMap.get(VALUE);
			}
			leftbracket = getString(itemValue.get("leftbracket"));
			
			comparetype = getString(itemValue.get("comparetype"));
			valuetype = getString(itemValue.get("valuetype"));
			if(itemValue.get("hasquotes")==null){
				hasquotes=true;
			}else{
				// A present flag must be a Boolean, or the cast throws ClassCastException.
				hasquotes = (boolean) itemValue.get("hasquotes");
			}
			value = getExpressionValue(valuetype, itemValue);

			rightbracket = getString(itemValue.get("rightbracket"));
			//最后一项不拼接逻辑符
			if (i == itemsValue.size()) {
				logaic = "";
			} else {
				logaic = getString(itemValue.get("logaic"));
			}
			if("empty".equals(comparetype) || "notempty".equals(comparetype)){//为空、不为空：操作符置于字段之前，且无右侧值
				// Example: comparetype "empty" on field "a.b" as the only item produces `${ empty
				// a.b }`.
				expressionSB.append(' ').append("".equals(leftbracket)?"":leftbracket+' ').append(comparetype).append(' ').append(expression)
				.append(' ').append("".equals(rightbracket)?"":rightbracket+' ').append(logaic);
			}else{
				expressionSB.append(' ').append("".equals(leftbracket)?"":leftbracket+' ').append(expression).append(' ')
				.append(comparetype).append(' ');
				//以下操作符的值始终加引号
				if(isDesignatedCompareType(comparetype)){
					hasquotes=true;
				}
				// fieldVal values name another field, so they are never quoted, even for the
				// operators above.
				if(hasquotes && !valuetype.equals("fieldVal")) {
					expressionSB.append('"').append(value).append('"').append(' ').append("".equals(rightbracket)?"":rightbracket+' ')
					.append(logaic);
				}else{
					expressionSB.append(value).append(' ').append("".equals(rightbracket)?"":rightbracket+' ')
					.append(logaic);
				}
				
			}
		}
		return expressionSB.append('}').toString();
	}

	/**
	 * Exactly these twelve operator codes force a quoted value in getConditionExpression.
	 */
	private static boolean isDesignatedCompareType(final String comparetype) {

		return "LK".equals(comparetype) || "NL".equals(comparetype) || "BL".equals(comparetype)
				|| "NB".equals(comparetype) || "NC".equals(comparetype) || "IN".equals(comparetype)
				|| "CL".equals(comparetype) || "NI".equals(comparetype) || "CAL".equals(comparetype)
				|| "CAY".equals(comparetype) || "NOTC".equals(comparetype) || "ANI".equals(comparetype);
	}

	/**
	 * fieldVal yields a field path from a string or map; a List yields its non-empty entries
	 * joined by commas; a plain String is returned as is; a null or any other type yields "".
	 */
	private static String getExpressionValue(String valuetype, Map<String, Object> itemValue) {
		String value = "";
		Object valueObj = itemValue.get(VALUE);
		if (valueObj == null) {
			return value;
		}
		if ("fieldVal".equals(valuetype)) {
			if (valueObj instanceof String) {
				value = valueObj.toString();
				if (WfUtils.isEmpty(value)) {
					return value;
				}
				// 截取value，value字段为字典方式，例如：value=id|name|value=cester.cestercity
				Pattern pattern = Pattern.compile("value=([\\w\\.]+)");
				Matcher matcher = pattern.matcher(value);
				if (matcher.find()) {
					value = matcher.group(1);
				}
			} else if (valueObj instanceof Map) {
				Map<String, String> expressionMap = (Map<String, String>) valueObj;
				if (expressionMap.isEmpty()) {
					return value;
				}
				value = expressionMap.get(VALUE);
			}
		} else if (valueObj instanceof List) {
			List<?> list = (List<?>)valueObj;
			if (list.isEmpty()) {
				return value;
			}
			Object typeObj = list.get(0);
			StringBuilder  sb = new StringBuilder();
			// Only the first element decides whether every entry is read as a map; a later non-Map
			// element then fails the cast.
			if (typeObj instanceof Map) {
				for (Map m : (List<Map>) list) {
					//空值处理
					if(m.get(VALUE)!=null&&WfUtils.isNotEmpty(m.get(VALUE).toString())){
						sb.append(m.get(VALUE).toString()).append(',');
					}
					
				}
			}else{
				for (Object o : list) {
					if(o!=null&&WfUtils.isNotEmpty(o.toString())){
						sb.append(o.toString()).append(',');
					}
					
				}
			}
			// Drops the trailing comma. Example: [{value:"a"},{value:""},{value:"b"}] builds
			// "a,b," and returns "a,b"; if nothing was appended the value stays "".
			if (sb.length() > 1 && sb.toString().endsWith(",")) {
				value = sb.substring(0, sb.length() - 1);
			}
		} else if(valueObj instanceof String){
			value = (String) valueObj;
 		}
		return value;
	}

	// 将条件规则参数转换为条件项
	public static List<Map<String, Object>> getConditionItems(List<Map<String, Object>> conditionals) {
		// One new item map per raw row, in the same order.
		List<Map<String, Object>> conditionItems = new ArrayList<>(conditionals.size());
		Object value;
		for (Map<String, Object> conditional : conditionals) {
			Map<String, Object> item = new HashMap<>(9);
			item.put("leftbracket", conditional.get("leftbracket"));
			Object compareTypeObj = conditional.get("operation");
			if (WfUtils.isNotEmptyString(compareTypeObj)) {// 对角色操作符(CL)的特殊处理，添加相关后缀
				String compareType = compareTypeObj.toString();
				// Renamed to "notempty" so getConditionExpression places the operator before the
				// field and writes no value.
				if ("!empty".equals(compareType)) {
            		item.put("comparetype", "notempty");
            		item.put("expression", conditional.get("paramnumber"));
            	} else if ("BR".equals(compareType)) {
					// For BR, BO, BS and CS a blank paramnumber leaves expression and comparetype
					// unset, so getConditionExpression skips the item. Otherwise the field gets a
					// suffix and the operator becomes CL: "org.id" → "org.mc_wfRole", "org" →
					// "org.mc_wfRole"; BO, BS and CS do the same with mc_org, mc_bsOrg and
					// mc_csOrg.
					if (WfUtils.isNotEmptyString(conditional.get("paramnumber"))) {
						String expression = conditional.get("paramnumber").toString();
						if (expression.endsWith(".id")) {
							expression=expression.replace(".id", ".mc_wfRole");
						}else{
							expression=expression+".mc_wfRole";
						}
	                	item.put("expression", expression);
	                	item.put("comparetype", "CL");
	                } 
				} else if ("BO".equals(compareType)) {
					if (WfUtils.isNotEmptyString(conditional.get("paramnumber"))) {
						String expression = conditional.get("paramnumber").toString();
						if (expression.endsWith(".id")) {
							expression=expression.replace(".id", ".mc_org");
						}else{
							expression=expression+".mc_org";
						}
	                	item.put("expression", expression);
	                	item.put("comparetype", "CL");
	                }
				} else if ("BS".equals(compareType)) {
					if (WfUtils.isNotEmptyString(conditional.get("paramnumber"))) {
						String expression = conditional.get("paramnumber").toString();
						if (expression.endsWith(".id")) {
							expression=expression.replace(".id", ".mc_bsOrg");
						}else{
							expression=expression+".mc_bsOrg";
						}
	                	item.put("expression", expression);
	                	item.put("comparetype", "CL");
	                }
				} else if ("CS".equals(compareType)) {
					if (WfUtils.isNotEmptyString(conditional.get("paramnumber"))) {
						String expression = conditional.get("paramnumber").toString();
						if (expression.endsWith(".id")) {
							expression=expression.replace(".id", ".mc_csOrg");
						}else{
							expression=expression+".mc_csOrg";
						}
	                	item.put("expression", expression);
	                	item.put("comparetype", "CL");
	                }
				} else {
					item.put("expression", conditional.get("paramnumber"));
					item.put("comparetype", conditional.get("operation"));
				}
			} else {
				item.put("expression", conditional.get("paramnumber"));
				item.put("comparetype", conditional.get("operation"));
			}
			item.put("logaic", conditional.get("logic"));
			if(conditional.get("id")!=null){
				item.put("id", conditional.get("id"));
			}
			item.put("rightbracket", conditional.get("rightbracket"));
			//valuetype作为非表达式字段
			item.put("valuetype", conditional.get("valuetype"));
			item.put("isHideExp", conditional.get("isHideExp"));
			// A null value leaves no "value" key. Any other value is first turned into text, so a
			// number is stored as its string form.
			value = conditional.get(VALUE);
			if (value != null) {
				String strVal = value.toString();
				if (strVal.startsWith("[")) {//包含单值字典方式也会转换数组方式 
					item.put(VALUE,SerializationUtils.fromJsonString(value.toString(), List.class));
				} else if (strVal.startsWith("{")) {// 对映射数据类型的处理
					item.put(VALUE,SerializationUtils.fromJsonString(value.toString(), Map.class));
				} else {
					item.put(VALUE,strVal);
				}
			}
			conditionItems.add(item);
		}
		return conditionItems;
	}

	/**
	 * 检查表达式
	 */
	public static String validateExpression(String expression, List<Map<String, Object>> conditionals) {
		// Returns a localized message for the first problem found, or null when valid; the
		// expression's parentheses are checked only if every row passes.
		if (WfUtils.isEmptyString(expression) || conditionals.isEmpty()) {
			return ResManager.loadKDString("请设置条件表达式。", "ConditionalRuleHelper_1", "bos-wf-engine", new Object[0]);
		}
		String tip = validateConditionItems(conditionals);
		if (tip == null) {
			tip = validateConsistency(expression);
		}
		return tip;
	}

	/**
	 * 验证条件项
	 */
	public static String validateConditionItems(List<Map<String, Object>> conditionals) {
		// Expects rows in item form (comparetype, value, logaic, leftbracket, rightbracket) and
		// returns the first error message, or null.
		String tip = null;
		// Insertion order makes each row report a missing operator before a missing value, and a
		// missing value before a missing logic symbol.
		Map<String, String> validateFields = new LinkedHashMap<>();
		validateFields.put("comparetype", ResManager.loadKDString("操作符","ConditionalRuleHelper_2","bos-wf-engine"));
		validateFields.put(VALUE, ResManager.loadKDString("值","ConditionalRuleHelper_3","bos-wf-engine"));
		validateFields.put("logaic", ResManager.loadKDString("逻辑符","ConditionalRuleHelper_4","bos-wf-engine"));
		Deque<String> bracket = new ArrayDeque<>();
		Object lbkt = null;
		Object rbkt = null;
		String left = null;
		String right = null;
		Object value = null;
		String bracketTip = ResManager.loadKDString("条件表达式左括号和右括号不匹配。","ConditionalRuleHelper_5","bos-wf-engine");
		int size = conditionals.size();
		Map<String, Object> cond = null;
		for (int i = 0; i < size; i++) {
			cond = conditionals.get(i);
			for (Map.Entry<String, String> entry : validateFields.entrySet()) {
				String key = entry.getKey();
				value = cond.get(key);
				if (VALUE.equals(key)) {
					if("empty".equals(cond.get("comparetype")) || "notempty".equals(cond.get("comparetype"))){ //为空时，不需要判断右侧的值。
						continue;
					}
					// The value is reduced to text first, so an empty list or map counts as empty.
					value = getConditionItemValue(value);
				}
				// Only null or an empty string fails here; a non-string value such as a number
				// passes.
				if (value == null || (value instanceof String && WfUtils.isEmpty(value.toString()))) {
					if ("logaic".equals(key) && i == size - 1) { //最后一行的逻辑符可为空
						continue;
					}
					tip = String.format(ResManager.loadKDString("第%1$s行%2$s不能为空。","ConditionalRuleHelper_6","bos-wf-engine"), i + 1, validateFields.get(key));
					return tip;
				}
			}
			lbkt = cond.get("leftbracket");
			rbkt = cond.get("rightbracket");
			if (lbkt != null) {
				// Each remaining character counts as one opening bracket. Example: "((" pushes
				// two, and two later rows with ")" pop both, leaving the stack balanced.
				left = lbkt.toString().replace("!", "");//去除非符号，剩下就是左括号
				if (WfUtils.isNotEmpty(left)) {
					for (int j = 0; j < left.length(); j++) {
						bracket.push("(");
					}
				}
			}
			if (rbkt != null) {
				right = rbkt.toString();
				if (WfUtils.isNotEmpty(right)) {
					for (int k = 0; k < right.length(); k++) {
						// A closing bracket with nothing open fails at once, without reading the
						// remaining rows.
						if (bracket.isEmpty()) {
							return bracketTip;
						}
						bracket.pop();
					}
				}
			}
		}
		// Brackets still open after the last row also count as a mismatch.
		if (!bracket.isEmpty()) {
			tip = bracketTip;
		}
		return tip;
	}

	/**
	 * 获取条件项的值
	 */
	public static String getConditionItemValue(Object itemValue) {
		// A String not starting with "[" is returned as is; a "[" string is parsed as a JSON list.
		// A list gives its entries' "value" joined by commas, a Map gives its "value", and an
		// empty string or any other type gives "".
		String strVal = null;
		if (itemValue instanceof String) {
			strVal = itemValue.toString();
			if (WfUtils.isNotEmpty(strVal)) {
				if (strVal.startsWith("[")) {
					itemValue = SerializationUtils.fromJsonString(itemValue.toString(), List.class);
				} else {
					return strVal;
				}
			}
		}
		if (itemValue instanceof List) {
			List<Map<String, Object>> vals = (List<Map<String, Object>>) itemValue;
			StringBuilder sb = new StringBuilder();
			Map<String, Object> map = null;
			for (int i = 0; i < vals.size(); i++) {
				map = vals.get(i);
				sb.append(map.get(VALUE));
				if (i < vals.size() - 1) {
					sb.append(',');
				}
			}
			return sb.toString();
		} else if (itemValue instanceof Map) {
			Map<String, String> val = (Map<String, String>) itemValue;
			return val.get(VALUE);
		}
		return "";
	}

	/**
	 * 获取字符串
	 */
	private static String getString(Object value){
		if(value==null){
			return "";
		}
		// Trims, so a bracket or operator made only of spaces becomes "".
		String ret = value.toString().trim();
		if(ret.length()<=0){
			return "";
		}
		return ret;
	}
	
	/**
	 * 重新生成表达式
	 */
	public static String getConditionExpression(ArrayNode conditions) {
		// Converts the JSON array, builds items with getConditionItems, then sets quoting and
		// default logic before calling the list overload. A JSON conversion failure becomes a
		// WFException carrying the cause's message.
		try {
			List<Map<String, Object>> items = getConditionItems(JSONUtils.cast(conditions.toString(), List.class));
			int size = items.size();
			Object value = null;
			Object logic = null;
			Map<String, Object> item = null;
			for (int i = 0; i < size; i++) {
				item = items.get(i);
				value = item.get(VALUE);
				if (value != null) {
					// Only plain unsigned digits, with an optional decimal part, go unquoted: "12"
					// and "3.5" stay bare, while "-1" or "1e3" are quoted.
					boolean noQuotes = (value instanceof Number) || (value instanceof Boolean)
							|| value.toString().matches("\\d+(\\.\\d+)?");// hasquotes(是否有引号)属性，当整型、浮点数不加引号
					item.put("hasquotes", !noQuotes);
				}
				logic = item.get("logaic");
				//非最后一项的逻辑符为空时，默认补 &&
				if (i < size - 1 && (logic == null || WfUtils.isEmpty(logic.toString()))) {
					item.put("logaic", "&&");
					//同步回写到原条件
					((ObjectNode) conditions.get(i)).put("logic", "&&");
				}
			}
			return getConditionExpression(items);
		} catch (IOException e) {
			throw new WFException(String.format(ResManager.loadKDString("重新生成条件规则表达式失败，请检查相关设置。原因：%s",
							"ConditionalRuleHelper_9", "bos-wf-engine"),
					e.getMessage()));
		}
	}

	//校验表达式中的括号是否匹配
	public static String validateConsistency(String expression) {
		// Counts only round parentheses in the raw text, including any inside quoted values, and
		// returns null when they balance. Example: "( a ) )" fails on the second ')'.
		String tip = null;
		Deque<Character> bracket = new ArrayDeque<>();
		String bracketTip = ResManager.loadKDString("表达式结果与条件设置不一致。","ConditionalRuleHelper_10","bos-wf-engine");
		for (char c : expression.toCharArray()) {
			if (c == '(') {
				bracket.push('(');
			} else if (c == ')') {
				if (bracket.isEmpty()) {
					return bracketTip;
				}
				bracket.pop();
			}
		}
		if (!bracket.isEmpty()) {
			tip = bracketTip; //左括号多于右括号
		}
		return tip;
	}
	
	/**
	 * 获取节点对应的单据编号。若节点为连线则取其来源节点，未找到时返回流程的入口单据
	 * @param process 流程实体
	 * @param nodeId 节点id
	 * @param needSourceElement 是否从上一个任务获取实体标识
	 * @return 实体标识
	 */
	public static String getEntryBillNumber(kd.bos.workflow.bpmn.model.Process process, String nodeId, Object needSourceElement) {
		// A blank nodeId skips the lookup and falls through to the process entry bill.
		if (WfUtils.isNotEmpty(nodeId)) {
			// Keeps only the first word when more text follows after whitespace: "UserTask1
			// approval" becomes "UserTask1"; a lone word is just trimmed.
			nodeId = nodeId.replaceFirst("\\s*(\\w+)\\s+.+", "$1").trim();
			FlowElement element = process.getFlowElement(nodeId);
			// A sequence flow is replaced by its source element; only one step back is taken.
			if (element instanceof kd.bos.workflow.bpmn.model.SequenceFlow) {
				element = process.getFlowElement(((kd.bos.workflow.bpmn.model.SequenceFlow) element).getSourceRef());
			}
			if (element instanceof BillTask) {
				// A non-null flag must be a Boolean; true reads the task's source entity,
				// otherwise its own entity.
				if (needSourceElement != null && (Boolean) needSourceElement) {
					return ((BillTask) element).getSourceEntityNumber();
				} else {
					return ((BillTask) element).getEntityNumber();
				}
			} else if (element instanceof kd.bos.workflow.bpmn.model.UserTask) {
				return ((kd.bos.workflow.bpmn.model.UserTask) element).getEntityNumber();
			} else if (element instanceof kd.bos.workflow.bpmn.model.EventSupportTask) {
				// These task types store an entity id, so the number is looked up through
				// MetadataDao.
				String entityId = ((kd.bos.workflow.bpmn.model.EventSupportTask) element).getEntityId();
				return MetadataDao.getNumberById(entityId);
			} else if (element instanceof kd.bos.workflow.bpmn.model.AutoTask) {
				String entityId = ((kd.bos.workflow.bpmn.model.AutoTask) element).getEntityId();
				return MetadataDao.getNumberById(entityId);
			} else if (element instanceof kd.bos.workflow.bpmn.model.CallActivity) {
				return ((kd.bos.workflow.bpmn.model.CallActivity) element).getEntityNumber();
			} else if (element instanceof kd.bos.workflow.bpmn.model.Gateway) {
				return ((kd.bos.workflow.bpmn.model.Gateway) element).getEntityNumber() == null ? process.getEntraBill()
						: ((kd.bos.workflow.bpmn.model.Gateway) element).getEntityNumber();
			} else if (element instanceof kd.bos.workflow.bpmn.model.NotifyTask) {
				return ((kd.bos.workflow.bpmn.model.NotifyTask) element).getEntityNumber() == null
						? process.getEntraBill() : ((kd.bos.workflow.bpmn.model.NotifyTask) element).getEntityNumber();
			}
		}
		// Reached for a blank id, a missing element or any other element type.
		return process.getEntraBill();
	}

}
