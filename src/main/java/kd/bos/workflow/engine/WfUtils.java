package kd.bos.workflow.engine;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import org.apache.commons.lang3.exception.ExceptionUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.url.UrlService;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.bec.engine.EvtUtils;
import kd.bos.entity.EntityMetadataCache;

/**
 * Small helpers the engine uses everywhere: empty checks, text and collection conversions, user
 * and bill look-ups, request context dump/restore, batch SQL and logging.
 */
public class WfUtils {

    private static final Log logger = LogFactory.getLog(WfUtils.class);

    /** The route key of the workflow database. */
    public static final DBRoute WFS = DBRoute.workflow;

    private static final String REQUESTCONTEXT = "_requestContext_";
    private static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String AUDITTASK = "AuditTask";
    private static final String YUNZHIJIATASK = "YunzhijiaTask";
    private static final String ENTITYIMPL = "EntityImpl";
    private static final String BIZAPPID = "a479ec06000000ac";

    private WfUtils() {
    }

    // ------------------------------------------------------------ empty checks

    public static boolean isEmpty(String str) {
        // Whitespace-only text counts as empty.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isEmpty(Long id) {
        // Id 0 counts as empty, the same as null.
        return id == null || id.longValue() == 0L;
    }

    public static boolean isNotEmpty(Long id) {
        return !isEmpty(id);
    }

    /** A multilingual text is empty when it is null or holds no non-blank text. */
    public static boolean isEmpty(ILocaleString str) {
        // A map whose every text is blank is empty, as well as an empty map.
        if (str == null || str.isEmpty()) {
            return true;
        }
        for (String value : str.values()) {
            if (!isEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotEmpty(ILocaleString str) {
        return !isEmpty(str);
    }

    /** Other objects are empty when null or when their text is blank. */
    public static boolean isNotEmpty(Object obj) {
        return !isEmptyString(obj);
    }

    public static boolean isEmptyString(Object obj) {
        // Empty means null or blank toString() text. An empty list's text is "[]", so an empty
        // list counts as not empty here.
        return obj == null || isEmpty(obj.toString());
    }

    public static boolean isNotEmptyString(Object obj) {
        return !isEmptyString(obj);
    }

    @SuppressWarnings("rawtypes")
    public static boolean isEmptyForCollection(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    @SuppressWarnings("rawtypes")
    public static boolean isNotEmptyForCollection(Collection collection) {
        return !isEmptyForCollection(collection);
    }

    @SuppressWarnings("rawtypes")
    public static boolean isEmptyForMap(Map map) {
        return map == null || map.isEmpty();
    }

    @SuppressWarnings("rawtypes")
    public static boolean isNotEmptyForMap(Map map) {
        return !isEmptyForMap(map);
    }

    public static boolean isEmptyForArrays(Object[] arrays) {
        return arrays == null || arrays.length == 0;
    }

    public static boolean isNotEmptyForArrays(Object[] arrays) {
        return !isEmptyForArrays(arrays);
    }

    public static boolean isNullObject(Object obj) {
        return obj == null;
    }

    public static boolean isNotNullObject(Object obj) {
        return obj != null;
    }

    // ------------------------------------------------------------ exceptions and logs

    /** The stack trace as text; licence errors give only their message. */
    public static String getExceptionStacktrace(Throwable exception) {
        if (exception == null) {
            return "exception is null!!!!";
        }
        // Errors without an error code, and other codes, give the full stack trace.
        if (exception instanceof WFEngineException && ((WFEngineException) exception).getErrorCode() != null) {
            String code = ((WFEngineException) exception).getErrorCode().getCode();
            if (WFErrorCode.licenseVerifyException().getCode().equalsIgnoreCase(code)
                    || WFErrorCode.licenseExceedLimitException().getCode().equalsIgnoreCase(code)) {
                return exception.getMessage();
            }
        }
        return ExceptionUtils.getStackTrace(exception);
    }

    /** Writes an operation log of the workflow application for the given entity. */
    public static void addLog(String entityNumber, String opName, String opDescription) {
        // The fixed application id is used whenever no other application is known.
        addLogByAppId(entityNumber, opName, opDescription, BIZAPPID);
    }

    /** As addLog, for the application of the number ("wf", "bpm" ...). */
    public static void addLog(String entityNumber, String opName, String opDescription, String appNumber) {
        String appId = isEmpty(appNumber) ? null : BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        // An unknown application number, or one with a blank id, falls back to the workflow
        // application.
        addLogByAppId(entityNumber, opName, opDescription, isEmpty(appId) ? BIZAPPID : appId);
    }

    public static void addLogByAppId(String entityNumber, String opName, String opDescription, String appId) {
        // Any failure while writing the log is only logged as a warning and never reaches the
        // caller. A broken log write does not stop the operation it records.
        try {
            RequestContext rc = RequestContext.get();
            AppLogInfo info = new AppLogInfo();
            info.setUserID(getCurrentUser());
            info.setBizAppID(appId);
            info.setBizObjID(entityNumber);
            info.setOrgID(rc.getOrgId());
            info.setOpTime(now());
            info.setClientIP(rc.getLoginIP());
            info.setOpName(opName);
            info.setOpDescription(opDescription);
            LogServiceHelper.addLog(info);
        } catch (Exception e) {
            logger.warn(getExceptionStacktrace(e));
        }
    }

    // ------------------------------------------------------------ engine, context, time

    public static WorkflowService getWfService() {
        return ServiceFactory.getService(WorkflowService.class);
    }

    public static Date now() {
        return new Date();
    }

    public static Long getCurrentUser() {
        return Long.valueOf(RequestContext.get().getUserId());
    }

    /** True while a testing plan runs in this thread. */
    public static boolean isTesting() {
        WfTraceType traceType = WfTraceType.get();
        return traceType != null && traceType.isTesting();
    }

    /** True when jobs run at once in the caller's thread instead of through the queue: in tests. */
    public static boolean isSyncRun() {
        return isTesting();
    }

    public static String getServerHost() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // When the local host cannot be resolved, the loopback address is used.
            return "127.0.0.1";
        }
    }

    /** The parts of the request context a job needs to run later as the same user. */
    public static Map<String, Object> dumpRequestContext(RequestContext rc) {
        Map<String, Object> context = new HashMap<>();
        context.put("tenantId", rc.getTenantId());
        context.put("accountId", rc.getAccountId());
        context.put("userId", rc.getUserId());
        context.put("userName", rc.getUserName());
        context.put("orgId", rc.getOrgId());
        // The language is kept as text so the map can go into JSON. No language is stored as null.
        context.put("lang", rc.getLang() == null ? null : rc.getLang().toString());
        context.put("traceId", rc.getTraceId());
        context.put("client", rc.getClient());
        return context;
    }

    /** Restores the request context kept under "_requestContext_" in a job configuration. */
    public static void restoreRequestContext(String configuration) {
        restoreRequestContext(configuration, null);
    }

    /** As {@link #restoreRequestContext(String)}, running as the given user when one is given. */
    @SuppressWarnings("unchecked")
    public static void restoreRequestContext(String configuration, String userId) {
        if (isEmpty(configuration)) {
            return;
        }
        // The configuration is JSON. The context sits under its own key beside the job's other
        // settings.
        Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
        Map<String, Object> context = payload == null ? null : (Map<String, Object>) payload.get(REQUESTCONTEXT);
        if (context == null) {
            return;
        }
        RequestContext rc = RequestContext.getOrCreate();
        // A key missing from the stored context leaves the current context's value as it is.
        if (context.get("tenantId") != null) {
            rc.setTenantId(String.valueOf(context.get("tenantId")));
        }
        if (context.get("accountId") != null) {
            rc.setAccountId(String.valueOf(context.get("accountId")));
        }
        if (context.get("userName") != null) {
            rc.setUserName(String.valueOf(context.get("userName")));
        }
        if (context.get("orgId") != null) {
            // Going through String.valueOf lets orgId be stored as a number or as text.
            // Non-numeric text throws NumberFormatException.
            rc.setOrgId(Long.parseLong(String.valueOf(context.get("orgId"))));
        }
        if (context.get("client") != null) {
            rc.setClient(String.valueOf(context.get("client")));
        }
        // srcLang wins over lang. A name that Lang.from returns null for leaves the current
        // language unchanged.
        Object lang = context.get("srcLang") != null ? context.get("srcLang") : context.get("lang");
        if (lang != null && Lang.from(String.valueOf(lang)) != null) {
            rc.setLang(Lang.from(String.valueOf(lang)));
        }
        // A non-blank userId argument overrides the stored user. A blank one falls back to the
        // stored user.
        String user = isNotEmpty(userId) ? userId : (context.get("userId") == null ? null : String.valueOf(context.get("userId")));
        if (isNotEmpty(user)) {
            rc.setUserId(user);
        }
    }

    /** Elapsed milliseconds as "d天h小时m分钟" style text in the current language. */
    public static String formatTime(long ms) {
        // Seconds are dropped. For example, 90,061,000 ms is 1501 minutes: 1 day, 1 hour, 1
        // minute.
        long minutes = ms / (60 * 1000);
        long days = minutes / (24 * 60);
        long hours = (minutes % (24 * 60)) / 60;
        long mins = minutes % 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append(ResManager.loadKDString("天", "WfUtils_1", "bos-wf-engine", new Object[0]));
        }
        if (hours > 0) {
            sb.append(hours).append(ResManager.loadKDString("小时", "WfUtils_2", "bos-wf-engine", new Object[0]));
        }
        // When every unit is zero, including anything under one minute, the text is 0 with the
        // minute unit, never empty.
        if (mins > 0 || sb.length() == 0) {
            sb.append(mins).append(ResManager.loadKDString("分钟", "WfUtils_3", "bos-wf-engine", new Object[0]));
        }
        return sb.toString();
    }

    public static SimpleDateFormat getUserDateFormat(boolean onlyDate) {
        // A new instance on every call, because SimpleDateFormat is not thread-safe and must not
        // be shared.
        return new SimpleDateFormat(onlyDate ? "yyyy-MM-dd" : DATEFORMAT);
    }

    /** The date as the user sees it; users are taken to be in the JVM time zone, so it is unchanged. */
    public static Date getUserZoneDate(Date date) {
        return date;
    }

    public static String parseToUserZoneDateString(Date date) {
        if (date == null) {
            return "";
        }
        return getUserDateFormat(false).format(getUserZoneDate(date));
    }

    // ------------------------------------------------------------ text

    public static ILocaleString getPromptWordLocaleString(String text, String resourceId, String project) {
        return ResManager.getLocaleString(text, resourceId, project);
    }

    /** The same text in every supported language. */
    public static ILocaleString getMultiLangValue(String value) {
        ILocaleString ret = new LocaleString();
        for (Lang lang : getSupportLangs()) {
            // Every supported language gets the same text, null included.
            ret.setItem(lang.name(), value);
        }
        return ret;
    }

    /** The text for the given language, or "" when there is none. */
    public static String getEmptyStringValue(ILocaleString value, String lang) {
        if (value == null) {
            return "";
        }
        String ret = value.getItem(lang);
        return ret == null ? "" : ret;
    }

    @SuppressWarnings("unchecked")
    public static ILocaleString getLocaleStringVariable(Map<String, Object> variables, String key) {
        if (variables == null) {
            return null;
        }
        Object value = variables.get(key);
        // Checked in this order: a multilingual text as is, a language map, JSON object text, then
        // any other value as its text in every language.
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        if (value instanceof Map) {
            return LocaleString.fromMap((Map<String, ?>) value);
        }
        if (value instanceof String && isJSONObject((String) value)) {
            return LocaleString.fromMap(JSON.parseObject((String) value));
        }
        return value == null ? null : getMultiLangValue(String.valueOf(value));
    }

    /** Cuts every language's text to at most max characters (the value is changed in place). */
    public static ILocaleString subILocaleString(ILocaleString value, int max) {
        if (value == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : value.entrySet()) {
            // The value passed in is changed and also returned. Callers holding it see the cut
            // text.
            entry.setValue(subStringForMax(entry.getValue(), max));
        }
        return value;
    }

    public static ILocaleString substringLocaleStr(ILocaleString value, int max, String suffix) {
        if (value == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : value.entrySet()) {
            // The value is changed in place. suffix is added only to texts that were actually cut.
            entry.setValue(substring(entry.getValue(), max, suffix));
        }
        return value;
    }

    public static String subStringForMax(String str, int max) {
        // max must not be negative for text longer than max, or substring throws.
        if (str == null || str.length() <= max) {
            return str;
        }
        return str.substring(0, max);
    }

    /** The first end characters, followed by suffix (when given) if the text was cut. */
    public static String substring(String str, int end, String suffix) {
        if (str == null || str.length() <= end) {
            return str;
        }
        return str.substring(0, end) + (suffix == null ? "" : suffix);
    }

    /** Removes every occurrence of remove's text from value, language by language. */
    public static void removeLocaleString(ILocaleString value, ILocaleString remove) {
        if (value == null || remove == null) {
            return;
        }
        for (Map.Entry<String, String> entry : value.entrySet()) {
            String r = remove.get(entry.getKey());
            if (entry.getValue() != null && isNotEmpty(r)) {
                // Every occurrence is removed as literal text, not as a regex. Languages missing
                // from remove, or with blank remove text, are left as they are.
                entry.setValue(entry.getValue().replace(r, ""));
            }
        }
    }

    public static void replaceLocaleString(ILocaleString value, ILocaleString target, String replacement) {
        if (value == null || target == null) {
            return;
        }
        for (Map.Entry<String, String> entry : value.entrySet()) {
            String t = target.get(entry.getKey());
            if (entry.getValue() != null && isNotEmpty(t)) {
                // The same replacement goes into every language. Languages whose target text is
                // blank are skipped.
                entry.setValue(entry.getValue().replace(t, replacement));
            }
        }
    }

    public static void replaceFirstLocaleString(ILocaleString value, ILocaleString target, ILocaleString replacement) {
        if (value == null || target == null) {
            return;
        }
        for (Map.Entry<String, String> entry : value.entrySet()) {
            String t = target.get(entry.getKey());
            String r = replacement == null ? null : replacement.get(entry.getKey());
            // Only the first occurrence is replaced. A null replacement, or one missing for the
            // language, removes the occurrence instead.
            int idx = (entry.getValue() == null || isEmpty(t)) ? -1 : entry.getValue().indexOf(t);
            if (idx >= 0) {
                String v = entry.getValue();
                entry.setValue(v.substring(0, idx) + (r == null ? "" : r) + v.substring(idx + t.length()));
            }
        }
    }

    /** Null or blank text becomes "". */
    public static String transBlank(String str) {
        return isEmpty(str) ? "" : str;
    }

    public static String strAppend(String head, String separator, String... values) {
        StringBuilder sb = new StringBuilder(head == null ? "" : head);
        if (values != null) {
            for (String value : values) {
                // A separator goes before every value, and null values appear as "null". For
                // example, ("a", ",", "b", "c") gives "a,b,c", but a null head gives ",b,c".
                sb.append(separator).append(value);
            }
        }
        return sb.toString();
    }

    public static boolean isJSONObject(String str) {
        // Text not starting with "{" is rejected before parsing. Arrays and plain text give false
        // without raising a parse exception.
        if (isEmpty(str) || !str.trim().startsWith("{")) {
            return false;
        }
        try {
            JSON.parseObject(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** True when the text is a JSON object or a JSON array. */
    public static boolean isJSONFormat(Object obj) {
        if (obj == null) {
            return false;
        }
        String str = obj.toString().trim();
        if (!(str.startsWith("{") || str.startsWith("["))) {
            return false;
        }
        try {
            JSON.parse(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A map as JSON text, other values as their text; null gives "". */
    public static String mapToStr(Object value) {
        if (value == null) {
            return "";
        }
        // Maps and collections go out as JSON text. Anything else uses toString().
        if (value instanceof Map || value instanceof Collection) {
            return JSON.toJSONString(value);
        }
        return value.toString();
    }

    @SuppressWarnings("rawtypes")
    public static String mapToString(Map map) {
        // Unlike mapToStr, null gives the text "null", not "".
        return map == null ? "null" : JSON.toJSONString(map);
    }

    @SuppressWarnings("rawtypes")
    public static String listToString(Collection list, String separator) {
        if (list == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Iterator it = list.iterator(); it.hasNext();) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static String listToStringWithQuotes(List<String> list, String separator) {
        if (list == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // For example, ["a", "b"] with "," gives 'a','b'. Values are wrapped as they are.
            sb.append('\'').append(list.get(i)).append('\'');
        }
        return sb.toString();
    }

    /** Splits the text into Long values (empty parts are left out). */
    public static Collection<Long> stringToCollection(String str, String regex) {
        List<Long> ret = new ArrayList<>();
        if (isEmpty(str)) {
            return ret;
        }
        // regex is a regular expression, so separators such as "|" must be escaped. For example,
        // "1, 2,,3" split on "," gives 1, 2, 3. A non-numeric part throws NumberFormatException.
        for (String s : str.split(regex)) {
            if (isNotEmpty(s)) {
                ret.add(Long.valueOf(s.trim()));
            }
        }
        return ret;
    }

    public static Collection<String> stringToStringCollection(String str, String regex) {
        List<String> ret = new ArrayList<>();
        if (isEmpty(str)) {
            return ret;
        }
        for (String s : str.split(regex)) {
            if (isNotEmpty(s)) {
                ret.add(s.trim());
            }
        }
        return ret;
    }

    /** Parses JSON text into the given type; empty text gives null. */
    public static Object transferToTypeValueFromStringValue(String value, Class<?> type) {
        if (isEmpty(value)) {
            return null;
        }
        if (List.class.isAssignableFrom(type)) {
            // Any List target gives a JSONArray, whatever the element type.
            return JSONArray.parseArray(value);
        }
        return JSON.parseObject(value, type);
    }

    public static boolean inArray(String[] array, String value) {
        return array != null && Arrays.asList(array).contains(value);
    }

    /** True when both arrays hold equal values position by position. */
    public static boolean compareToArr(Object[] arr1, Object[] arr2) {
        if (arr1 == null || arr2 == null || arr1.length != arr2.length) {
            return false;
        }
        for (int i = 0; i < arr1.length; i++) {
            Object a = arr1[i];
            Object b = arr2[i];
            // Values are compared by text, so Integer 1 equals "1". null equals only null.
            if (a == null ? b != null : (b == null || !String.valueOf(a).equals(String.valueOf(b)))) {
                return false;
            }
        }
        return true;
    }

    /** Removes the key from the map and gives its value. */
    public static Object pop(Map<String, Object> map, String key) {
        return map == null ? null : map.remove(key);
    }

    public static Map<String, Object> shallowCopyMap(Map<String, Object> map) {
        return map == null ? null : new HashMap<>(map);
    }

    public static Long getLongValueFromObj(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        String str = obj.toString().trim();
        // Non-numeric text throws NumberFormatException. Blank text gives null.
        return str.isEmpty() ? null : Long.valueOf(str);
    }

    /** An id of any form (number, numeric text) as a Long; null, blank or 0 (an unset id column) gives null. */
    public static Long normalizeId(Object id) {
        if (id == null || id.toString().trim().isEmpty()) {
            return null;
        }
        // 0, 0L and "0" all give null. Decimal or non-numeric text throws NumberFormatException.
        long value = id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString().trim());
        return value == 0L ? null : value;
    }

    /** "?,?,?" with count marks. */
    public static String getQuestionMarkList(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /** The order-by clause of a task query; the field name may hold only word characters. */
    public static String getOrderBy(Object sortField, Object sortType) {
        if (sortField == null || isEmpty(sortField.toString())) {
            return null;
        }
        String field = sortField.toString().trim();
        // The field is placed in SQL as text. Only names of word characters and dots, such as
        // "t.fcreatedate", pass; anything else throws.
        if (!field.matches("[\\w.]+")) {
            throw new WFEngineException("sortField: " + field);
        }
        // Any sort type other than "asc", null included, sorts descending.
        String type = sortType != null && "asc".equalsIgnoreCase(sortType.toString().trim()) ? "asc" : "desc";
        return field + " " + type;
    }

    public static String createAlgoKey(String name) {
        return "wf." + name;
    }

    /** Checks a business id: empty or not a code of letters, digits and underscores gives an error message, else null. */
    public static String validateBusinessId(String businessId) {
        if (isEmpty(businessId)) {
            return ResManager.loadKDString("业务ID不能为空。", "WfUtils_4", "bos-wf-engine", new Object[0]);
        }
        // Business ids are codes such as the process number ("Proc_ab_bill_audit_1") or
        // "ab_billgpt" given by CreateEmptyModel: letters, digits and underscores.
        if (!businessId.trim().matches("\\w+")) {
            return ResManager.loadKDString("业务ID只能包含字母、数字和下划线。", "WfUtils_5", "bos-wf-engine", new Object[0]);
        }
        return null;
    }

    public static Object numberOrCurrencyFormat(Object value, FormatTypes type, DynamicObject currency) {
        FormatObject formatObject = FormatFactory.getFormat(getCurrentUser());
        // The currency overrides number, symbol and minimum fraction digits on the current user's
        // format object.
        if (currency != null && formatObject.getCurrencyFormat() != null) {
            formatObject.getCurrencyFormat().setCurrencyNumber(currency.getString("number"));
            formatObject.getCurrencyFormat().setCurrencySymbols(currency.getString("sign"));
            formatObject.getCurrencyFormat().setMinimumFractionDigits(currency.getInt("amtprecision"));
        }
        Format format = FormatFactory.get(type).getFormat(formatObject);
        // A null value, or a type with no format, returns the value unchanged. A non-Number value
        // is converted to BigDecimal through its text, and non-numeric text throws
        // NumberFormatException.
        return format == null || value == null ? value : format.format(value instanceof Number ? value : new BigDecimal(value.toString()));
    }

    // ------------------------------------------------------------ SQL

    /** Runs the update with the parameters, batchSize rows per batch; gives the rows changed. */
    public static int executeBatch(String sql, List<Object[]> params, int batchSize) {
        return WfDBUtils.executeBatch(WFS, sql, params, batchSize);
    }

    /**
     * Splits the values into groups of size and writes each group as one comma-joined list for
     * SQL "in (...)": quoted wraps each value in quotes; otherwise the values go in as they are
     * (ids, or keys the caller has already quoted).
     */
    public static List<String> formatInQueryParam(List<?> values, int size, boolean quoted) {
        List<String> ret = new ArrayList<>();
        if (values == null) {
            return ret;
        }
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (Object value : values) {
            if (count > 0) {
                sb.append(',');
            }
            if (quoted) {
                // Quotes inside a value are doubled, so O'Neil becomes 'O''Neil'.
                sb.append('\'').append(String.valueOf(value).replace("'", "''")).append('\'');
            } else {
                sb.append(value);
            }
            count++;
            // Five values with size 2 give "1,2", "3,4", "5". A size of zero or less never closes
            // a group, so all values land in one list.
            if (count == size) {
                ret.add(sb.toString());
                sb.setLength(0);
                count = 0;
            }
        }
        if (count > 0) {
            ret.add(sb.toString());
        }
        return ret;
    }

    /**
     * Runs the query (which ends with "in ") once per "in" list, each list in brackets after it,
     * and gives all rows as one data set.
     */
    public static DataSet batchQueryByIn(String sql, List<String> inParams, String algoKey, boolean distinct) {
        return WfDBUtils.batchQueryByInWithParams(sql, inParams, algoKey, new Object[0], distinct);
    }

    /** The rows of the SQL as maps of column name to value. */
    public static List<Map<String, Object>> getEntityProperties(String sql, Object[] params) {
        return DB.query(WFS, sql, params, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= columns; i++) {
                    // Keys are lower-cased labels in column order. A repeated label keeps the last
                    // column's value.
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    // ------------------------------------------------------------ bills and entities

    public static DynamicObject findBusinessObject(String businessKey, String entityNumber) {
        return EvtUtils.findBusinessObject(businessKey, entityNumber, null);
    }

    public static DynamicObject findBusinessObject(String businessKey, String entityNumber, String fields) {
        return EvtUtils.findBusinessObject(businessKey, entityNumber, fields);
    }

    /** True when the bill exists. */
    public static boolean exist(String entityNumber, String businessKey) {
        if (isEmpty(entityNumber) || isEmpty(businessKey)) {
            return false;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // A Long primary key needs a numeric businessKey, or Long.valueOf throws.
        Object pk = type.getPrimaryKey() instanceof kd.bos.entity.property.LongProp ? (Object) Long.valueOf(businessKey) : businessKey;
        return QueryServiceHelper.exists(entityNumber, pk);
    }

    /** The bill's properties by name (the entity's own fields, no entries). */
    public static Map<String, Object> getEntityProperties(String entityNumber, String businessKey) {
        Map<String, Object> ret = new HashMap<>();
        DynamicObject obj = findBusinessObject(businessKey, entityNumber);
        if (obj != null) {
            DynamicObjectType type = obj.getDynamicObjectType();
            // Only the type's own top-level properties are read.
            type.getProperties().forEach(p -> ret.put(p.getName(), obj.get(p.getName())));
            // Put after the properties, so it replaces a property also named entityName.
            ret.put("entityName", type.getDisplayName());
        }
        return ret;
    }

    /** The entity's display name. */
    public static ILocaleString getEntityNameProperty(String entityNumber, String defaultName) {
        try {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
            if (type != null && type.getDisplayName() != null) {
                return type.getDisplayName();
            }
        } catch (Exception e) {
            // A missing entity is logged only at info level. The caller gets the default name.
            logger.info(String.format("entity %s not found: %s", entityNumber, e.getMessage()));
        }
        return defaultName == null ? null : getMultiLangValue(defaultName);
    }

    public static ILocaleString getEntityName(String entityNumber, String billId) {
        return getEntityNameProperty(entityNumber, null);
    }

    /** The bill number of the bill object ("billno"), or null. */
    public static String getBillNo(DynamicObject model) {
        // An entity without a billno property gives null instead of failing on getString.
        if (model == null || model.getDataEntityType().getProperties().get("billno") == null) {
            return null;
        }
        return model.getString("billno");
    }

    /** Entity number -> business trace number: entity number and bill id. */
    public static String getBizTraceNo(String entityNumber, String businessKey) {
        // For example, entity "ab_bill" and bill 1001 give "ab_bill_1001".
        return entityNumber + "_" + businessKey;
    }

    /** The entity number of an execution, a task or a bill scope; null for other scopes. */
    public static String getEntityNumberFromVariableScope(VariableScope variableScope) {
        if (variableScope instanceof DelegateExecution) {
            return ((DelegateExecution) variableScope).getEntityNumber();
        }
        if (variableScope instanceof TaskEntity) {
            return ((TaskEntity) variableScope).getEntityNumber();
        }
        if (variableScope instanceof AgentExecution) {
            return ((AgentExecution) variableScope).getEntityNumber();
        }
        return null;
    }

    public static String getApplicationIdByBillId(String billId) {
        return isEmpty(billId) ? null : MetadataDao.getAppIdByFormId(billId);
    }

    /** The name of the entity's operation, or the operation key when it has none. */
    @SuppressWarnings("unchecked")
    public static String getOperationName(String entityNumber, String operation) {
        if (isEmpty(entityNumber) || isEmpty(operation)) {
            return operation;
        }
        Map<String, Object> op = EntityMetadataCache.getDataEntityOperate(entityNumber, operation);
        Object name = op == null ? null : op.get("name");
        if (name instanceof Map) {
            return LocaleString.fromMap((Map<String, ?>) name).getLocaleValue();
        }
        return name == null ? operation : name.toString();
    }

    /**
     * Entity class simple name -> entity number: "wf_" and the class name without its
     * "EntityImpl" suffix, in lower case (TaskEntityImpl -> wf_task). Entities named otherwise
     * give their number through their entity manager.
     */
    public static String getDynObjectTypeName(String className) {
        String name = className.endsWith(ENTITYIMPL) ? className.substring(0, className.length() - ENTITYIMPL.length()) : className;
        return "wf_" + name.toLowerCase();
    }

    // ------------------------------------------------------------ users

    public static ILocaleString findUserName(Long userId) {
        User user = findUserById(userId);
        return user == null ? null : user.getName();
    }

    public static User findUserById(Long userId) {
        // A null or 0 id gives null without loading anything.
        if (isEmpty(userId)) {
            return null;
        }
        DynamicObject user = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        return user == null ? null : new UserInfo(user);
    }

    /** The users' names in the current language, comma-joined. */
    public static String getUsersName(List<Long> userIds) {
        ILocaleString names = getILocaleUsersName(userIds);
        return names == null ? "" : names.getLocaleValue();
    }

    public static ILocaleString getILocaleUsersName(List<Long> userIds) {
        ILocaleString ret = new LocaleString();
        if (isEmptyForCollection(userIds)) {
            return ret;
        }
        for (Long userId : userIds) {
            // Users who are not found are skipped. Names are joined with "," in each language.
            ILocaleString name = findUserName(userId);
            if (name == null) {
                continue;
            }
            for (Lang lang : getSupportLangs()) {
                String v = name.getItem(lang.name());
                // A blank language text falls back to the user's default text.
                if (isEmpty(v)) {
                    v = name.getDefaultItem();
                }
                String old = ret.getItem(lang.name());
                ret.setItem(lang.name(), isEmpty(old) ? v : old + "," + v);
            }
        }
        return ret;
    }

    /** "name(number)" when the number is known, the name alone otherwise. */
    public static String getUserNameForFinal(Long userId, String name, String number) {
        if (isEmpty(number)) {
            return name;
        }
        return String.format("%s(%s)", name, number);
    }

    public static ILocaleString getAutoApproverName() {
        return getPromptWordLocaleString("自动审批", "WfUtils_6", "bos-wf-engine");
    }

    /** The enabled users among the given ones. */
    public static List<Long> filterEnableUsers(List<Long> userIds) {
        List<Long> ret = new ArrayList<>();
        if (isEmptyForCollection(userIds)) {
            return ret;
        }
        // Input order and duplicates are kept. Users missing from the returned map count as
        // disabled.
        Map<Long, Boolean> enable = UserServiceHelper.isUserEnable(userIds);
        for (Long userId : userIds) {
            if (Boolean.TRUE.equals(enable.get(userId))) {
                ret.add(userId);
            }
        }
        return ret;
    }

    /**
     * The user's name and avatar ("name", "imgsrc"), looked up once and kept in userInfos; the
     * given name is used when the user is not found.
     */
    public static Map<String, String> getUserInfo(Map<Long, Map<String, String>> userInfos, Long userId, String assignee,
            boolean withNumber) {
        if (userId == null) {
            return null;
        }
        // userInfos must not be null. The first call for a user fixes the entry, so later calls
        // with another assignee or withNumber get the kept one.
        Map<String, String> m = userInfos.get(userId);
        if (m == null) {
            m = new HashMap<>();
            User user = findUserById(userId);
            m.put("name", user == null || user.getName() == null ? assignee
                    : (withNumber ? getUserNameForFinal(userId, user.getName().getLocaleValue(), user.getNumber())
                            : user.getName().getLocaleValue()));
            // A user who is found gives the image URL as stored. Only a missing user gets the
            // default avatar.
            m.put("imgsrc", user == null ? getAbsAvatarPath(null) : user.getImgUrl());
            userInfos.put(userId, m);
        }
        return m;
    }

    /** The avatar path as an absolute URL; an empty path gives the default avatar. */
    public static String getAbsAvatarPath(Object path) {
        String p = path == null ? null : path.toString();
        if (isEmpty(p)) {
            return "/images/pc/emotion/default_person_82_82.png";
        }
        // Text starting with "http" (https too) is already absolute.
        if (p.startsWith("http")) {
            return p;
        }
        return UrlService.getImageFullUrl(p);
    }

    // ------------------------------------------------------------ decisions and votes

    public static DecisionOption getDefaultDecision(AuditTask auditTask) {
        if (auditTask == null || auditTask.getDecisionOptions() == null) {
            return null;
        }
        for (DecisionOption option : auditTask.getDecisionOptions()) {
            // The first option marked as default wins.
            if (option.isDefaultDecision()) {
                return option;
            }
        }
        return null;
    }

    /** The decision of the given number, or null. */
    public static DecisionOption getDecisionOption(AuditTask auditTask, String number) {
        if (auditTask == null || auditTask.getDecisionOptions() == null || number == null) {
            return null;
        }
        for (DecisionOption option : auditTask.getDecisionOptions()) {
            if (number.equals(option.getNumber())) {
                return option;
            }
        }
        return null;
    }

    public static boolean isAuditTypeNode(String nodeType) {
        return AUDITTASK.equals(nodeType) || YUNZHIJIATASK.equals(nodeType);
    }

    public static boolean isEmailChannel(String channel) {
        return "email".equalsIgnoreCase(channel);
    }

    /** The percentage of approvals needed: the fraction "a/b" when the type asks for it. */
    private static double getPassPercent(String passType, double passPercentage, String passfraction) {
        if (YunzhijiaTask.PASSTYPE_FRACTION.equals(passType) && isNotEmpty(passfraction) && passfraction.contains("/")) {
            String[] arr = passfraction.split("/");
            // The numerator must be an integer. For example, "2/3" gives 2 * 100 / 3.0 = 66.67
            // percent.
            return Integer.parseInt(arr[0].trim()) * 100 / Double.parseDouble(arr[1].trim());
        }
        return passPercentage;
    }

    /** True when the approvals reach the pass rule; "any one" passes with one approval. */
    public static boolean isPassForVote(String passType, double passPercentage, String passfraction, int approveCount,
            int total) {
        if (YunzhijiaTask.PASSBYANYONE.equals(passType) || YunzhijiaTask.PASS_BY_ONE.equals(passType)) {
            // Any one approval passes, whatever the total.
            return approveCount > 0;
        }
        // With no instances, percentage rules never pass.
        if (total <= 0) {
            return false;
        }
        // Reaching the threshold exactly passes. For example, 2 of 3 is 66.67 percent, which
        // passes 60 but not 70.
        return approveCount * 100 / (double) total >= getPassPercent(passType, passPercentage, passfraction);
    }

    /**
     * "ispass": the approvals already reach the pass rule over all instances; "isover": the vote
     * is decided, because it passed, every instance is done, or the rest cannot make it pass.
     */
    public static Map<String, Boolean> isPassByPassProportion(String passType, double passPercentage, String passfraction,
            int approveCount, int completed, int total) {
        Map<String, Boolean> ret = new HashMap<>(2);
        boolean pass = isPassForVote(passType, passPercentage, passfraction, approveCount, total);
        // This assumes every unfinished instance still approves. For example, total 5, completed
        // 3, 1 approval at 50 percent: (1 + 2) / 5 = 60 percent can still pass, so the vote is not
        // over.
        boolean canPass = isPassForVote(passType, passPercentage, passfraction, approveCount + (total - completed), total);
        ret.put("ispass", pass);
        ret.put("isover", pass || completed >= total || !canPass);
        return ret;
    }

    // ------------------------------------------------------------ messages

    /** The bill link built from the navigation settings ("url" with {pkid}, or the bill form). */
    public static String buildUrlInfo(DynamicObject obj, VariableScope vs, Map<String, Object> configMap, String pkId) {
        Object url = configMap == null ? null : configMap.get("url");
        if (url == null) {
            return "";
        }
        // Every {pkid} is replaced. A null pkId leaves "" in its place. Without a "url" setting
        // the link is "".
        return url.toString().replace("{pkid}", pkId == null ? "" : pkId);
    }

    /** As the bill form below, for a scope without a bill (the templates see the scope only). */
    public static void wrapMessageInfoMutil(String title, String content, VariableScope vs, MessageInfo info) {
        wrapMessageInfoMutil(title, content, null, null, vs, info);
    }

    /**
     * Renders the title and content templates for the bill, per language when either is a
     * language map, else in the current language, into the message.
     */
    public static void wrapMessageInfoMutil(String title, String content, String businessKey, String entityNumber,
            VariableScope vs, MessageInfo info) {
        // The request context must hold a language here.
        String lang = RequestContext.get().getLang().toString();
        ILocaleString contentLocales = new LocaleString();
        ILocaleString titleLocales = new LocaleString();
        RepositoryService repositoryService = getWfService().getRepositoryService();
        DynamicObject dynamicObject = findBusinessObject(businessKey, entityNumber);
        // When either template is a language map, both are rendered per language. A plain template
        // is then rendered once for each supported language.
        if (isJSONObject(title) || isJSONObject(content)) {
            renderEach(content, dynamicObject, vs, repositoryService, contentLocales);
            renderEach(title, dynamicObject, vs, repositoryService, titleLocales);
        } else {
            Map<String, Object> param = new HashMap<>(1);
            param.put("lang", lang);
            // Plain templates fill only the request language.
            contentLocales.setItem(lang, repositoryService.getMsgTemplateParseValuesCmd(content, dynamicObject, vs, param, false).getParsedContent());
            titleLocales.setItem(lang, repositoryService.getMsgTemplateParseValuesCmd(title, dynamicObject, vs, param, false).getParsedContent());
        }
        info.setMessageContent(contentLocales);
        info.setMessageTitle(titleLocales);
    }

    private static void renderEach(String template, DynamicObject dynamicObject, VariableScope vs,
            RepositoryService repositoryService, ILocaleString target) {
        if (!isJSONObject(template)) {
            for (Lang l : getSupportLangs()) {
                Map<String, Object> param = new HashMap<>(1);
                param.put("lang", l.name());
                target.setItem(l.name(), repositoryService.getMsgTemplateParseValuesCmd(template, dynamicObject, vs, param,
                        false).getParsedContent());
            }
            return;
        }
        // Keys are language names and values must be strings. Languages missing from the map stay
        // unset.
        for (Map.Entry<String, Object> entry : JSONObject.parseObject(template).entrySet()) {
            Map<String, Object> param = new HashMap<>(1);
            param.put("lang", entry.getKey());
            target.setItem(entry.getKey(), repositoryService.getMsgTemplateParseValuesCmd((String) entry.getValue(),
                    dynamicObject, vs, param, false).getParsedContent());
        }
    }

    // ------------------------------------------------------------ languages

    /** The enabled languages, or every known one when none is set. */
    public static Lang[] getSupportLangs() {
        List<Lang> langs = new ArrayList<>();
        try {
            List<kd.bos.inte.api.EnabledLang> enabled = InteServiceHelper.getEnabledLang();
            if (enabled != null) {
                for (kd.bos.inte.api.EnabledLang e : enabled) {
                    Lang lang = Lang.from(e.getNumber());
                    // Unknown numbers are skipped. Duplicates are dropped, and first-seen order is
                    // kept.
                    if (lang != null && !langs.contains(lang)) {
                        langs.add(lang);
                    }
                }
            }
        } catch (Exception e) {
            // A failed look-up is only logged. The method then falls back to every known language.
            logger.info("getEnabledLang: " + e.getMessage());
        }
        // With no enabled languages, or after a failure, every known language is returned.
        return langs.isEmpty() ? Lang.values() : langs.toArray(new Lang[0]);
    }
}
