/*
 * Runs an auto micro-service workflow task. It builds input maps from the task model, resolving
 * macros and expressions against the execution and its business object, then calls a remote
 * service through DispatchServiceHelper. No-code flows use the no-code helper; other flows use the
 * business service. The outcome is stored as the process variable "<taskId>ExecuteResult". When
 * output parameters are declared, their fields are picked from the result and also pushed into
 * other tasks' ExecuteResult variables named in each parameter's assignment. For no-code flows a
 * detail log is recorded before the parent behavior continues.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AutoMicroServiceTask;
import kd.bos.workflow.bpmn.model.AutoService;
import kd.bos.workflow.bpmn.model.InParameter;
import kd.bos.workflow.bpmn.model.Parameter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class AutoMicroServiceTaskActivityBehavior extends TaskActivityBehavior {

	private AutoMicroServiceTask microServiceTask;

	public AutoMicroServiceTaskActivityBehavior(AutoMicroServiceTask microServiceTask) {
		super();
		this.microServiceTask = microServiceTask;
	}

	@Override
	public void execute(DelegateExecution execution) {
		// When the boot-skip rule applies, no service is called and no detail log is written; only
		// the parent's execute runs.
		boolean skipWhenBoot = BizFlowUtil.ifSkipWhenBootThenRecordExecutionType(execution, microServiceTask);
		if (skipWhenBoot) {
			super.execute(execution);
			return;
		}

		// The raw service result, not the filtered output map, is what the detail log sees.
		Object result = invokeService(execution);

		recordDetailLog(execution, result);

		super.execute(execution);
	}

	/**
	 * Returns the raw service result. With no AutoService configured it returns null without
	 * setting the ExecuteResult variable, so later reads of that variable find nothing.
	 */
	public Object invokeService(DelegateExecution execution) {
		AutoService autoService = microServiceTask.getAutoService();
		if (autoService == null) {
			logger.debug("invoke service failed, autoService is null.");
			return null;
		}

		List<Map<String, Object>> inParameters = getMicroServiceInParams(execution);
		List<Map<String, Object>> outParameters = getMicroServiceOutParams();

		String cloudId = autoService.getCloudId();
		String appId = autoService.getAppId();
		String serviceName = autoService.getServiceName();
		String methodName = autoService.getMethodName();

		logger.debug(String.format(
				"invoke-biz-service cloudId: %s, appId: %s, sreviceName: %s, methodName: %s, inParameters: %s, outParameters: %s",
				cloudId, appId, serviceName, methodName, inParameters, outParameters));

		Object result = null;
		// The no-code branch passes no appId. Both branches send the same two arguments: the input
		// maps and the output descriptors.
		if (ModelType.NoCodeFlow.name().equals(((ExecutionEntity) execution).getProcessType())) {
			logger.debug("invoke-biz-service: noCodeFlow.");
			result = DispatchServiceHelper.invokeService("kd.bos.nocode.servicehelper", cloudId, serviceName,
					methodName, new Object[] { inParameters, outParameters });
		} else {
			logger.debug("invoke-biz-service: normal.");
			result = DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName,
					new Object[] { inParameters, outParameters });
		}

		// The stored variable has the shape {"fetchType": ..., "value": ...}; "value" is either
		// the filtered output map or the raw result.
		Map<String, Object> executeResult = new HashMap<>();
		executeResult.put("fetchType", microServiceTask.getFetchType());

		List<Parameter> outParams = microServiceTask.getOutParams();
		if (outParams != null && !outParams.isEmpty()) {
			Map<String, Object> ret = new HashMap<>();
			// Each declared output gets an entry even when absent. For example, outputs "total"
			// and "name" with result {"total":5,"x":1} give {"total":5,"name":null}.
			if (result instanceof Map) {
				Map<String, Object> map = (Map<String, Object>) result;
				for (Parameter outParam : outParams) {
					ret.put(outParam.getNumber(), map.get(outParam.getNumber()));
				}
			} else if (result instanceof DynamicObject) {
				DynamicObject dynObj = (DynamicObject) result;
				for (Parameter outParam : outParams) {
					ret.put(outParam.getNumber(), dynObj.get(outParam.getNumber()));
				}
			} else {
				logger.debug(String.format("unrecognizable-result: %s", result != null ? result.getClass() : null));
				//如果返回结果为多个字段，但对象类型未识别，就不赋值了
				if (outParams.size() == 1) {
					String number = outParams.get(0).getNumber();
					ret.put(number, result);
				}
			}
			executeResult.put("value", ret);
			// Propagation uses the filtered map, so only declared output numbers can be assigned
			// elsewhere.
			assignValueToExecuteResultMacro(execution, ret);
		} else {
			executeResult.put("value", result);
		}

		// A task id "Auto1" gives the variable "Auto1ExecuteResult", the form matched by the first
		// group of the assignment regex.
		execution.setVariable(String.format("%sExecuteResult", microServiceTask.getId()), executeResult);
		return result;
	}

	/**
	 * Writes a detail log only for no-code process types. QueryDataAutoTask logs "true" or "false"
	 * for whether a result came back. CalculateAutoTask logs the result text limited to 500
	 * characters by WfUtils.subStringForMax. Other templates log no opinion.
	 */
	private void recordDetailLog(DelegateExecution execution, Object result) {
		if (execution instanceof ExecutionEntity && ProcessType.NoCodeFlow.name()
				.equals(((ExecutionEntity) execution).getProcessType())) {
			CommandContext commandContext = Context.getCommandContext();
			DetailLogEntity detailLog = new DetailLogEntityImpl();
			detailLog.setProcInstId(execution.getProcessInstanceId());
			detailLog.setActivityId(microServiceTask.getId());
			if (WfUtils.isNotEmpty(microServiceTask.getEntityNumber())) {
				detailLog.setEntityNumber(microServiceTask.getEntityNumber());
			}
			if (WfUtils.isNotEmpty(microServiceTask.getEntityName())) {
				detailLog.setEntityName(new LocaleString(microServiceTask.getEntityName()));
			}
			String template = microServiceTask.getTemplate();
			if ("QueryDataAutoTask".equals(template)) {
				detailLog.setOpinion(new LocaleString(String.valueOf(result != null)));
			} else if ("CalculateAutoTask".equals(template)) {
				String retStr = WfUtils.subStringForMax(String.valueOf(result), 500);
				detailLog.setOpinion(new LocaleString(retStr));
			}
			commandContext.getDetailLogEntityManager().recordDetailLog(commandContext, detailLog);
		}
	}

	/**
	 * Builds one map per InParameter group, keyed by parameter number. Three fixed macro strings
	 * become the execution's business key, entity number or process instance id. Other strings are
	 * expression-parsed. A null value falls back to the task attribute with the same number.
	 */
	private List<Map<String, Object>> getMicroServiceInParams(DelegateExecution execution) {
		List<Map<String, Object>> params = new ArrayList<>(16);

		List<InParameter> inParameters = microServiceTask.getInParams();
		for (InParameter inParameter : inParameters) {
			List<Parameter> inParams = inParameter.getParams();
			Map<String, Object> param = new HashMap<>(inParams.size());
			for (Parameter inParam : inParams) {
				String number = inParam.getNumber();
				Object value = inParam.getValue();

				if ("${execution.businessKey}".equals(value)) {
					value = execution.getBusinessKey();
				} else if ("${execution.entityNumber}".equals(value)) {
					value = execution.getEntityNumber();
				} else if ("${execution.procInstId}".equals(value)) {
					value = execution.getProcessInstanceId();
				} else if (value instanceof String) {
					value = getExpressionParsedValue(execution, value.toString());
				} else if (value == null) {
					value = microServiceTask.getAttributeValue(number);
				}

				// Conversion runs after resolution, so a topNumber, orderby or filter string may
				// itself come from an expression or attribute.
				switch (number) {
				case "topNumber":
					// "20" becomes 20; a non-digit string, an empty string or a non-string value
					// becomes 1.
					value = getTopNumberValue(value);
					break;
				case "orderby":
					value = getOrderByValue(value);
					break;
				case "filter":
					value = getFilterValue(execution, value);
					break;
				default:
					break;
				}

				param.put(number, value);
			}
			params.add(param);
		}
		return params;
	}

	/**
	 * Describes each output by number, name and type; the service receives these as its second
	 * argument.
	 */
	private List<Map<String, Object>> getMicroServiceOutParams() {
		List<Parameter> outParams = microServiceTask.getOutParams();
		List<Map<String, Object>> params = new ArrayList<>(outParams.size());
		for (Parameter parameter : outParams) {
			Map<String, Object> param = new HashMap<>();
			param.put("number", parameter.getNumber());
			param.put("name", parameter.getName());
			param.put("type", parameter.getType());
			params.add(param);
		}
		return params;
	}

	/**
	 * Each output's assignment holds comma-separated targets like
	 * "${proc.Auto2ExecuteResult.total}". Group 1 names the variable "Auto2ExecuteResult" and
	 * group 2 the property "total". A property is written only when that variable's "value" is
	 * already a Map containing the key, so no new keys are added. Each variable is fetched once
	 * into variableMap, so several assignments to it accumulate before one setVariable.
	 */
	private void assignValueToExecuteResultMacro(DelegateExecution execution, Map<String, Object> result) {
		String regex = "\\$\\{proc\\.(\\w+ExecuteResult)\\.(\\w+)\\}";
		List<Parameter> outParams = microServiceTask.getOutParams();
		Map<String, Map<String, Object>> variableMap = new HashMap<>(16);
		for (Parameter outParam : outParams) {
			String assignment = outParam.getAssignment();
			if (WfUtils.isEmpty(assignment)) {
				continue;
			}
			String[] expressions = assignment.split(",");
			for (String expression : expressions) {
				// matches needs the whole piece to fit, so "a, ${proc.X.y}" fails on its leading
				// space after the comma.
				if (expression != null && expression.matches(regex)) {
					String macroKey = expression.replaceFirst(regex, "$1");

					Map<String, Object> variableVal = variableMap.get(macroKey);
					if (variableVal == null) {
						Object macroValue = execution.getVariable(macroKey);
						if (macroValue instanceof Map) {
							variableVal = (Map<String, Object>) macroValue;
						} else {
							// A variable that is missing or not a Map gets an empty placeholder,
							// which the write-back loop skips because it is empty.
							variableVal = new HashMap<>();
							logger.debug(String.format("%s macroValue is not a Map. class: %s", macroKey,
									macroValue != null ? macroValue.getClass() : null));
						}
						variableMap.put(macroKey, variableVal);
					}

					Object retVal = variableVal.get("value");
					Map<String, Object> ret = retVal instanceof Map ? (Map<String, Object>) retVal : null;
					String property = expression.replaceFirst(regex, "$2");
					if (ret != null && ret.containsKey(property)) {
						ret.put(property, result.get(outParam.getNumber()));
					}
				}
			}
		}
		for (Map.Entry<String, Map<String, Object>> entry : variableMap.entrySet()) {
			String macroKey = entry.getKey();
			Map<String, Object> macroValue = entry.getValue();
			if (macroValue.isEmpty()) {
				continue;
			}

			execution.setVariable(macroKey, macroValue);
			logger.debug(String.format("update macro %s value %s. entityNumber: %s, businessKey: %s", macroKey,
					macroValue, execution.getEntityNumber(), execution.getBusinessKey()));
		}
	}

	/**
	 * A string is parsed as a JSON array of objects and an empty string gives an empty list. A
	 * List is used as is. Any other value, including null, gives an empty list.
	 */
	private List<Map<String, Object>> getOrderByValue(Object value) {
		List<Map<String, Object>> result = new ArrayList<>();

		if (value instanceof String) {
			String orderByStr = (String) value;
			if (WfUtils.isEmpty(orderByStr)) {
				return result;
			}

			JSONArray orderBys = JSON.parseArray(orderByStr);
			for (Object obj : orderBys) {
				JSONObject orderBy = (JSONObject) obj;
				result.add(orderBy);
			}
		} else if (value instanceof List) {
			result = (List<Map<String, Object>>) value;
		}
		return result;
	}


	/**
	 * The "value" of each filter entry is expression-parsed. In the List form the entries are
	 * changed in place, and a non-string "value" is left as it is.
	 */
	private List<Map<String, Object>> getFilterValue(DelegateExecution execution, Object value) {
		// Values that are neither String nor List give an empty list.
		List<Map<String, Object>> result = new ArrayList<>();
		String valueKey = "value";
		if (value instanceof String) {
			String filterStr = (String) value;
			if (WfUtils.isEmpty(filterStr)) {
				return result;
			}

			JSONArray filters = JSON.parseArray(filterStr);
			for (Object obj : filters) {
				JSONObject filter = (JSONObject) obj;
				// fastjson's getString turns a non-string "value" into its text, so in this form
				// every entry is parsed as a string.
				String val = filter.getString(valueKey);
				filter.put(valueKey, getExpressionParsedValue(execution, val));
				result.add(filter);
			}
		} else if (value instanceof List) {
			result = (List<Map<String, Object>>) value;
			for (Map<String, Object> ret : result) {
				Object val = ret.get(valueKey);
				if (val == null || val instanceof String) {
					ret.put(valueKey, getExpressionParsedValue(execution, (String) val));
				}
			}
		}
		return result;
	}

	private int getTopNumberValue(Object value) {
		if (value instanceof String) {
			String topNumber = (String) value;
			if (topNumber.matches("\\d+")) {
				return Integer.parseInt(topNumber);
			}
		}
		return 1;
	}

	/**
	 * Returns null for null input. Outside no-code flows, a string containing "${" is evaluated
	 * whole against the business object found by business key and entity number. In no-code flows,
	 * each "{proc.…}" or "${proc.…}" token, matched up to the first "}", is evaluated on its own.
	 */
	private Object getExpressionParsedValue(DelegateExecution execution, String expression) {
		Object value = expression;
		if (expression == null) {
			return value;
		}

		String entityNumber = execution.getEntityNumber();
		String businessKey = execution.getBusinessKey();
		DynamicObject bill = WfUtils.findBusinessObject(businessKey, entityNumber);
		String procType = execution instanceof ExecutionEntity ? ((ExecutionEntity) execution).getProcessType() : "";
		//加号流程的流程变量，需要特殊处理。
		if (ModelType.NoCodeFlow.name().equals(procType)) {
			Pattern pattern = Pattern.compile(String.format("(%s)", "\\$?\\{\\s*proc\\..+?\\}"));
			Matcher matcher = pattern.matcher(expression);
			Map<String, Object> expressionMap = new HashMap<>(16);
			// Tokens are keyed by their text, so a repeated token is evaluated once.
			while (matcher.find()) {
				String exp = matcher.group();
				expressionMap.put(exp, ExpressionCalculatorUtil.parseValue(bill, execution, exp, null));
			}
			int size = expressionMap.size();
			if (size > 0) {
				for (Map.Entry<String, Object> entry : expressionMap.entrySet()) {
					// An expression that is exactly one token returns the evaluated value with its
					// own type. Otherwise the text is substituted: "Total: ${proc.A.x}" with x=5
					// gives "Total: 5", and null results become "". "${proc.a}${proc.a}" has one
					// map entry but is not equal to it, so both copies are replaced.
					if (size == 1 && expression.equals(entry.getKey())) {
						value = entry.getValue();
						return value;
					}
					
					// The match is escaped for use as a regex, and the replacement is quoted so
					// "$" and "\" in it are taken literally.
					String key = entry.getKey().replace("$", "\\$").replace("{", "\\{").replace("}", "\\}");
					String val = entry.getValue() != null ? String.valueOf(entry.getValue()) : "";
					value = value.toString().replaceAll(key, Matcher.quoteReplacement(val));
				}
				// Substitution always produces a String. A no-code expression with no proc tokens
				// is returned unchanged.
				return value;
			}
		} else if (expression.indexOf("${") > -1) {
			value = ExpressionCalculatorUtil.parseValue(bill, execution, expression, null);
		}
		return value;
	}
}
