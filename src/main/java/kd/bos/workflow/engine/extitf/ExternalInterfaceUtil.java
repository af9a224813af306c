/*
 * Runs workflow external-interface plugins that are described by small JSON strings, and builds,
 * parses and displays those strings. executeExtItf parses the string into type, an optional
 * microservice flag, a value and optional params, and picks an executor by type. For the length of
 * the call it attaches class-plugin parameters to any execution, business-model scope or task
 * among the arguments, then removes them in a finally block. Failures are rewrapped as business
 * exceptions carrying the execution context found in the arguments. Successful calls made under a
 * traced job feed a plugin-execution indicator to the devops service. The regex getters and the
 * getFormatted and build methods read and write one string shape, so every format produced here
 * must keep matching EXTITFVALREGEX.
 */
package kd.bos.workflow.engine.extitf;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.ws.handler.MessageContext;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.DelegateTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WfTraceType;

import org.apache.commons.lang.StringUtils;

public class ExternalInterfaceUtil {
    private static Log log = LogFactory.getLog(ExternalInterfaceUtil.class);

    /**
     * The whole stored string must match. Groups 1 and 2 are the optional microservice clause and
     * its flag, group 3 is the value and group 5 the optional params. The value group is lazy, so
     * when a params clause is present the value ends at the first comma followed by "params":.
     * Example: {"type":"class", "value":"a.b.C"} gives group 3 as "a.b.C" with its quotes. No
     * space is allowed after the opening brace or after the colon of "type".
     */
    public static final String EXTITFVALREGEX = "^\\{\"type\":\"[a-zA-Z]+\"(,\\s*\"microservice\":(true|false))?,\\s*\"value\":(.+?)(,\\s*\"params\":(.+))?\\}$";
    // 监控平台-流程引擎-流程插件参数 - 长度限制
    private static final int MAX_LENGTH = 1000;

    /**
     * When the key is present, only a Boolean TRUE selects the microservice route; a Boolean
     * false, or a non-Boolean such as the string "true", runs locally. When the key is absent the
     * global workflow configuration decides, and getFormattedPluginValue leaves the key out
     * whenever the flag is not TRUE.
     */
    private static boolean isMicroserviceExecute(Object microService) {
        if (microService != null){
            return Boolean.TRUE.equals(microService);
        } else {
            return WfConfigurationUtil.isEnableMicroservice();
        }
    }

    /**
     * 执行外部接口
     *
     * @param type
     * @param str
     * @param args
     * @return
     */
    @SuppressWarnings({"rawtypes", "unchecked", "rawtypes"})
    public static Object executeExtItf(ExtItfCallerType type, String str, Object... args) {
        // A null or empty configuration means no plugin, so null is returned with no timing,
        // parameter setup or indicator collection.
        if (WfUtils.isEmpty(str)) return null;

        // The start time is taken before parsing, so the recorded duration also covers parsing and
        // parameter setup.
        Long beginTime = System.currentTimeMillis();
        // Both catch blocks set this to false, so the finally block collects metrics only for
        // calls that returned normally.
        boolean isSuccess = true;

        // castJSONToMap yields an empty map instead of throwing when the text cannot be parsed.
        HashMap<String, Object> map = ExternalInterfaceUtil.castJSONToMap(str);
        IExternalInterfaceExecutor executor = ExtItfExecutorFactory.getExecutor((String)map.get("type"));
        Object value = map.get("value");
        // Only a null value or an empty string value counts as unconfigured. This check runs
        // before any plugin parameters are attached, so this early return leaves nothing to clean
        // up.
        if (value == null || (value instanceof String) && (WfUtils.isEmpty((String) value))) return null;
        // 设置外部接口插件参数
        boolean isNeedRemovePluginParams = setExtItfPluginParams((String)map.get("type"), map.get("params"), args);
        // Declared outside the try so the finally block can see whether the plugin returned
        // anything.
        Object ret = null;
        try {
            log.debug("--execute external interface: " + value);
            Object microService = map.get(ExtItfConstants.MICROSERVICE);
            // Both routes receive the same caller type, the same value and the original arguments.
            if (isMicroserviceExecute(microService)) {
                ret = executor.executeByMicroService(type, value, args);
            } else {
                ret = executor.execute(type, value, args);
            }
            return ret;
        } catch(KDBizException ex) {
            isSuccess = false;
            Object ctx = findExecutionContext(args);
            ErrorCode code = ex.getErrorCode();
            if (code == null) {
                code = WFErrorCode.businessBizOperationError();
            }

            throw ExceptionUtil.createBusinessException(ctx, (Throwable)ex, str, code);
        } catch (Exception e) {
            isSuccess = false;
            Object ctx = findExecutionContext(args);

            // Reflective calls hide the plugin's own exception inside InvocationTargetException.
            // It is unwrapped first, so a business or workflow exception thrown by the plugin is
            // classified like one thrown directly.
            Throwable t = e;
            if (e instanceof InvocationTargetException) {
                InvocationTargetException ite = (InvocationTargetException)e;
                t = ite.getTargetException();
            }

            if (t instanceof KDBizException) {
                ErrorCode code = ((KDBizException)t).getErrorCode();
                if (code == null) {
                    code = WFErrorCode.businessBizOperationError();
                }

                throw ExceptionUtil.createBusinessException(ctx, t, str, code);
            }

            // Workflow exceptions are rethrown as they are, without a further wrapper.
            if (t instanceof WFBizException) {
                throw (WFBizException)t;
            }

            // Anything else, including runtime errors from the executor, is wrapped without a
            // specific error code.
            throw ExceptionUtil.createBusinessException(ctx, t, str);
        } finally {
            // This runs on success and failure alike, so parameters attached for this call do not
            // stay on a shared execution, scope or task after it.
            removeExtItfPluginParams(isNeedRemovePluginParams, args);
            if (isSuccess) {
                Long endTime = System.currentTimeMillis();
                log.debug(String.format("ext plugin:[%s] executed success!", value));

                // Collection needs a trace whose job info holds a current job id; calls outside a
                // job are not recorded.
                if (WfTraceType.get() != null && WfTraceType.get().getJobInfo() != null
                    && WfTraceType.get().getJobInfo().getCurrentJobId() != null) {

                    // A null result from a value parsed as a map whose forward number and name are
                    // both empty is skipped. Any other result is collected, including null from
                    // other plugin kinds.
                    if (ret == null && checkPluginJsonStr(value)) {
                        log.debug("no need collection");
                    } else {
                        IndicatorInfo indicatorInfo = buildPluginExecutionIndicator(beginTime, endTime, type, str, args);
                        // buildPluginExecutionIndicator returns null when no argument is a
                        // qualifying execution or task entity, and then nothing is sent.
                        if (indicatorInfo != null && WfUtils.isNotEmpty(indicatorInfo.getNumber())) {
                            WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);
                        }
                        indicatorInfo = null;
                    }
                }

            }
        }
    }

    /**
     * Clears the same three context kinds that setExtItfPluginParams fills, on every matching
     * argument. The flag means a call that attached nothing leaves any existing parameters on
     * those contexts alone.
     */
    private static void removeExtItfPluginParams(boolean isNeedRemovePluginParams, Object[] args) {
        if (isNeedRemovePluginParams) {
            for (Object arg : args) {
                if (arg instanceof DelegateExecution) {
                    DelegateExecution execution = (DelegateExecution) arg;
                    execution.setCurrentWFPluginParams(null);
                    log.debug("DelegateExecution清除外部接口插件参数成功！");
                }else if (arg instanceof BusinessModelVariableScope) {
                    BusinessModelVariableScope variableScope = (BusinessModelVariableScope) arg;
                    variableScope.setCurrentWFPluginParams(null);
                    log.debug("BusinessModelVariableScope清除外部接口插件参数成功！");
                } else if (arg instanceof DelegateTask) {
                    DelegateTask delegateTask = (DelegateTask) arg;
                    delegateTask.setCurrentWFPluginParams(null);
                    log.debug("DelegateTask清除外部接口插件参数成功！");
                }
            }
        }
    }

    /**
     * Each params entry is a map with number, type and value keys. Values are converted by type
     * and kept in list order, and a later entry overwrites an earlier one with the same number.
     * Example: one entry with number limit, the long type and value "5" yields {limit=5L}.
     */
    private static boolean setExtItfPluginParams(String type, Object pluginParams, Object[] args){
        boolean isNeedRemovePluginParams = false;
        // Parameters apply only to class plugins; every other type ignores its params clause.
        if ("class".equals(type) && isValidParameterValues(pluginParams)) {
            List<Map<String,Object>> paramsList = (List)pluginParams;
            // An empty list attaches nothing and leaves the flag false.
            if (WfUtils.isNotEmptyForCollection(paramsList)) {
                Map<String, Object> wfPluginParams = new LinkedHashMap<>(paramsList.size());
                for (Map<String,Object> map : paramsList) {
                    String parameterNumber = (String) map.get("number");
                    String parameterType = (String)map.get("type");
                    Object parameterValue = getParameterValue(parameterType, map.get("value"));
                    wfPluginParams.put(parameterNumber, parameterValue);
                }

                // The same map instance is attached to every matching context argument, so they
                // all see the same parameters.
                for (Object arg : args) {
                    if (arg instanceof DelegateExecution) {
                        DelegateExecution execution = (DelegateExecution) arg;
                        execution.setCurrentWFPluginParams(wfPluginParams);
                        isNeedRemovePluginParams = true;
                    } else if (arg instanceof BusinessModelVariableScope) {
                        BusinessModelVariableScope variableScope = (BusinessModelVariableScope) arg;
                        variableScope.setCurrentWFPluginParams(wfPluginParams);
                        isNeedRemovePluginParams = true;
                    } else if (arg instanceof DelegateTask) {
                        DelegateTask delegateTask = (DelegateTask) arg;
                        delegateTask.setCurrentWFPluginParams(wfPluginParams);
                        isNeedRemovePluginParams = true;
                    }
                }

            }
        }
        log.debug(String.format("执行Java插件，外部接口参数设置结果最终为：%s", isNeedRemovePluginParams));
        return isNeedRemovePluginParams;
    }

    /**
     * Only a List passes; null, a map or a raw string is logged at debug and ignored instead of
     * failing the call.
     */
    private static boolean isValidParameterValues(Object params) {
        if (params instanceof List) {
            return true;
        }
        log.debug(String.format("当前外部接口插件参数[%s]，为空或无效！", params));
        return false;
    }

    /**
     * Returns null for a blank type, a null value or an unrecognised type. Values are turned into
     * strings first, so a JSON number 5 and the string "5" both become 5L for the long type. The
     * boolean type yields true only for "true" in any letter case. An unparsable long or decimal
     * throws NumberFormatException.
     */
    private static Object getParameterValue(String type, Object value) {
        Object returnValue = null;
        if (StringUtils.isNotBlank(type) && value != null) {
            String valueStr = String.valueOf(value);
            switch (type) {
                case ExtItfConstants.PARAMSTYPE_STRING:
                    returnValue = valueStr;
                    break;
                case ExtItfConstants.PARAMSTYPE_LONG:
                    returnValue = Long.parseLong(valueStr);
                    break;
                case ExtItfConstants.PARAMSTYPE_BIGDECIMAL:
                    returnValue = new BigDecimal(valueStr);
                    break;
                case ExtItfConstants.PARAMSTYPE_BOOLEAN:
                    returnValue = Boolean.parseBoolean(valueStr);
                    break;
                default:
                    break;
            }
        }
        return returnValue;
    }

    /**
     * 查找执行上下文
     *
     * @param args
     * @return
     */
    private static Object findExecutionContext(Object[] args) {
        // Returns the first argument, in argument order, that is a variable scope, a job entity or
        // a web-service message context. It returns null when there is none or when args is null.
        // The result is passed to ExceptionUtil as the error context.
        if (args != null && args.length > 0) {
            for (Object obj : args) {
                if (obj instanceof VariableScope || obj instanceof AbstractJobEntity || obj instanceof MessageContext) {
                    return obj;
                }
            }
        }
        return null;
    }

    /**
     * 获取外部接口调用类型对应的方法名(扩展接口功能时，均需要修改此处)
     *
     * @param type
     * @return
     */
    public static String getMethodName(ExtItfCallerType type) {
        // 注：具体方法名定义，请参考插桩中对应定义的接口方法名(base方法名)
        switch (type) {
            // OPERATION and OPERATION_WITHDRAW return forward and withdraw, the same keys that
            // buildExtItfOperation writes into an operation value.
            case PARTICIPANT: return ExtItfConstants.METHOD_PARTICIPANT_PARSER;
            case CONDITIONALRULE: return ExtItfConstants.METHOD_CONDITION_PARSER;
            case LISTENER: return ExtItfConstants.METHOD_LISTENER;
            case LISTENER_WITHDRAW: return ExtItfConstants.METHOD_LISTENER_WITHDRAW;
            case OPERATION: return "forward";
            case OPERATION_WITHDRAW: return "withdraw";
            case FORMATFLOWRECORD: return ExtItfConstants.METHOD_FORMAT_FLOWRECORD;
            case FORMATFLOWRECORDS: return ExtItfConstants.METHOD_FORMAT_FLOWRECORDS;
            case BILLSUBJECT: return ExtItfConstants.METHOD_SUBJECT_PARSE;
            case TIMECONTROL: return ExtItfConstants.METHOD_TIME_CONTROL; //时间控件-超期处理规则
            case LISTENER_CANWITHDRAW: return ExtItfConstants.METHOD_LISTENER_CANWITHDRAW; //撤回监听插件-是否允许撤回
            case BEFOREHANDLETASK: return ExtItfConstants.METHOD_LISTENER_BEFORETASK; //任务审批前处理插件
            case HANDLETASK: return ExtItfConstants.METHOD_LISTENER_HANDLETASK; //任务审批提交处理插件
            case AFTERHANDLETASK: return ExtItfConstants.METHOD_LISTENER_AFTERTASK; //任务审批后处理插件
            case TASKOPERATIONPLUGIN: return ExtItfConstants.METHOD_LISTENER_TASKOPERATIONPLUGIN; //动态按钮插件
            case TRDPRINTFORMATRECORDS: return ExtItfConstants.METHOD_FORMAT_TRD_PRINTRECORDS;//第3方业务打印记录插件
            case VALIDATION: return ExtItfConstants.METHOD_VALIDATE;//安全表达式控件-验证插件
            case GETPUSHSTATUS: return ExtItfConstants.METHOD_GETPUSHSTATUS;//获取待办中心推送状态插件
            case GETPERMISSIONS: return ExtItfConstants.METHOD_GETPERMISSIONS; //获取单据权限
            case CUSTOMAPPROVALRECORD: return ExtItfConstants.METHOD_CUSTOMAPPROVALRECORD; //审批流程日志节点存储插件
            case CALCULATEPARTICIPANT: return ExtItfConstants.METHOD_CALCULATE_PARTICIPANT; //审批流节点过滤插件-选择处理人插件
            case CUSTOMBUSINESS: return ExtItfConstants.METHOD_LISTENER_CUSTOMBUSINESS; //会签节点第三方业务结果获取插件
            case AFTERSUSPENDPROCESS: return ExtItfConstants.METHOD_AFTERSUSPENDPROCESS;//流程挂起后插件
            case AFTERACTIVEPROCESS: return ExtItfConstants.METHOD_AFTERACTIVEPROCESS;//流程激活后插件
            case CALALLOWVIEWCHATPROCESS: return ExtItfConstants.METHOD_CALALLOWVIEWCHATPROCESS; //审批流程无权限查看流程图插件
            case FILTERAPPROVALRECORDBYAUTH: return ExtItfConstants.METHOD_FILTERAPPROVALRECORDBYAUTH; //审批流程无权限查看审批记录插件
            case EXPIREPLUGIN: return ExtItfConstants.METHOD_EXPIREPLUGIN; //超期插件
            case GROUPNAMEFORAPPROVALRECORD: return ExtItfConstants.METHOD_GROUPNAMEFORAPPROVALRECORD;
        }
        // Caller types that have no case, such as FUNCTION, reach this line and get null.
        return null;
    }

    /**
     * JSON字符串转换成Map
     *
     * @param jsonStr
     * @return
     */
    public static HashMap<String, Object> castJSONToMap(Object jsonStr) {
        // Starts as an empty map, so callers still get a map when the input is not a non-empty
        // string or cannot be parsed. A parse failure is only logged at warn level.
        HashMap<String, Object> valMap = new HashMap<>();
        try {
            if (WfUtils.isNotEmptyString(jsonStr)) {
                valMap = JSONUtils.cast((String) jsonStr, HashMap.class);
            }
        } catch (IOException e) {
            log.warn(String.format("%s %s %s", "JSON字符串转Map出错！", WfUtils.getExceptionStacktrace(e), e.getStackTrace()));
        }
        return valMap;
    }

    /**
     * 对象转化为json字符串
     *
     * @param value
     * @return
     */
    public static String castObjectToJSON(Object value) {
        // Falls back to "{}", so a serialisation failure yields an empty object text instead of an
        // exception.
        String json = "{}";
        try {
            json = JSONUtils.toString(value);
        } catch (IOException e) {
            log.warn(String.format("%s %s %s", "Object转JSON字符串出错！", WfUtils.getExceptionStacktrace(e), e.getStackTrace()));
        }
        return json;
    }

    /**
     * 扩展接口获得可选类型列表
     * (将指定类型以逗号连接返回)
     *
     * @return
     */
    public static String getTypes(String... types) {
        // Builds one %s per type, separated by commas, and fills them in. For example, ("class",
        // "script") builds "%s,%s" and returns "class,script". A single type is returned as it is,
        // without formatting.
        int len = types.length;
        if (len == 1) {
            return types[0];
        } else {
            StringBuilder sb = new StringBuilder();
            while (len-- > 1) {
                sb.append("%s,");
            }
            sb.append("%s");

            Object[] params = new Object[types.length];
            System.arraycopy(types, 0, params, 0, types.length);
            return String.format(sb.toString(), params);
        }
    }

    /**
     * 获取外部接口类型名
     *
     * @param value
     * @return
     */
    public static String getExtItfTypeName(String value) {
        // An invalid value gives an empty type string, and that empty string is what gets looked
        // up.
        String type = getExtItfType(value);
        return ExternalInterfaceType.getTypeName(type);
    }

    /**
     * 获取外部接口的类型
     *
     * @param value
     * @return
     */
    public static String getExtItfType(String value) {
        // The full-format check runs first. The simpler pattern then only pulls out the type word,
        // which must be followed directly by a comma, as every formatter in this class writes it.
        // Example: {"type":"script", "value":{...}} returns script. Invalid input returns an empty
        // string, not null.
        if (isValidValue(value)) {
            Pattern pattern = Pattern.compile("\\{\"type\":\"(\\w+)\",");
            Matcher matcher = pattern.matcher(value);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }

        return "";
    }

    /**
     * 校验是否为合法的外部接口字符串格式
     *
     * @param value
     * @return
     */
    public static boolean isValidValue(String value) {
        // Null is rejected first because String.matches needs an instance. The whole string must
        // fit the pattern, so leading or trailing whitespace makes it invalid.
        if (value == null) return false;

        return value.matches(EXTITFVALREGEX);
    }

    /**
     * 获取外部接口的值
     *
     * @param value
     * @return
     */
    public static String getExtItfValue(String value) {
        // Strings that are not in the plugin format are returned unchanged, so plain values can
        // pass through the same call.
        if (!isValidValue(value)) {
            // 非法，当做普通类型
            return value;
        }

        Pattern pattern = Pattern.compile(EXTITFVALREGEX);
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            // Group 3 is the raw value text. An object value starting with a brace is returned as
            // JSON text. A quoted value has every double quote removed, so "a.b.C" becomes a.b.C.
            String val = matcher.group(3);
            if (val.startsWith("{")) {
                return val;
            } else {
                return val.replaceAll("\"", "");
            }
        }

        return value;
    }

    /**
     * 获取外部接口的自定义参数
     * 
     * @param value
     * @return
     */
    public static String getExtItfParams(String value) {
        if (!isValidValue(value)) {
            return null;
        }
        
        Pattern pattern = Pattern.compile(EXTITFVALREGEX);
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            // Group 5 is everything after "params": up to the final closing brace, returned as raw
            // JSON text such as a list. An absent or empty params clause gives null.
            String params = matcher.group(5);
            if (WfUtils.isNotEmpty(params)) {
                return params;
            }
        }
        
        return null;
    }

    /**
     * 返回格式化后的值字符串
     *
     * @param value
     * @return
     */
    public static String getFormattedValue(String type, String value) {
        // Null becomes an empty string and surrounding blanks are trimmed. A value that does not
        // start with a brace is quoted, so a class name becomes a JSON string, while an object
        // such as an operation config is embedded as it is. Example: ("class", " a.b.C ") gives
        // {"type":"class", "value":"a.b.C"}.
        value = (value == null) ? "" : value.trim();
        if (!value.startsWith("{")) {
            value = String.format("\"%s\"", value);
        }

        return String.format("{\"type\":\"%s\", \"value\":%s}", type, value);
    }

    public static String getFormattedPluginValue(String type, Boolean microService, String value) {
        // With the microservice flag, the value is always quoted, even if it starts with a brace,
        // and the flag is written as true. For false and null alike, the microservice key is left
        // out, so at run time isMicroserviceExecute falls back to the global setting.
        if (Boolean.TRUE.equals(microService)) {
            value = String.format("\"%s\"", value == null ? "" : value.trim());
            return String.format("{\"type\":\"%s\", \"microservice\":%s, \"value\":%s}", type, microService, value);
        } else {
            return getFormattedValue(type, value);
        }
    }
    
    /**
     * Produces the same shapes as getFormattedPluginValue plus a params clause. paramsValue is
     * inserted as raw JSON text, normally the list that setExtItfPluginParams reads. A null
     * paramsValue is written as the literal null, which isValidParameterValues then rejects.
     */
    public static String getFormattedPluginValueWithParams(String type, Boolean microService, String pluginValue, String paramsValue) {
        if (Boolean.TRUE.equals(microService)) {
            pluginValue = String.format("\"%s\"", pluginValue == null ? "" : pluginValue.trim());
            return String.format("{\"type\":\"%s\", \"microservice\":%s, \"value\":%s, \"params\":%s}", type, microService, pluginValue, paramsValue);
        } else {
            pluginValue = pluginValue == null ? "" : pluginValue.trim();
            if (!pluginValue.startsWith("{")) {
                pluginValue = String.format("\"%s\"", pluginValue);
            }
            
            return String.format("{\"type\":\"%s\", \"value\":%s, \"params\":%s}", type, pluginValue, paramsValue);
        }
    }

    /**
     * 获取格式化后的显示值
     *
     * @param value
     * @return
     */
    public static String getFormattedShowValue(String value) {
        // Both lookups tolerate malformed input: the type becomes empty and the value stays the
        // original string. Such a string then falls through the switch and is shown unchanged. A
        // blank value is shown as an empty string.
        String type = getExtItfType(value);
        String fmtVal = getExtItfValue(value);
        if (fmtVal == null || fmtVal.trim().length() < 1) {
            return "";
        }

        HashMap<String, Object> data = null;
        switch(type) {
            case "class":
                // Shows only the simple class name, so kd.demo.MyPlugin shows MyPlugin. A name
                // without dots is shown whole, because lastIndexOf gives -1.
                fmtVal = fmtVal.substring(fmtVal.lastIndexOf('.') + 1);
                break;
            case "script":
                // A script value is a JSON object whose number key is shown; if that key is
                // missing, or the object cannot be parsed, the result is null.
                data = castJSONToMap(fmtVal);
                fmtVal = (String)data.get("number");
                break;
            case "operation":
                data = castJSONToMap(fmtVal);
                fmtVal = getOperationFormattedShowValue(data);
                break;
        }

        return fmtVal;
    }

    /**
     * Missing names fall back to their numbers. With both numbers, the forward and withdraw parts
     * are combined. With no withdraw number, only the forward part is shown, even when the forward
     * number is also empty. Otherwise only the withdraw part is shown.
     */
    private static String getOperationFormattedShowValue(Map<String, Object> data) {
        Object number = data.get("forward");
        Object name = data.get("forward_name");
        Object withdrawNumber = data.get("withdraw");
        Object withdrawName = data.get("withdraw_name");

        name = name != null ? name : number;
        withdrawName = withdrawName != null ? withdrawName : withdrawNumber;

        if (WfUtils.isNotEmptyString(number) && WfUtils.isNotEmptyString(withdrawNumber)) {
            return String.format(
                ResManager.loadKDString("正向流转时: %1$s(%2$s), 反向撤回时: %3$s(%4$s)", "ExternalInterfaceUtil_1", "bos-wf-engine"),
                name, number, withdrawName, withdrawNumber);
        }

        if (WfUtils.isEmptyString(withdrawNumber)) {
            return String.format(ResManager.loadKDString("正向流转时: %1$s(%2$s)", "ExternalInterfaceUtil_2", "bos-wf-engine"), name, number);
        }

        return String.format(ResManager.loadKDString("反向撤回时: %1$s(%2$s)", "ExternalInterfaceUtil_3", "bos-wf-engine"), withdrawName, withdrawNumber);
    }

    /**
     * 构造操作外部接口参数配置
     *
     * @param forward
     * @param forwardName
     * @param withdraw
     * @param withdrawName
     * @return
     */
    public static String buildExtItfOperation(String forward, String forwardName, String withdraw, String withdrawName) {
        // Returns null only when both sides are null; an empty string counts as present. A missing
        // side is written with an empty number and name, and a missing name defaults to its
        // number. Example: ("submit", null, null, null) gives {"forward":"submit",
        // "forward_name":"submit", "withdraw":"", "withdraw_name":""}.
        if (forward == null && withdraw == null) return null;

        if (forward == null) {
            forwardName = "";
            forward = "";
        } else if (forwardName == null) {
            forwardName = forward;
        }

        if (withdraw == null) {
            withdrawName = "";
            withdraw = "";
        } else if (withdrawName == null) {
            withdrawName = withdraw;
        }

        return String.format("{\"forward\":\"%s\", \"forward_name\":\"%s\", \"withdraw\":\"%s\", \"withdraw_name\":\"%s\"}",
            forward, forwardName, withdraw, withdrawName);
    }

    /**
     * 构造操作外部接口值
     *
     * @param forward
     * @param forwardName
     * @param withdraw
     * @param withdrawName
     * @return
     */
    public static String buildExtItfOperationValue(String forward, String forwardName, String withdraw, String withdrawName) {
        String operation = buildExtItfOperation(forward, forwardName, withdraw, withdrawName);
        if (operation == null) return null;

        // The operation text starts with a brace, so getFormattedValue embeds it as an object,
        // giving {"type":"operation", "value":{...}}.
        return getFormattedValue("operation", operation);
    }

    /**
     * 执行校验类外部接口
     *
     * @param billInfo
     * @param extItfValue
     * @return
     */
    public static boolean invokeValidateExtItf(DynamicObject billInfo, String extItfValue) {
        // The plugin receives the bill and a fresh mutable map. A result whose text is "true" in
        // any letter case counts as passed; null or anything else fails. Exceptions from
        // executeExtItf are not caught here.
        Map<String, Object> params = new HashMap<>();

        Object ret = executeExtItf(ExtItfCallerType.VALIDATION, extItfValue, billInfo, params);
        if (ret != null) {
            return Boolean.parseBoolean(String.valueOf(ret));
        }

        return false;
    }

    /**
     * True when originClass can be assigned to targetClass, or when the two form a
     * primitive/wrapper pair for int, long, double or boolean, in either direction. Other pairs,
     * such as float and Float or int and Long, return false.
     */
    public static boolean isSameClass(Class<?> targetClass, Class<?> originClass) {
        if (targetClass.isAssignableFrom(originClass)) {
            return true;
        }

        if (int.class.equals(targetClass) && Integer.class.equals(originClass)
            || int.class.equals(originClass) && Integer.class.equals(targetClass)) {
            return true;
        }

        if (long.class.equals(targetClass) && Long.class.equals(originClass)
            || long.class.equals(originClass) && Long.class.equals(targetClass)) {
            return true;
        }

        if (double.class.equals(targetClass) && Double.class.equals(originClass)
            || double.class.equals(originClass) && Double.class.equals(targetClass)) {
            return true;
        }

        if (boolean.class.equals(targetClass) && Boolean.class.equals(originClass)
            || boolean.class.equals(originClass) && Boolean.class.equals(targetClass)) {
            return true;
        }
        
        return false;
    }

    /**
     * 执行插桩挂载的自定义审批日志插件
     */
    public static List<IApprovalRecordGroup> invokeCustomApprovalRecordExtItf(String extItfValue, String businesskey) {
        // params stays empty in this overload; the plugin receives it after businesskey and
        // entityNumber.
        Map<String, Object> params = new HashMap<>();

        QFilter qFilter = new QFilter("businesskey", "=", businesskey);
        String field = "entitynumber";
        // Historic process instances with this business key are ordered by creatorid descending.
        // The first row with a non-empty entitynumber supplies the entity number.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("wf_hiprocinst", field, new QFilter[]{qFilter}, "creatorid desc");
        String entityNumber = null;
        if (dynamicObjects.length > 0 ){
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (WfUtils.isNotEmpty(dynamicObject.getString(field))){
                    entityNumber = dynamicObject.getString(field);
                    break;
                }
            }
        }
        // Without both a business key and an entity number, no plugin runs and an empty list is
        // returned. A null plugin result below also becomes an empty list.
        if (WfUtils.isEmpty(businesskey) || WfUtils.isEmpty(entityNumber)){
            return new ArrayList<>();
        }
        List<IApprovalRecordGroup> ret = (List<IApprovalRecordGroup>)executeExtItf(ExtItfCallerType.CUSTOMAPPROVALRECORD, extItfValue, businesskey, entityNumber, params);
        return ret != null ? ret : new ArrayList<>();
    }

    /**
     * 执行插桩挂载的自定义审批日志插件
     */
    public static List<IApprovalRecordGroup> invokeCustomApprovalRecordExtItf(String extItfValue, String businesskey,
                                                                              Long processInstanceId, Map<String, Object> params) {

        // Needs either a business key or a process instance id. A business key, when given, takes
        // precedence and is resolved as in the two-argument overload. Otherwise the single
        // instance row found by id supplies both the business key and the entity number.
        if (WfUtils.isEmpty(businesskey) && WfUtils.isEmpty(processInstanceId)) {
            return new ArrayList<>();
        }
        String entityNumber = null;
        if (WfUtils.isNotEmpty(businesskey)){
            QFilter qFilter = new QFilter("businesskey", "=", businesskey);
            String field = "entitynumber";
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("wf_hiprocinst", field, new QFilter[]{qFilter}, "creatorid desc");
            if (dynamicObjects.length > 0 ){
                for (DynamicObject dynamicObject : dynamicObjects) {
                    if (WfUtils.isNotEmpty(dynamicObject.getString(field))){
                        entityNumber = dynamicObject.getString(field);
                        break;
                    }
                }
            }
        } else {
            DynamicObject hiprocinst = QueryServiceHelper.queryOne("wf_hiprocinst",
                    "businesskey,entitynumber", new QFilter[]{new QFilter("id", "=", processInstanceId)});
            if (hiprocinst != null) {
                businesskey = hiprocinst.getString("businesskey");
                entityNumber = hiprocinst.getString("entitynumber");
            }
        }
        if (WfUtils.isEmpty(businesskey) || WfUtils.isEmpty(entityNumber)){
            return new ArrayList<>();
        }
        // The caller's params map receives the instance id, which may be null when only the
        // business key was given, so the map must be non-null and mutable.
        params.put("processInstanceId", processInstanceId);
        List<IApprovalRecordGroup> ret = (List<IApprovalRecordGroup>)executeExtItf(ExtItfCallerType.CUSTOMAPPROVALRECORD,
                extItfValue, businesskey, entityNumber, params);
        return ret != null ? ret : new ArrayList<>();
    }

    private static IndicatorInfo buildPluginExecutionIndicator(Long beginTime, Long endTime, ExtItfCallerType type,
                                                               String jsonStr, Object... args) {
        log.debug("buildPluginExecutionIndicator.begin-{}" , jsonStr);
        // Function and flow-record formatting calls are never recorded. Comparing the names while
        // ignoring case matches exactly the same constants as comparing the enum values.
        if (ExtItfCallerType.FUNCTION.name().equalsIgnoreCase(type.name())
                || ExtItfCallerType.FORMATFLOWRECORD.name().equalsIgnoreCase(type.name())){
            return null;
        }
        try {
            Object[] tempParams = args;
            if (tempParams.length <= 0) {
                return null;
            }

            // Each argument gets its own map, starting with the call's begin and end times. The
            // first execution or task entity that yields an indicator is used, and later arguments
            // are ignored.
            for (int i = 0; i < tempParams.length; i++) {
                Map<String, Object> paramsMap = new HashMap<>(8);
                paramsMap.put("begintime", beginTime);
                paramsMap.put("endtime", endTime);

                if (tempParams[i] instanceof ExecutionEntityImpl) {
                    ExecutionEntityImpl executionEntities = (ExecutionEntityImpl) tempParams[i];
                    IndicatorInfo indicator = buildIndicatorForExecutionEntityImpl(paramsMap,
                            executionEntities, type, jsonStr);
                    if (indicator != null) {
                        return indicator;
                    }
                } else if (tempParams[i] instanceof TaskEntityImpl) {
                    TaskEntityImpl taskEntityImpl = (TaskEntityImpl) tempParams[i];
                    IndicatorInfo indicator = buildIndicatorForTaskEntityImpl(paramsMap, taskEntityImpl, type, jsonStr);
                    if (indicator != null) {
                        return indicator;
                    }
                } else {
                    log.debug("buildPluginExecutionIndicator others");
                }
            }
            return null;
        } catch (Exception e) {
            log.debug("buildPluginExecutionIndicator.exception-{}" , WfUtils.getExceptionStacktrace(e));
            return null;
        }

    }

    private static IndicatorInfo buildIndicatorForExecutionEntityImpl(Map<String, Object> paramsMap, ExecutionEntityImpl executionEntities,
                                                                      ExtItfCallerType type, String jsonStr){
        IndicatorInfo indicator = null;

        if (ModelType.NoCodeFlow.name().equalsIgnoreCase(executionEntities.getProcessType())) {
            //排除轻流程
            log.debug("wfPlugin type  is NoCodeFlow");
            return null;
        }

        // When called from executeExtItf, jsonStr has already passed the same emptiness check, so
        // the execution's current plugin is only a fallback.
        String wfPlugin = WfUtils.isEmpty(jsonStr) ? executionEntities.getCurrentWFPlugin() : jsonStr;
        if (WfUtils.isEmpty(wfPlugin)) {
            log.debug("wfPlugin is empty");
            return null;
        }

        if (!isJSON(wfPlugin)) {
            //排除存量数据以及老版本插件
            log.debug("workflow-self plugin");
            return null;
        }

        if (WfUtils.isEmpty(executionEntities.getProcessDefinitionId())) {
            log.debug("procDefId is empty");
            return null;
        }
        paramsMap.put("businesskey", executionEntities.getBusinessKey());
        paramsMap.put("billno", executionEntities.getBillNo());
        paramsMap.put("elementid", executionEntities.getActivityId());
        paramsMap.put("procinstid", executionEntities.getProcessInstanceId());
        // Caller types whose name starts with LISTENER, which includes LISTENER_WITHDRAW and
        // LISTENER_CANWITHDRAW, record the execution's event name instead of the caller type.
        if (type.name().startsWith(ExtItfCallerType.LISTENER.name())){
            paramsMap.put("extitfcallertype", executionEntities.getEventName());
        }else {
            paramsMap.put("extitfcallertype", type.name());
        }
        paramsMap.put("entitynumber", executionEntities.getEntityNumber());
        paramsMap.put("procdefid", executionEntities.getProcessDefinitionId());
        buildCommonParam(paramsMap, wfPlugin);
        // Runs after all other keys are in place, because the element name is added only when the
        // measured map text leaves room for it.
        doubleCheckParamLength(paramsMap, executionEntities.getActivityName());

        indicator = buildIndicatorInfo(executionEntities.getProcessDefinitionId(), paramsMap);
        log.debug("buildIndicatorForExecutionEntityImpl.end-{}" , indicator);
        return indicator;
    }

    private static IndicatorInfo buildIndicatorForTaskEntityImpl(Map<String, Object> paramsMap, TaskEntityImpl taskEntityImpl,
                                                                 ExtItfCallerType type, String jsonStr){
        IndicatorInfo indicator = null;
        if (ModelType.NoCodeFlow.name().equalsIgnoreCase(taskEntityImpl.getProcessType())) {
            //排除轻流程
            log.debug("process type  is NoCodeFlow");
            return null;
        }

        if (WfUtils.isEmpty(taskEntityImpl.getProcessDefinitionId())) {
            log.debug("procDefId is empty");
            return null;
        }
        // Unlike the execution variant, the process definition id is stored before the plugin
        // checks.
        paramsMap.put("procdefid", taskEntityImpl.getProcessDefinitionId());
        String wfPlugin = WfUtils.isEmpty(jsonStr) ? taskEntityImpl.getCurrentWFPlugin() : jsonStr;
        if (WfUtils.isEmpty(wfPlugin)) {
            log.debug("wfPlugin is empty");
            return null;
        }

        if (!isJSON(wfPlugin)) {
            //排除存量数据以及老版本插件
            log.debug("workflow-self plugin");
            return null;
        }

        paramsMap.put("businesskey", taskEntityImpl.getBusinessKey());
        paramsMap.put("billno", taskEntityImpl.getBillNo());
        // The element id here, and the element name below, are read from the task's execution.
        paramsMap.put("elementid", taskEntityImpl.getExecution().getActivityId());
        paramsMap.put("procinstid", taskEntityImpl.getProcessInstanceId());
        // The event name is recorded for every caller type, whatever the type.
        paramsMap.put("extitfcallertype", taskEntityImpl.getEventName());
        paramsMap.put("entitynumber", taskEntityImpl.getEntityNumber());

        buildCommonParam(paramsMap, wfPlugin);
        doubleCheckParamLength(paramsMap,taskEntityImpl.getExecution().getActivityName());

        indicator = buildIndicatorInfo(taskEntityImpl.getProcessDefinitionId(), paramsMap);
        log.debug("buildIndicatorForTaskEntityImpl.end-{}" , indicator);
        return indicator;
    }

    private static void buildCommonParam(Map<String, Object> paramsMap, String wfPlugin) {
        // Without job info in the trace, the job id is recorded as 0. Calls that come from
        // executeExtItf always have a current job id. The trace id comes from the current request
        // context.
        if (WfTraceType.get() != null && WfTraceType.get().getJobInfo() != null) {
            paramsMap.put("jobid", WfTraceType.get().getJobInfo().getCurrentJobId());
        } else {
            paramsMap.put("jobid", 0L);
        }
        paramsMap.put("traceid", RequestContext.get().getTraceId());
        paramsMap.put("currentwfplugin", wfPlugin);
    }

    /**
     * Each indicator counts one execution under the fixed number pluginExecutionInfo, keyed by the
     * process definition id and carrying the parameter map. That number is non-empty, which is
     * what executeExtItf checks before sending.
     */
    private static IndicatorInfo buildIndicatorInfo(Long procDefId, Map<String, Object> paramsMap){
        IndicatorInfo indicator = new IndicatorInfo();
        indicator.setAddCount(1);
        indicator.setNumber("pluginExecutionInfo");
        indicator.setDimValue(procDefId);
        indicator.setSpecialProperty(paramsMap);
        return indicator;
    }

    /**
     * Uses fastjson only as a syntax check; any parse exception means the text is not JSON.
     */
    private static boolean isJSON(String str){
        try {
            JSON.parse(str);
            return true;
        } catch (Exception e){
            return false;
        }
    }

    private static void doubleCheckParamLength(Map<String, Object> paramsMap, ILocaleString elementName) {
        // 实际内容增加拦截，防止有变更
        int noElementNameLength = paramsMap.toString().length();
        if (noElementNameLength >= MAX_LENGTH) {
            paramsMap = Collections.EMPTY_MAP;
        }

        // The element name is added only when the map text length plus the name's length from
        // getLocaleStringLength stays below MAX_LENGTH. Example: 900 characters plus {zh_CN=审批},
        // counted as 7, gives 907, so elementname is added.
        if (elementName != null) {
            Map<String, String> tempElementMap = (OrmLocaleValue) elementName;

            int elementNameLength = getLocaleStringLength(tempElementMap);
            if (noElementNameLength + elementNameLength < MAX_LENGTH){
                paramsMap.put("elementname", elementName);
            }
        }
        // 增加elementName内容的拦截
        if (paramsMap.toString().length() > MAX_LENGTH){
            paramsMap = Collections.EMPTY_MAP;
        }
    }

    /**
     * Counts each locale key and its text joined together, so {zh_CN=审批, en_US=Approve} counts 7 +
     * 12 = 19. An empty map counts 0.
     */
    private static int getLocaleStringLength(Map<String, String> tempElementMap) {
        StringBuilder joinStr = new StringBuilder();
        if (!WfUtils.isEmptyForMap(tempElementMap)) {
            for (Map.Entry<String, String> map : tempElementMap.entrySet()) {
                joinStr.append(map.getKey()).append(map.getValue());
            }
        }
        return joinStr.length();
    }

    /**
     * True only when value is a map whose forward and forward_name are both empty, that is, an
     * operation with no forward action. A non-string entry makes the cast fail and gives false.
     */
    private static boolean checkPluginJsonStr(Object value){
        Boolean flag = false;
        try {
            if (value instanceof Map){
                String forward = (String) ((Map) value).get("forward");
                String forward_name = (String)((Map) value).get("forward_name");
                if (WfUtils.isEmpty(forward) && WfUtils.isEmpty(forward_name)){
                    flag = Boolean.TRUE;
                }
            }
        } catch (Exception e){
            flag = Boolean.FALSE;
        }
        return flag;
    }
}
