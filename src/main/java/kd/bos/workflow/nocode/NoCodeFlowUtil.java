/*
 * Bridges no-code workflow data and the workflow engine. It converts diagram JSON in both
 * directions through the "BPMNDiagram" converter. It also evaluates no-code expressions: the three
 * public parse methods all go through parseNoCodeExpression. That method first replaces each proc
 * placeholder with the engine calculator's value and strips the prefix. It then reads the bill's
 * entity number and business key from the scope and passes the remaining text to
 * NoCodeRuntimeService inside a context built by getNoCodeExpressionValue. Two further helpers
 * look up process definition names by process code and check the current user's license.
 */
package kd.bos.workflow.nocode;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.nocode.express.NoCodeExpBillCtx;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.nocode.converter.INoCodeJsonConverter;
import kd.bos.workflow.nocode.converter.NoCodeConverterConstants;
import kd.bos.workflow.nocode.converter.NoCodeJsonConvertContext;
import kd.bos.workflow.nocode.converter.NoCodeJsonConverterFactory;

public class NoCodeFlowUtil {

    private static Log log = LogFactory.getLog(NoCodeFlowUtil.class);

    /**
     * 流程图
     */
    public static JSONObject convertNoCodeJsonToWorkflowJson(JSONObject noCodeJson) {
        // Both conversion directions use the same converter key with a fresh context on each call,
        // so nothing carries over between conversions.
        INoCodeJsonConverter processConverter = NoCodeJsonConverterFactory.getConverter("BPMNDiagram");
        NoCodeJsonConvertContext context = new NoCodeJsonConvertContext();
        return processConverter.convertToWorkflowJson(context, noCodeJson);
    }

    public static JSONObject convertWorkflowJsonToNoCodeJson(JSONObject workflowJson) {
        INoCodeJsonConverter processConverter = NoCodeJsonConverterFactory.getConverter("BPMNDiagram");
        NoCodeJsonConvertContext context = new NoCodeJsonConvertContext();
        return processConverter.convertToNoCodeJson(context, workflowJson);
    }

    /**
     * 流程设计引擎使用的表达式计算，对无代码部分的表达式做特殊处理，兼容其他部分逻辑
     *
     * @param expression    无代码工作流使用的表达式
     * @param scope         流程上下文，包含执行实例、任务实例，表达式计算使用
     * @param userFormat    是否按用户格式输出，表达式计算使用
     * @param dynObj        单据，表达式计算使用
     */
    public static Object parseNoCodeCommonExpression(String expression, VariableScope scope, boolean userFormat, DynamicObject dynObj) {
        return parseNoCodeExpression(expression, scope, userFormat, dynObj, NoCodeExpressionType.COMMONEXPRESSION);
    }

    public static String parseNoCodeContentExpression(String expression, VariableScope scope, boolean userFormat, DynamicObject dynObj) {
        // String.valueOf turns a null result into the text "null". After a failure, the caller
        // gets the partly substituted expression text instead.
        return String.valueOf(parseNoCodeExpression(expression, scope, userFormat, dynObj, NoCodeExpressionType.CONTENTEXPRESSION));
    }

    public static boolean parseNoCodeConditionExpression(String expression, VariableScope scope, boolean userFormat) {
        // Unlike the other entry points, this one loads the bill itself. If the entity number or
        // business key is empty, dynObj stays null, and the context then returns variable names
        // unchanged.
        NoCodeBillInfo billInfo = getNoCodeBillInfo(scope);
        DynamicObject dynObj = null;
        if (WfUtils.isNotEmpty(billInfo.getEntityNumber()) && WfUtils.isNotEmpty(billInfo.getBusinessKey())) {
            dynObj = WfUtils.findBusinessObject(billInfo.getBusinessKey(), billInfo.getEntityNumber());
        }
        Object ret = parseNoCodeExpression(expression, scope, userFormat, dynObj, NoCodeExpressionType.CONDITIONEXPRESSION);
        // Any non-Boolean result, including the text returned after a failure, counts as false, so
        // a condition that cannot be evaluated never passes.
        if (ret instanceof Boolean) {
            return (Boolean) ret;
        }
        return false;
    }

    private static Object parseNoCodeExpression(String expression, VariableScope scope, boolean userFormat, DynamicObject dynObj, NoCodeExpressionType expressionType) {

        String content = expression;

        // Matches an optional "$", "{", optional whitespace, "proc.", and then the shortest run up
        // to the first "}". For example, "${proc.a} > { proc.b}" gives two matches. The
        // String.format call only inserts the literal pattern.
        Pattern pattern = Pattern.compile("(" + String.format("%s", "\\$?\\{\\s*proc\\..+?\\}") + ")");
        Matcher matcher = pattern.matcher(expression);
        // Keys are the raw matched text, so a placeholder that appears several times is calculated
        // once and then replaced everywhere.
        Map<String, String> expressionMap = new HashMap<>(16);
        while (matcher.find()) {
            String exp = matcher.group();
            expressionMap.put(exp, ExpressionCalculatorUtil.parseContent(exp, dynObj, scope, null, userFormat));
        }
        int size = expressionMap.size();
        if (size > 0) {
            for (Map.Entry<String, String> entry : expressionMap.entrySet()) {
                // replace the matched expression literally with its calculated value
                String key = Pattern.quote(entry.getKey());
                String val = entry.getValue() != null ? String.valueOf(entry.getValue()) : "";
                content = content.replaceAll(key, Matcher.quoteReplacement(val));
            }
        }
        // replaceFirst reads EXPRESSION_PREFIX as a regex and removes only its first occurrence,
        // after the placeholders are substituted.
        content = content.replaceFirst(NoCodeConverterConstants.EXPRESSION_PREFIX, "");

        String entityNumber = null;
        String businessKey = null;
        try {
            // Reading the bill info inside the try means a failure from the scope is logged and
            // handled like any evaluation failure.
            NoCodeBillInfo billInfo = getNoCodeBillInfo(scope);
            entityNumber = billInfo.getEntityNumber();
            businessKey = billInfo.getBusinessKey();

            Object result = getNoCodeExpressionValue(content, dynObj, entityNumber, businessKey, expressionType);

            log.debug(String.format("getNoCodeExpressionValue, expression: %s, entityNumber: %s, businessKey: %s, expressionResult: %s", expression, entityNumber, businessKey, result));
            return result;
        } catch (Exception e) {
            log.error(String.format("NoCodeRuntimeService parse expression failed. %s %s %s %s", expression, entityNumber, businessKey, WfUtils.getExceptionStacktrace(e)));
            // The caller receives the substituted text, not a result, so callers must tolerate a
            // String where a value was expected.
            return content;
        }
    }

    private static Object getNoCodeExpressionValue(String expression, DynamicObject dynObj, String entityNumber, String businessKey, NoCodeExpressionType expressionType) {
        // getVarValue returns the bill's field when dynObj has that property; otherwise it returns
        // the key itself, so unknown names pass through as literal text. getPkId exposes the
        // business key, and getEntityNumber exposes the entity number that came from the scope.
        NoCodeExpBillCtx ctx = new NoCodeExpBillCtx() {
            @Override
            public Object getVarValue(String key) {
                if (dynObj != null && dynObj.containsProperty(key)) {
                    return dynObj.get(key);
                }
                return key;
            }

            @Override
            public String getExpression() {
                return expression;
            }

            @Override
            public Object getPkId() {
                return businessKey;
            }

            @Override
            public String getEntityNumber() {
                return entityNumber;
            }
        };
        NoCodeRuntimeService service = ServiceFactory.getService(NoCodeRuntimeService.class);
        // CONTENTEXPRESSION goes to getNotifyExpression and CONDITIONEXPRESSION goes to
        // getConditionExpressionValue. COMMONEXPRESSION falls to the default branch,
        // getExpressionValue.
        switch (expressionType) {
            case CONTENTEXPRESSION:
                return service.getNotifyExpression(ctx);
            case CONDITIONEXPRESSION:
                return service.getConditionExpressionValue(ctx);
            default:
                return service.getExpressionValue(ctx);
        }
    }

    private static NoCodeBillInfo getNoCodeBillInfo(VariableScope scope) {
        String entityNumber = null;
        String businessKey = null;
        // An execution supplies both values directly, and a task reads them from its execution.
        // Any other scope is read by property name through safeGetPropertyValue and cast to
        // String.
        if (scope instanceof ExecutionEntity) {
            entityNumber = ((ExecutionEntity) scope).getEntityNumber();
            businessKey = ((ExecutionEntity) scope).getBusinessKey();
        } else if (scope instanceof TaskEntity) {
            ExecutionEntity execution = ((TaskEntity) scope).getExecution();
            entityNumber = execution.getEntityNumber();
            businessKey = execution.getBusinessKey();
        } else {
            entityNumber = (String) GraphCodecUtils.safeGetPropertyValue(scope, "entityNumber");
            businessKey = (String) GraphCodecUtils.safeGetPropertyValue(scope, "businessKey");
        }
        return new NoCodeBillInfo(entityNumber, businessKey);
    }

    public static Map<Long, String> getProcessDefinitionInfoByProcessCode(String processCode) {
        // The initial capacity is only a sizing hint; the map grows with the number of matching
        // definitions.
        Map<Long, String> processDefinitionMap = new HashMap<>(1);
        QFilter qFilter = new QFilter("key", "=", processCode);
        // Loads every process definition whose key equals processCode, ordered by creation date
        // ascending. Each entry maps the definition id to its name.
        DynamicObject[] objects = BusinessDataServiceHelper.load("wf_processdefinition", "id,name", new QFilter[]{qFilter}, "createdate asc");
        if (WfUtils.isEmptyForArrays(objects)) {
            return processDefinitionMap;
        } else {
            for (DynamicObject obj : objects) {
                // The multilingual name is resolved to the language of the current request.
                // Because HashMap does not keep insertion order, the creation-date ordering is
                // lost in the returned map.
                String name = WfMultiLangUtils.getValueFromLocalString(obj.getLocaleString("name"), RequestContext.get().getLang().toString());
                processDefinitionMap.put(obj.getLong("id"), name);
            }
        }
        return processDefinitionMap;
    }

    public static boolean hasNoCodeLicense() {
        // Without a request context there is no current user to check, so the answer is false.
        if (RequestContext.get() == null) {
            return false;
        }
        LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(RequestContext.get().getCurrUserId(), 640L);
        // A null check result is treated the same as having no license.
        return licenseCheckResult != null ? licenseCheckResult.getHasLicense() : false;
    }

}
