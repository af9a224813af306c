/*
 * Runs an event-subscription job that calls an HTTP endpoint described by the subscription's JSON
 * config. execute restores the dispatch context and parses the config. It builds headers, body and
 * query parameters from key/value rows whose values may be expressions evaluated against a
 * variable scope chosen by event type. Unless the auth type is "noAuth", it fetches a token
 * through getToken and places it in the header, body or URL, then hands off to triggerHttpService.
 * Every step appends to one StringBuilder, which execute's finally block saves as the event log
 * content once the log has been built.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.HttpClientUtil;

public class TriggerHttpApiJobHandler extends AbstractEventServiceJobHandler {

    /**
     * Job type key returned by getType.
     */
    public static final String TYPE = "trigger-http-api";

    /**
     * Config keys and values: authtype "noAuth" skips getToken, and any other value, including
     * null, goes through the token step with the nested config stored under authcconfig.
     */
    public static final String AUTHTYPE = "authtype";
    public static final String AUTHTYPE_NOAUTH = "noAuth";
    public static final String AUTHTYPE_AUTH = "auth";
    public static final String AUTHCCONFIG = "authcconfig";

    /**
     * Only "GET" selects HttpClientUtil.get in triggerHttpService; any other requesttype value,
     * including null, posts the body as JSON.
     */
    public static final String REQUESTTYPE = "requesttype";
    public static final String REQUESTTYPE_GET = "GET";
    public static final String REQUESTTYPE_POST = "POST";
    public static final String URL = "url";
    /**
     * HEAD, BODY and URL are both config keys and the accepted tokenposition values in execute's
     * switch.
     */
    public static final String HEAD = "head";
    public static final String BODY = "body";
    /**
     * Key of the rows that buildURL turns into query parameters.
     */
    public static final String ENTRY_URL = "urlentry";

    public static final String CERTIFICATION = "certification";
    public static final String CERTIFICATION_CLIENT = "client_credentials";

    /**
     * Token endpoint and client credentials, read from the nested auth config.
     */
    public static final String TOKENURL = "tokenurl";
    public static final String CLIENTID = "clientid";
    public static final String CLIENTSECRET = "clientsecret";

    /**
     * tokenpath is read from the auth config, while tokenkey and tokenposition are read from the
     * outer HTTP config.
     */
    public static final String TOKENPATH = "tokenpath";
    public static final String TOKENKEY = "tokenkey";
    public static final String TOKENPOSITION = "tokenposition";

    /**
     * Rows with "key"/"value" columns merged into the token request body.
     */
    public static final String EXTPARAMS = "extparams";

    /**
     * statepath is a dot-separated path into the response JSON, and successcode is compared with
     * the value found there.
     */
    public static final String STATEPATH = "statepath";
    public static final String SUCCESSCODE = "successcode";

    public static final String BODYEQ = ",body=";

    @Override
    public String getType() {

        return TYPE;
    }

    @Override
    public String getName() {

        return "trigger http api";
    }

    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
                        CommandContext commandContext) {

        // Start time, used in the first log line and again in finally for the elapsed time.
        long begin = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("执行TriggerHttpApiJobHandler：%d", "TriggerHttpApiJobHandler_22", "bos-wf-engine",
                new Object[]{}), begin));
        EventLogEntity evtLog = null;
        // Restored before the try, so an exception here propagates without an error message being
        // sent or a log being saved.
        EventDispatchContext edContext = restoreEventContext(configuration);
        try {
            if (WfUtils.isNotEmpty(configuration)) {
                // The context is only adjusted when a configuration string is present.
                changeContext(configuration, edContext);
            }
            sb.append(ResManager.loadKDString("开始执行调用http服务：", "TriggerHttpApiJobHandler_10", "bos-wf-engine", new Object[]{}));
            // Anything thrown before this assignment leaves evtLog null, and finally then skips
            // saving the log.
            evtLog = buildEventLog(edContext, job);

            String config = edContext.getSubscriptionConfig();
            // The subscription config is a JSON object; each value is cast to String or to a list
            // of row maps, depending on its key.
            Map<String, Object> httpConfig = (Map<String, Object>) SerializationUtils.fromJsonString(config, Map.class);
            String requestType = (String) httpConfig.get(REQUESTTYPE);

            String url = (String) httpConfig.get(URL);

            // The scope is built before the rows are formatted, because row values starting with
            // "${" are evaluated against it.
            VariableScope vs = this.getVariableScope(job, edContext.getEvent());

            // Content-Type is put first so that a configured head row with the same key overwrites
            // it when putAll runs.
            Map<String, String> header = new HashMap<>();
            // 默认补充下边参数
            header.put("Content-Type", "application/json");
            header.putAll(
                    (Map<String, String>) formatMapDescToMap((List<Map<String, Object>>) httpConfig.get(HEAD), "headkey",
                            "headvalue", vs));
            // Body keeps the configured row order and may still receive the token below.
            Map<String, Object> body = formatMapDescToMap((List<Map<String, Object>>) httpConfig.get(BODY), "bodykey",
                    "bodyvalue", vs);

            Map<String, Object> extURL = formatMapDescToMap((List<Map<String, Object>>) httpConfig.get(ENTRY_URL),
                    "urlkey", "urlvalue", vs);
            // Example: url "/api" with rows a=1 and b=2 becomes "/api?a=1&b=2".
            url = buildURL(url, extURL);

            String authType = (String) httpConfig.get(AUTHTYPE);
            if (!AUTHTYPE_NOAUTH.equals(authType)) {
                // The auth settings are a JSON string nested under authcconfig and need their own
                // parse.
                Map<String, Object> authConfig = (Map<String, Object>) SerializationUtils.fromJsonString(
                        (String) httpConfig.get(AUTHCCONFIG), Map.class);
                String token = this.getToken(authConfig, vs, authType, sb);

                // An empty token stops the job before the real request is sent.
                if (WfUtils.isEmpty(token)) {
                    throw new KDException(WFErrorCode.bizEventError(),
                            new Object[]{String.format(
                                    ResManager.loadKDString("获取token失败，返回空，参数“%s”。", "TriggerHttpApiJobHandler_0", "bos-wf-engine",
                                            new Object[0]), token)});
                }
                String tokenKey = (String) httpConfig.get(TOKENKEY);
                String position = (String) httpConfig.get(TOKENPOSITION);
                // The token key and value go into the header map, the body map or the URL query.
                switch (position) {
                    case HEAD:
                        header.put(tokenKey, token);
                        break;
                    case BODY:
                        body.put(tokenKey, token);
                        break;
                    case URL:
                        // Example: "/api?a=1" with key t and token x gives "/api?a=1&t=x"; without
                        // an existing query it would give "/api?t=x".
                        url = url.contains("?") ? String.format("%s&%s=%s", url, tokenKey, token)
                                : String.format("%s?%s=%s", url, tokenKey, token);
                        break;
                    // Any other position value fails the job.
                    default:
                        throw new KDException(WFErrorCode.bizEventError(),
                                new Object[]{String.format(
                                        ResManager.loadKDString("拼接token失败，参数“%1$s”，token“%2$s”。", "TriggerHttpApiJobHandler_1", "bos-wf-engine", new Object[0]),
                                        authConfig, token)
                        });
                }
            }
            // The response check against statepath and successcode happens inside this call.
            triggerHttpService(httpConfig, requestType, url, header, body, sb);
        } catch (Exception e) {
            // Any failure, including a failed token fetch or a failed response check, is logged
            // with its stack trace before the error message is sent.
            sb.append(
                    String.format(ResManager.loadKDString("调用服务失败，原因：%1$s%2$s。%1$s", "TriggerHttpApiJobHandler_11", "bos-wf-engine",
                            new Object[0]), "\r\n", WfUtils.getExceptionStacktrace(e)));
            String errorMsg = formatExecptionMsg(job, edContext, e);
            // A failure to send the message is only appended to the log, so the original exception
            // is still rethrown below.
            try {
                sendEventErrorMsg(edContext, errorMsg, job);
            } catch (Exception se) {
                sb.append(String.format(ResManager.loadKDString("发送异常消息失败，原因：%s。", "TriggerHttpApiJobHandler_19", "bos-wf-engine",
                        new Object[0]), WfUtils.getExceptionStacktrace(se)));
            }
            // Rethrown so that the job itself is marked as failed after logging.
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure, so the elapsed time and queue name always end the
            // log text.
            long end = System.currentTimeMillis();
            sb.append(String.format(
                    ResManager.loadKDString("TriggerHttpApiJobHandler执行耗时：%dms，执行队列：%s。", "TriggerHttpApiJobHandler_20", "bos-wf-engine",
                            new Object[0]), end - begin, job.getQueueName()));
            if (evtLog != null) {
                evtLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }

    }

    /**
     * Sends the request and validates the response against statepath and successcode from the
     * config map, appending request, response and timing details to sb.
     */
    private void triggerHttpService(Map<String, Object> map, String requestType, String url, Map<String, String> header,
                                    Map<String, Object> body, StringBuilder sb) {
        long beginTriggerHttpService = System.currentTimeMillis();
        sb.append(String.format(ResManager.loadKDString("触发http接口：%d", "TriggerHttpApiJobHandler_23", "bos-wf-engine", new Object[0]),
                beginTriggerHttpService));
        try {
            String result = "";
            // GET hands the body map to HttpClientUtil.get; every other type serializes the body
            // to JSON and posts it.
            if (REQUESTTYPE_GET.equals(requestType)) {
                sb.append(String.format(
                        ResManager.loadKDString("通过GET方式调用http，参数url：%1$s，header：%2$s，body：%3$s。",
                                "TriggerHttpApiJobHandler_12", "bos-wf-engine", new Object[0]), url,
                        WfUtils.mapToString(header), WfUtils.mapToString(body)));
                result = HttpClientUtil.get(url, header, body);
            } else {
                String bjson = SerializationUtils.toJsonString(body);
                sb.append(String.format(
                        ResManager.loadKDString("通过POST方式调用http，参数url：%1$s，header：%2$s，body：%3$s。",
                                "TriggerHttpApiJobHandler_13", "bos-wf-engine", new Object[0]), url,
                        WfUtils.mapToString(header), bjson));
                result = HttpClientUtil.postjson(url, header, bjson);
            }
            sb.append(
                    String.format(ResManager.loadKDString("返回结果：【%s】；", "TriggerHttpApiJobHandler_14", "bos-wf-engine",
                            new Object[0]), result));
            String statePath = (String) map.get(STATEPATH);
            String successCode = (String) map.get(SUCCESSCODE);
            // The response is only checked when statepath is set; an empty response then fails,
            // and an empty successcode accepts any non-empty response.
            if (WfUtils.isNotEmpty(statePath)) {
                if (WfUtils.isEmpty(result)) {
                    throw new KDException(WFErrorCode.bizEventError(), new Object[]{
                            ResManager.loadKDString("返回结果为空，无法获取状态路径。", "TriggerHttpApiJobHandler_4", "bos-wf-engine",
                                    new Object[0])});
                }
                if (WfUtils.isNotEmpty(successCode)) {
                    JSONObject rsJson = JSON.parseObject(result);
                    // Example: statepath "data.code" on {"data":{"code":200}} walks to 200; each
                    // step before the last must be a JSON object, and a missing key throws.
                    String[] path = statePath.split("\\.");
                    Object tmp = rsJson;
                    for (int i = 0; i < path.length; i++) {
                        tmp = ((JSONObject) tmp).get(path[i]);
                        if (tmp == null) {
                            throw new KDException(WFErrorCode.bizEventError(), new Object[]{
                                    ResManager.loadKDString("拿不到状态。", "TriggerHttpApiJobHandler_5", "bos-wf-engine",
                                            new Object[0])});
                        }
                    }
                    // Comparison uses the string form, so a numeric 200 and a string "200" both
                    // match successcode "200".
                    if (!successCode.equals(String.valueOf(tmp))) {
                        throw new KDException(WFErrorCode.bizEventError(), new Object[]{String.format(ResManager.loadKDString(
                                "调用失败，返回状态信息应为【%1$s】，真实为【%2$s】。", "TriggerHttpApiJobHandler_6", "bos-wf-engine",
                                new Object[0]), successCode, tmp)});
                    }
                }
            }
            sb.append(ResManager.loadKDString("调用http服务成功。", "TriggerHttpApiJobHandler_15",
                    "bos-wf-engine", new Object[0]));
        } catch (Exception e) {
            // Every exception, including the KDExceptions thrown above, is rewrapped with url,
            // header, body and stack trace for the log.
            throw new KDException(WFErrorCode.bizEventError(),
                    new Object[]{String.format(ResManager.loadKDString(
                            "调用http失败原因：【%1$s】，url【%2$s】，header【%3$s】，body【%4$s】，堆栈【%5$s】",
                            "TriggerHttpApiJobHandler_7", "bos-wf-engine", new Object[0]),
                            e.getMessage(), url, WfUtils.mapToString(header), WfUtils.mapToString(body),
                            WfUtils.getExceptionStacktrace(e))});
        } finally {
            // The elapsed time is appended even when the call fails.
            long endTriggerHttpService = System.currentTimeMillis();
            sb.append(String.format(
                    ResManager.loadKDString("触发HTTP接口耗时：%d。", "TriggerHttpApiJobHandler_21", "bos-wf-engine",
                            new Object[0]), endTriggerHttpService - beginTriggerHttpService));
        }

    }

    /**
     * Posts a JSON body to tokenurl and walks tokenpath through the JSON reply to extract the
     * token string.
     */
    private String getToken(Map<String, Object> authConfig, VariableScope vs, String authType, StringBuilder sb)
            throws IOException {
        try {
            String certification = (String) authConfig.get(CERTIFICATION);
            String tokenUrl = (String) authConfig.get(TOKENURL);
            JSONObject params = new JSONObject();
            // For "auth", grant_type and client_id are sent, plus client_secret unless the grant
            // is "password"; other auth types send only the extparams rows.
            if (AUTHTYPE_AUTH.equals(authType)) {
                params.put("grant_type", certification);
                params.put("client_id", authConfig.get(CLIENTID));
                if (!"password".equals(certification)) {
                    String cilentSecret = (String) authConfig.get(CLIENTSECRET);
                    if (!WfUtils.isEmpty(cilentSecret)) {
                        // Secrets with this prefix are passed to Encrypters.decode; any other
                        // secret is sent as stored.
                        cilentSecret = cilentSecret.startsWith("d@f*g:") ? Encrypters.decode(cilentSecret)
                                : cilentSecret;
                    }
                    params.put("client_secret", cilentSecret);
                }
            }
            // Extparams rows are merged last, so they can overwrite grant_type, client_id or
            // client_secret.
            params.putAll(formatMapDescToMap((List<Map<String, Object>>) authConfig.get(EXTPARAMS), "key", "value", vs));
            Map<String, String> tokenHeader = new HashMap<>();
            tokenHeader.put("Content-Type", "application/json");
            String bodyJson = SerializationUtils.toJsonString(params);
            sb.append(String.format(
                    ResManager.loadKDString("获取token，参数tokenUrl：%1$s，tokenHeader=%2$s。", "TriggerHttpApiJobHandler_16",
                            "bos-wf-engine", new Object[0]), tokenUrl, WfUtils.mapToString(tokenHeader)));
            // The token request is always a JSON POST, whatever requesttype the main call uses.
            String tokenJson = HttpClientUtil.postjson(tokenUrl, tokenHeader, bodyJson);
            sb.append(String.format(ResManager.loadKDString("返回结果【%s】；", "TriggerHttpApiJobHandler_17", "bos-wf-engine",
                    new Object[0]), tokenJson));
            String tokenPath = (String) authConfig.get(TOKENPATH);
            if (WfUtils.isEmpty(tokenJson)) {
                throw new KDException(WFErrorCode.bizEventError(),
                        new Object[]{ResManager.loadKDString("获取token为空。", "TriggerHttpApiJobHandler_8", "bos-wf-engine", new Object[0])});
            }
            // Example: tokenpath "data.access_token" on {"data":{"access_token":"abc"}} yields
            // "abc"; the final value is cast to String.
            String[] path = tokenPath.split("\\.");
            JSONObject rsJson = JSON.parseObject(tokenJson);
            Object tmp = rsJson;
            String token = "";
            for (int i = 0; i < path.length; i++) {
                tmp = ((JSONObject) tmp).get(path[i]);
                if (tmp == null) {
                    throw new KDException(WFErrorCode.bizEventError(),
                            new Object[]{ResManager.loadKDString("拿不到状态。", "TriggerHttpApiJobHandler_5", "bos-wf-engine", new Object[0])});
                }
            }
            token = (String) tmp;
            sb.append(String.format(ResManager.loadKDString("获取token=%s。", "TriggerHttpApiJobHandler_18", "bos-wf-engine", new Object[0]),
                    token));
            return token;
        } catch (Exception e) {
            // Every failure is rewrapped with its message and stack trace, so execute logs it as a
            // failed call.
            throw new KDException(WFErrorCode.bizEventError(),
                    new Object[]{String.format(ResManager.loadKDString("获取token出错，原因：%1$s，堆栈：%2$s。", "TriggerHttpApiJobHandler_9",
                            "bos-wf-engine", new Object[0]), e.getMessage(), WfUtils.getExceptionStacktrace(e))});
        }
    }

    /**
     * With an empty map the URL is returned unchanged; otherwise each entry adds "key=value&"
     * after a "?", and the last "&" is trimmed.
     */
    private String buildURL(String url, Map<String, Object> extURL) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);
        if (!extURL.isEmpty()) {
            urlBuilder.append('?');
            Set<Map.Entry<String, Object>> entrys = extURL.entrySet();
            for (Map.Entry<String, Object> entry : entrys) {
                urlBuilder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        String newURL = urlBuilder.toString();
        return newURL.endsWith("&") ? newURL.substring(0, newURL.length() - 1) : newURL;
    }

    /**
     * Turns config rows into a LinkedHashMap keyed by the keyName column; a null or empty row list
     * yields an empty map.
     */
    private Map formatMapDescToMap(List<Map<String, Object>> mapDesc, String keyName, String valueName,
                                   VariableScope variableScope) {
        Map result = new LinkedHashMap();
        String key;
        if (mapDesc != null && !mapDesc.isEmpty()) {
            for (Map<String, Object> item : mapDesc) {
                key = (String) item.get(keyName);
                // Rows with an empty key are skipped; when keys repeat, the later value wins while
                // the first position is kept.
                if (WfUtils.isNotEmpty(key)) {
                    String expression = (String) item.get(valueName);

                    if (!WfUtils.isEmpty(expression)) {
                        // Values with this prefix are passed to Encrypters.decode before any
                        // expression check.
                        expression = expression.startsWith("d@f*g:") ? Encrypters.decode(expression) : expression;
                    }

                    Object value = expression;
                    // Only values starting with "${" are evaluated; any other value is stored as
                    // the literal string, or null if missing.
                    if (WfUtils.isNotEmpty(expression) && expression.startsWith("${")) {
                        value = ExpressionCalculatorUtil.parseValue(null, variableScope, expression, null, true);
                    }

                    result.put(key, value);
                }
            }
        }

        return result;
    }

    /**
     * Picks the scope for expression evaluation: entity events use their first business key and
     * entity number, and any other event uses the JSON source of the job that produced it.
     */
    private VariableScope getVariableScope(EvtJobEntity job, KDBizEvent event) {
        if (event instanceof EntityEvent) {
            return new BusinessModelVariableScope(((EntityEvent) event).getBusinesskeys().get(0),
                    ((EntityEvent) event).getEntityNumber());
        } else {
            String json = EventJobHandlerUtil.getJsonEventSrcByJobId(job.getSrcJobId());
            return new EventModelVariableScope(json);
        }
    }

}
