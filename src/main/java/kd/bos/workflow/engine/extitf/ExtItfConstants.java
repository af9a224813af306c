/*
 * Collects the keys, type names and JSON templates that describe an extension-point configuration,
 * plus the method names the engine calls on extension classes for each caller type. The templates
 * are String.format patterns that produce JSON objects. The value, microservice and params
 * placeholders are inserted without quotes, so callers must pass text that is already valid JSON.
 */
package kd.bos.workflow.engine.extitf;

/**
 * 扩展点插件接口常量
 * 
 */
public final class ExtItfConstants
{
    public static final String ABBREVIATION = "extitf";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String VALUE = "value";
    public static final String NUMBER = "number";
    public static final String PARAMS = "params";
    /**
     * CLAZZ and PLUGIN share the value "class", which is also the type ExtItfExecutorFactory maps
     * to the plugin executor.
     */
    public static final String CLAZZ = "class";
    public static final String MICROSERVICE = "microservice";
    public static final String OPERATION_FORWARD = "forward";
    public static final String OPERATION_FORWARD_NAME = "forward_name";
    public static final String OPERATION_WITHDRAW = "withdraw";
    public static final String OPERATION_WITHDRAW_NAME = "withdraw_name";

    /**
     * For example, String.format(TEMPLATE_COMMON, "class", "\"MyPlugin\"") gives {"type":"class",
     * "value":"MyPlugin"}; the value argument must carry its own quotes.
     */
    public static final String TEMPLATE_COMMON = "{\"type\":\"%s\", \"value\":%s}";

    public static final String TEMPLATE_PLUGIN_MICROSERVICE =
        "{\"type\":\"%s\", \"microservice\":%s, \"value\":%s}";

    public static final String TEMPLATE_PLUGIN_MICROSERVICE_PARAMS =
        "{\"type\":\"%s\", \"microservice\":%s, \"value\":%s, \"params\":%s}";
    public static final String TEMPLATE_PLUGIN_PARAMS =
        "{\"type\":\"%s\", \"value\":%s, \"params\":%s}";

    /**
     * Closes a quoted key, then opens a quoted %s value followed by a separator, so each use adds
     * one placeholder.
     */
    private static final String OPERATION_SUFFIX = "\":\"%s\", ";

    /**
     * Expands to {"forward":"%s", "forward_name":"%s", "withdraw":"%s", "withdraw_name":"%s"},
     * which takes four arguments in that order.
     */
    public static final String TEMPLATE_OPERATION_VALUE =
        "{\"" + OPERATION_FORWARD + OPERATION_SUFFIX + "\"" + OPERATION_FORWARD_NAME + OPERATION_SUFFIX + "\""
            + OPERATION_WITHDRAW + OPERATION_SUFFIX + "\"" + OPERATION_WITHDRAW_NAME + "\":\"%s\"}";

    public static final String METHOD_PARTICIPANT_PARSER = "calcUserIds";
    public static final String METHOD_CALCULATE_PARTICIPANT = "filterParticipant";
    public static final String METHOD_CONDITION_PARSER = "hasTrueCondition";
    /**
     * AbstractExtItfExecutor.supportIdempotent compares against this name and
     * METHOD_LISTENER_WITHDRAW; only these two names qualify for idempotent execution there.
     */
    public static final String METHOD_LISTENER = "notify";
    public static final String METHOD_LISTENER_WITHDRAW = "notifyByWithdraw";
    public static final String METHOD_FORMAT_FLOWRECORD = "formatFlowRecord";
    public static final String METHOD_FORMAT_FLOWRECORDS = "formatFlowRecords";
    public static final String METHOD_FORMAT_TRD_PRINTRECORDS = "formatTrdPrintRecords";
    public static final String METHOD_SUBJECT_PARSE = "parseBillSubject";
    public static final String METHOD_TIME_CONTROL = "getExpireTime";
    /**
     * 监听器是否可撤回
     */
    public static final String METHOD_LISTENER_CANWITHDRAW = "canWithdraw";
    /**
     * 任务监听器，before
     */
    public static final String METHOD_LISTENER_BEFORETASK = "beforeHandleTask";
    /**
     * 任务监听器，handle
     */
    public static final String METHOD_LISTENER_HANDLETASK = "handleTask";
    /**
     * 任务监听器，after
     */
    public static final String METHOD_LISTENER_AFTERTASK = "afterHandleTask";

    public static final String METHOD_LISTENER_TASKOPERATIONPLUGIN = "executeTaskOperation";

    public static final String METHOD_LISTENER_CUSTOMBUSINESS = "getJointAuditResult";
    public static final String METHOD_CUSTOMAPPROVALRECORD = "getCustomApprovalRecordGroup";

    public static final String METHOD_GETPUSHSTATUS = "getPushStatusInfo";
    public static final String METHOD_GETPERMISSIONS = "getBillPermissions";

    /**
     * 流程挂起后调用
     */
    public static final String METHOD_AFTERSUSPENDPROCESS = "afterSuspendProcess";

    /**
     * 流程激活后调用
     */
    public static final String METHOD_AFTERACTIVEPROCESS = "afterActiveProcess";

    /**
     * ExtItfExecutorFactory.getExecutor compares its type against PLUGIN, SCRIPT and OPERATION;
     * FUNCTION has no case there and gets the default executor.
     */
    public static final String PLUGIN = "class";
    public static final String SCRIPT = "script";
    public static final String OPERATION = "operation";
    public static final String FUNCTION = "function";
    /**
     * 校验
     */
    public static final String METHOD_VALIDATE = "validate";

    public static final String METHOD_CALALLOWVIEWCHATPROCESS = "hasViewFlowChartPermProcessInstance";
    public static final String METHOD_FILTERAPPROVALRECORDBYAUTH = "filterApprovalRecordByAuth";

    /**
     * 任务过期策略
     */
    public static final String METHOD_EXPIREPLUGIN = "expirePluin";

    /**
     * 扩展点参数值
     */
    public static final String EXTITF_PARAMETER_VALUE = "extItf_parameter_value";

    public static final String ENTRANCEFLAG = "entranceFlag";

    public static final String PLUGINPARAMS = "pluginParams";

    public static final String HIDEPARAMETERCONFIG = "hideParameterConfig";

    /**
     * Parameter type names are stored as plain strings that spell the Java simple class names.
     */
    public static final String PARAMSTYPE_STRING = "String";
    public static final String PARAMSTYPE_LONG = "Long";
    public static final String PARAMSTYPE_BIGDECIMAL = "BigDecimal";
    public static final String PARAMSTYPE_BOOLEAN= "Boolean";

    /**
     * 更新用户组审批记录(云之家用户组)
     */
    public static final String METHOD_GROUPNAMEFORAPPROVALRECORD = "resetYZJGroupProperty";



    /**
     * The private constructor blocks instances; the class only holds static members.
     */
    private ExtItfConstants()
    {
    }
}
