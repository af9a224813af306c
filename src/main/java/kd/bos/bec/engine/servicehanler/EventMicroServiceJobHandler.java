/*
 * Runs an event-triggered job that calls a configured microservice method. execute restores the
 * dispatch context from the job configuration and reads the subscription config: cloud, app,
 * service, method and a parameter list. It turns each parameter into a value, either by evaluating
 * a ${...} expression against the event's business record or event payload, or by converting
 * literal text through parseValue and the trans helpers. It then invokes the service through
 * DispatchServiceHelper with those values as positional arguments. Progress, timings, the result
 * and any failure go into one StringBuilder, which becomes the content of the event log saved at
 * the end; failures also send an error message and are rethrown as KDException.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventConstants;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.EvtUtils;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.govern.timeout.TimeoutHandleFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;

public class EventMicroServiceJobHandler extends AbstractEventServiceJobHandler {
	// 当前任务支持的类型标识
	public static final String TYPE = "event-execute-microservice";
	/**
	 * Keys read from the subscription config map in execute, naming the cloud, app, service,
	 * method and parameter-list entries.
	 */
	public static final String CLOUD = "cloud";
	public static final String APPID = "appid";
	public static final String SERVICENAME = "servicename";
	public static final String METHODNAME = "methodname";
	public static final String PARAMS = "params";
	/**
	 * Parameter type names matched by parseValue and transList; "int" and "long" are matched there
	 * as literals, not through constants.
	 */
	public static final String TYPE_STRING = "string";
	public static final String TYPE_DOUBLE = "double";
	public static final String TYPE_BOOLEAN = "boolean";
	public static final String TYPE_DATETIME = "datetime";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getName() {
		return "execute event operation service";
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
			CommandContext commandContext) {
		// Collects every log line of this run; the finally block writes it into the event log, so
		// text appended on both the success and the failure path ends up saved.
		StringBuilder sb = new StringBuilder();
		long begin = System.currentTimeMillis();
		sb.append(
				ResManager.loadKDString("执行EventMicroServiceJobHandler：{0}", "EventMicroServiceJobHandler_0", "bos-wf-engine",
						begin));
		// Runs before the try, so a failure here is neither logged nor reported through
		// sendEventErrorMsg; it propagates as is.
		EventDispatchContext edContext = restoreEventContext(configuration);
		String executorvalue = edContext.getExecutorvalue();
		sb.append(String.format(
				ResManager.loadKDString("开始执行事件%s触发的微服务；", "EventMicroServiceJobHandler_1",
						"bos-wf-engine"), edContext.getEvent().getEventNumber()));
		EventLogEntity evtLog = null;
		try {
			transferEvtLine(job, commandContext, sb, edContext);
			if (WfUtils.isNotEmpty(configuration)) {
				if (!executorvalue.isEmpty()) {
					sb.append(ResManager.loadKDString("请添加指定的操作执行人。", "EventMicroServiceJobHandler_2", "bos-wf-engine", new Object[0]));
				}
				// Runs before buildEventLog, so the log is built from the context as changeContext
				// leaves it.
				changeContext(configuration, edContext);
			}
			// Until this line evtLog is null, so an exception thrown earlier in the try leaves
			// nothing to save in finally.
			evtLog = buildEventLog(edContext, job);

			// 获取配置信息
			String subscriptionCfg = edContext.getSubscriptionConfig();

			// With no subscription config nothing is invoked, yet the log with its timing line is
			// still saved.
			if (WfUtils.isNotEmpty(subscriptionCfg)) {
				Map<String, Object> cfg = (Map<String, Object>) SerializationUtils.fromJsonString(subscriptionCfg,
						Map.class);
				String cloud = (String) cfg.get(CLOUD);

				DynamicObject cloudobj = null;
				ILocaleString cloudname = null;
				// The cloud record only supplies the display name for the log; when the config has
				// no cloud, cloudname stays null.
				if (WfUtils.isNotEmpty(cloud)) {
					cloudobj = BusinessDataServiceHelper.loadSingle("bos_devportal_bizcloud", "id,name",
							new QFilter[] { new QFilter("number", "=", cloud) });
					cloudname = cloudobj.getLocaleString("name");
				}

				String app = (String) cfg.get(APPID);
				DynamicObject appobj = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id,name",
						new QFilter[] { new QFilter("number", "=", app) });
				ILocaleString appname = appobj.getLocaleString("name");
				String servicename = (String) cfg.get(SERVICENAME);
				String methodname = (String) cfg.get(METHODNAME);

				// Each entry is a map with name, val and type, where val is the raw configured
				// text.
				ArrayList<Map> params = (ArrayList<Map>) cfg.get(PARAMS);

				Object result = null;
				// 进行参数替换
				Map<String, Object> extraParams = new LinkedHashMap<>();
				DynamicObject obj = null;
				for (int i = 0; i < params.size(); i++) {
					Map param = params.get(i);
					String name = (String) param.get("name");
					String expression = (String) param.get("val");
					String type = (String) param.get("type");

					// value starts as the raw text, so the trans helpers reached through
					// parseValue see a String and convert that text.
					Object value = expression;
					Map<Object, Object> map = new HashMap<>();

					// Only values starting with ${ are evaluated; all other values are literals
					// converted by their declared type.
					if (expression.startsWith("${")) {
						Object val = null;
						KDBizEvent event = edContext.getEvent();
						if (event instanceof EntityEvent) {
							EntityEvent entityEvent = (EntityEvent) event;
							String entityNumber = entityEvent.getEntityNumber();
							List<String> businesskeys = entityEvent.getBusinesskeys();
							// Only the first business key is used to find the record.
							String busineseeKey = businesskeys.get(0);
							VariableScope bvs = new BusinessModelVariableScope(busineseeKey, entityNumber);
							// The record is loaded on the first expression parameter and reused
							// for later ones; while it stays unfound, each later expression
							// parameter repeats the lookup.
							if (obj == null) {
								obj = EvtUtils.findBusinessObject(busineseeKey, entityNumber);
							}
							// A missing record passes null for this parameter instead of failing
							// the job.
							if (obj == null) {
								extraParams.put(name, null);
							} else {
								val = ExpressionCalculatorUtil.parseValue(obj, bvs, expression, new HashMap<>());
								extraParams.put(name, val);
							}
						} else {
							// For non-entity events the expression is evaluated against the event
							// parameter JSON carried in the configuration, with no business
							// record; the configuration is parsed again for each such parameter.
							Map<String, Object> payload = (Map<String, Object>) SerializationUtils
									.fromJsonString(configuration, Map.class);
							String json = (String) payload.get(EventConstants.EVENT_PARAMS_JSON);
							VariableScope bvs = new EventModelVariableScope(json);
							val = ExpressionCalculatorUtil.parseValue(null, bvs, expression, new HashMap<>());
							extraParams.put(name, val);
						}
					} else {
						value = parseValue(sb, expression, type, value, map);
						extraParams.put(name, value);
					}
				}

				// 调用微服务接口
				Object[] objParams = new Object[extraParams.size()];
				int i = 0;
				for (Map.Entry<String, Object> entry : extraParams.entrySet()) {
					objParams[i] = entry.getValue();
					i++;
				}
				// Cloud numbers in this list count as platform clouds: cloudNumber becomes null,
				// so the platform branch calls invokeBOSService with only the app. For any other
				// non-empty cloud, such as ABC, invokeBizService receives "abc", the lower-cased
				// config value.
				List<String> list = new ArrayList<>();
				list.add(0, "WFS");
				list.add(1, "DEV");
				list.add(2, "EIP");
				list.add(3, "SYS");
				String cloudNumber = (String) cfg.get(CLOUD);
				if (list.contains(cloudNumber)) {
					cloudNumber = null;
				}
				long beginMicroService = System.currentTimeMillis();
				try {
					if (WfUtils.isNotEmpty(cloudNumber)) {
						sb.append(String.format(
								ResManager.loadKDString("执行【%1$s】云下【%2$s】应用的微服务接口；", "EventMicroServiceJobHandler_5",
										"bos-wf-engine"), cloudname, appname));
						result = DispatchServiceHelper.invokeBizService(cloud.toLowerCase(), app, servicename,
								methodname, objParams);
					} else {
						sb.append(String.format(
								ResManager.loadKDString("执行平台【%s】应用的微服务接口；", "EventMicroServiceJobHandler_8",
										"bos-wf-engine"), appname));
						result = DispatchServiceHelper.invokeBOSService(app, servicename, methodname,
								objParams);
					}
				} finally {
					// Runs after the service call whether it returns or throws.
					TimeoutHandleFactory.get().doTimeoutMarker(true);
				}
				long endMicroService = System.currentTimeMillis();
				sb.append(String.format(ResManager.loadKDString("执行微服务接口耗时%d微服务执行完毕。", "EventMicroServiceJobHandler_22",
						"bos-wf-engine"), endMicroService - beginMicroService));
				if (result != null) {
					sb.append(String.format(
							ResManager.loadKDString("微服务接口返回结果为：%s。", "EventMicroServiceJobHandler_11",
									"bos-wf-engine"), result));
				} else {
					sb.append(ResManager.loadKDString("微服务接口无返回值。", "EventMicroServiceJobHandler_21", "bos-wf-engine"));
				}
			}
		} catch (Exception e) {
			// Any exception from the try lands here, including conversion errors from parseValue
			// and failures of the service call. The message is logged, an error message is sent,
			// and the exception is rethrown wrapped.
			sb.append(String.format(
					ResManager.loadKDString("微服务【%1$d】执行失败，原因：%2$s", "EventMicroServiceJobHandler_12",
							"bos-wf-engine"), job.getId(), e.getMessage()));
			String errorMsg = formatExecptionMsg(job, edContext, e);
			// A failure while sending the error message is only appended to the log, so the
			// original exception is still the one rethrown.
			try {
				sendEventErrorMsg(edContext, errorMsg, job);
			} catch (Exception se) {
				sb.append(String.format(
						ResManager.loadKDString("发送异常消息失败，详细信息：%s。", "EventMicroServiceJobHandler_14",
								"bos-wf-engine"), WfUtils.getExceptionStacktrace(se)));
			}
			throw new KDException(e, WFErrorCode.bizEventError(),
					String.format(
							ResManager.loadKDString("执行微服务失败：%s。", "EventMicroServiceJobHandler_15",
									"bos-wf-engine"), e.getMessage()));
		} finally {
			long end = System.currentTimeMillis();
			sb.append(String.format(ResManager.loadKDString("EventMicroServiceJobHandler耗时：%dms，执行队列：%s。", "EventMicroServiceJobHandler_25",
					"bos-wf-engine"), end - begin, job.getQueueName()));
			// evtLog is null when the failure happened before buildEventLog, and then nothing is
			// saved.
			if (evtLog != null) {
				evtLog.setContent(sb.toString());
				EvtLogUtils.saveEvtLog(evtLog);
			}
		}
	}

	/**
	 * Converts literal parameter text by its declared type, and scalar types go to the matching
	 * trans helper. An unknown type returns value unchanged, that is, the raw text. STRUCT expects
	 * a JSON object whose collection field is List or Map and whose value field holds bracketed,
	 * comma-separated text. Scalar and list-item conversion errors propagate to execute.
	 */
	private Object parseValue(StringBuilder sb, String expression, String type, Object value,
			Map<Object, Object> map) throws Exception {
		switch (type) {
		case TYPE_STRING:
			value = transString(expression, value);
			break;
		case "int":
			value = transInt(expression, value);
			break;
		case TYPE_DOUBLE:
			value = transDouble(expression, value);
			break;
		case "long":
			value = transLong(expression, value);
			break;
		case TYPE_BOOLEAN:
			value = transBoolean(expression, value);
			break;
		case TYPE_DATETIME:
			value = transDate(expression, value);
			break;
		case "STRUCT": {
			List aList = new ArrayList<>();
			if (value instanceof String) {
				JSONObject jsonObject = JSONObject.parseObject((String) value);
				// For a List, value "[1,2,3]" with combofield1 int gives [1, 2, 3]. Items are not
				// trimmed, so text after a comma keeps its spaces, and an unmatched combofield1
				// yields an empty list.
				if ("List".equals(jsonObject.get("collection"))) {
					String[] strs = formatList(jsonObject);
					switch ((String) jsonObject.get("combofield1")) {
					case TYPE_STRING:
						for (int j = 0; j < strs.length; j++) {
							String val = strs[j];
							String listVal = (String) transString(strs[j], val);
							aList.add(listVal);
						}
						break;
					case "int":
						for (int j = 0; j < strs.length; j++) {
							String val = strs[j];
							Integer listVal = (Integer) transInt(strs[j], val);
							aList.add(listVal);
						}
						break;
					case TYPE_DOUBLE:
						for (int j = 0; j < strs.length; j++) {
							String val = strs[j];
							Double listVal = (Double) transDouble(strs[j], val);
							aList.add(listVal);
						}
						break;
					case "long":
						for (int j = 0; j < strs.length; j++) {
							String val = strs[j];
							Long listVal = (Long) transLong(strs[j], val);
							aList.add(listVal);
						}
						break;
					case TYPE_BOOLEAN:
						for (int j = 0; j < strs.length; j++) {
							String val = strs[j];
							Boolean listVal = (Boolean) transBoolean(strs[j], val);
							aList.add(listVal);
						}
						break;
					case TYPE_DATETIME:
						for (int j = 0; j < strs.length; j++) {
							String val = strs[j];
							Date listVal = (Date) transDate(strs[j], val);
							aList.add(listVal);
						}
						break;
					default:
						break;
					}
					value = aList;
				}
				// For a Map, keys and values are appended alternately to aList, keys typed by
				// combofield2 and values by combofield3, then paired back up. For example,
				// "{a=1,b=2}" with string and int gives aList [a, 1, b, 2] and the map {a=1, b=2}.
				if ("Map".equals(jsonObject.get("collection"))) {
					String objValue = (String) jsonObject.get("value");
					if (WfUtils.isNotEmpty(objValue)) {
						String combofield2 = (String) jsonObject.get("combofield2");
						String combofield3 = (String) jsonObject.get("combofield3");

						// 去掉首尾括号后按 key=value 逐项解析
						String str = objValue.substring(1, objValue.length() - 1);
						String[] strs = str.split(",");
						// An entry without "=" or with a bad value ends up in the catch. Its break
						// leaves the type switch with value still the raw JSON text, and only a
						// log line is added.
						try {
							for (int j = 0; j < strs.length; j++) {
								String strList = strs[j];
								String[] strLists = strList.split("=");
								String param1 = strLists[0];
								String param2 = strLists[1];
								String parValue1 = strLists[0];
								String parValue2 = strLists[1];
								transList(aList, combofield2, param1, parValue1);
								transList(aList, combofield3, param2, parValue2);
							}
						} catch (Exception e) {
							sb.append(String.format(
									ResManager.loadKDString("Map值%s格式转化错误。", "EventMicroServiceJobHandler_3",
											"bos-wf-engine"), objValue));
							break;
						}
						// Even indexes hold keys and odd indexes hold their values, as appended by
						// transList.
						for (int j = 0; j < aList.size(); j += 2) {
							Object key = aList.get(j);
							Object listValue = aList.get(j + 1);
							map.put(key, listValue);
						}
						value = map;
						break;
					} else {
						value = map;
						break;
					}
				}
			}
			break;
		}
		default:
			break;
		}
		return value;
	}

	/**
	 * Converts one key or value text and appends it to aList; an unknown type appends nothing.
	 */
	private void transList(List aList, String combofield, String param, Object parValue) throws Exception {
		switch (combofield) {
		case TYPE_STRING: {
			String listVal = null;
			listVal = (String) transString(param, parValue);
			aList.add(listVal);
			break;
		}
		case "int": {
			Integer listVal = (Integer) transInt(param, parValue);
			aList.add(listVal);
			break;
		}
		case TYPE_DOUBLE: {
			Double listVal = (Double) transDouble(param, parValue);
			aList.add(listVal);
			break;
		}
		case "long": {
			Long listVal = (Long) transLong(param, parValue);
			aList.add(listVal);
			break;
		}
		case TYPE_BOOLEAN: {
			Boolean listVal = (Boolean) transBoolean(param, parValue);
			aList.add(listVal);
			break;
		}
		case TYPE_DATETIME: {
			Date listVal = (Date) transDate(param, parValue);
			aList.add(listVal);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Keeps a String value as is and otherwise falls back to the expression text; it never throws.
	 */
	public Object transString(String expression, Object value) throws Exception {
		if (!(value instanceof String)) {
			value = expression;
		}
		return value;
	}

	/**
	 * Strings are parsed from expression, so "2.5" gives 2.5 and bad text throws
	 * NumberFormatException. Any other Number passes through, and anything else throws
	 * KDException.
	 */
	public Object transDouble(String expression, Object value) throws KDException {
		if (value instanceof String) {
			value = Double.parseDouble(expression);
		} else if (!(value instanceof Number)) {
			throw new KDException(WFErrorCode.eventArgsParseJsonError(),
					String.format(
							ResManager.loadKDString("val类型应该为数字类型，但是不能转换成数字；val=%s", "EventMicroServiceJobHandler_16", "bos-wf-engine"),
							value));
		}
		return value;
	}

	/**
	 * Same as transDouble, but only an Integer passes through unchanged; "12" gives 12.
	 */
	public Object transInt(String expression, Object value) throws KDException {
		if (value instanceof String) {
			value = Integer.parseInt(expression);
		} else if (!(value instanceof Integer)) {
			throw new KDException(WFErrorCode.eventArgsParseJsonError(),
					String.format(
							ResManager.loadKDString("val类型应该为int类型，但是不能转换成int类型；val=%s", "EventMicroServiceJobHandler_17", "bos-wf-engine"),
							value));
		}
		return value;
	}

	/**
	 * Parses value rather than expression; every caller here passes the same text for both.
	 */
	public Object transLong(String expression, Object value) throws KDException {
		if (value instanceof String) {
			value = Long.valueOf((String) value);
		} else if (!(value instanceof Long)) {
			throw new KDException(WFErrorCode.eventArgsParseJsonError(),
					String.format(ResManager.loadKDString("val类型应该为Long类型，但是不能转换成Long；val=%s",
							"EventMicroServiceJobHandler_18", "bos-wf-engine"), value));
		}
		return value;
	}

	/**
	 * Boolean.valueOf gives true only for "true" in any letter case and false for all other text,
	 * so text never fails here.
	 */
	public Object transBoolean(String expression, Object value) throws KDException {
		if (value instanceof String) {
			value = Boolean.valueOf((String) value);
		} else if (!(value instanceof Boolean)) {
			throw new KDException(WFErrorCode.eventArgsParseJsonError(),
					String.format(
							ResManager.loadKDString("val类型应该为Boolean类型，但是不能转换成Boolean；val=%s", "EventMicroServiceJobHandler_19", "bos-wf-engine"),
							value));
		}
		return value;
	}

	/**
	 * Strings go through the Date(String) constructor, which throws IllegalArgumentException on
	 * text it cannot parse.
	 */
	public Object transDate(String expression, Object value) throws KDException {
		if (value instanceof String) {
			value = new Date((String) value);
		} else if (!(value instanceof Date)) {
			throw new KDException(WFErrorCode.eventArgsParseJsonError(),
					String.format(ResManager.loadKDString("val类型应该为日期类型，但是不能转换成日期；val=%s", "EventMicroServiceJobHandler_20",
							"bos-wf-engine"), value));
		}
		return value;
	}

	/**
	 * Strips the first and last character, usually brackets, and splits on commas, so "[a,b]"
	 * gives [a, b]; an empty value returns null.
	 */
	public String[] formatList(JSONObject jsonObject) {
		String value = (String) jsonObject.get("value");
		String str = "";
		String[] strs = null;
		if (WfUtils.isNotEmpty(value)) {
			str = value.substring(1, value.length() - 1);
			strs = str.split(",");
		}
		return strs;
	}
}
