/*
 * Converts the low-code start node, which is a signal start event, adding trigger settings. The
 * forward direction sets the signal reference from the context's process number, so the process
 * converter must initialize the context first. It copies the trigger properties and, for time
 * triggers, swaps the stencil to StartTimerEvent while recording the original stencil. It then
 * expands the cron list into timingConfigs. The reverse direction restores the type from
 * originalStencil and copies the stored properties back, and timingConfigs itself is never read
 * back.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.workflow.engine.WfUtils;

/**
 * 低码开始节点json转换
 */
public class NoCodeStartEventJsonConverter extends NoCodeNodeJsonConverter {
    /**
     * triggerMode value that selects the timer-start stencil.
     */
    private static final String VALUE_TIME = "time";

    private static final String ORIGINAL_STENCIL = "originalStencil";

    private static final String PROPERTY_TRIGGERMODE = "triggerMode";
    private static final String PROPERTY_STARTTIME = "startTime";
    private static final String PROPERTY_ENDTIME = "endTime";
    private static final String PROPERTY_LOOPTYPE = "loopType";
    // 触发时间
    private static final String PROPERTY_TRIGGERTIME = "triggerTime";
    // 查询数据触发
    // 查询表单id
    private static final String PROPERTY_QUERYFORMID = "queryFormId";
    private static final String PROPERTY_FILTER = "filter";
    private static final String PROPERTY_ORDERBY = "orderBy";
    // 查询位置
    private static final String PROPERTY_QUERYNUMBER = "queryNumber";
    // 查询大小
    private static final String PROPERTY_TOPNUMBER = "topNumber";
    // Cron表达式列表
    private static final String PROPERTY_CRONEXPRESSION = "cronExpression";
    // api触发
    private static final String PROPERTY_PARAMS = "params";
    private static final String PROPERTY_AUTOSERVICE = "autoService";

    @Override
    public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
        JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);
        JSONObject properties = workflowJson.getJSONObject("properties");
        // 设置信号引用
        properties.put("signalref", context.getProcNumber());

        String fireKind = noCodeJson.getString("fireKind");
        this.setNoCodePropertyValue(properties, "fireKind", fireKind);
        String fireType = noCodeJson.getString(NoCodeConverterConstants.PROPERTY_FIRETYPE);
        this.setNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_FIRETYPE, fireType);

        // 触发方式及配置
        this.convertTimingConfigToWorkflowJson(workflowJson, noCodeJson);

        return workflowJson;
    }

    private void convertTimingConfigToWorkflowJson(JSONObject workflowJson, JSONObject noCodeJson) {
        JSONObject properties = workflowJson.getJSONObject("properties");

        String triggerMode = noCodeJson.getString(PROPERTY_TRIGGERMODE);
        this.setNoCodePropertyValue(properties, PROPERTY_TRIGGERMODE, triggerMode);

        // 开始节点本身是信号开始节点，但触发方式分为3类（时间、API调用和查询数据），其中时间方式实现为定时开始节点
        // 需要设置相关属性originalStencil，用于逻辑json转低码json时还原类型
        if (VALUE_TIME.equals(triggerMode)) {
            // The current stencil id is recorded before the replacement. Reading it after the next
            // line would return StartTimerEvent and break restoring the type.
            this.setNoCodePropertyValue(properties,
                    ORIGINAL_STENCIL,
                    this.getStencilIdFromJson(workflowJson.getJSONObject("stencil")));
            workflowJson.put("stencil", this.createStencilJson("StartTimerEvent"));
        }

        String startTime = noCodeJson.getString(PROPERTY_STARTTIME);
        this.setNoCodePropertyValue(properties, PROPERTY_STARTTIME, startTime);

        String endTime = noCodeJson.getString(PROPERTY_ENDTIME);
        this.setNoCodePropertyValue(properties, PROPERTY_ENDTIME, endTime);

        String loopType = noCodeJson.getString(PROPERTY_LOOPTYPE);
        this.setNoCodePropertyValue(properties, PROPERTY_LOOPTYPE, loopType);

        Object triggerTime = noCodeJson.get(PROPERTY_TRIGGERTIME);
        this.setNoCodePropertyValue(properties, PROPERTY_TRIGGERTIME, triggerTime);

        String queryFormId = noCodeJson.getString(PROPERTY_QUERYFORMID);
        this.setNoCodePropertyValue(properties, PROPERTY_QUERYFORMID, queryFormId);

        Object filter = noCodeJson.get(PROPERTY_FILTER);
        this.setNoCodePropertyValue(properties, PROPERTY_FILTER, filter);

        Object orderBy = noCodeJson.get(PROPERTY_ORDERBY);
        this.setNoCodePropertyValue(properties, PROPERTY_ORDERBY, orderBy);

        String queryNumber = noCodeJson.getString(PROPERTY_QUERYNUMBER);
        this.setNoCodePropertyValue(properties, PROPERTY_QUERYNUMBER, queryNumber);

        String topNumber = noCodeJson.getString(PROPERTY_TOPNUMBER);
        this.setNoCodePropertyValue(properties, PROPERTY_TOPNUMBER, topNumber);

        // The list is stored as-is in the node properties and is also the source for timingConfigs
        // below.
        List<String> cronExpressions = (List<String>) noCodeJson.get(PROPERTY_CRONEXPRESSION);
        this.setNoCodePropertyValue(properties, PROPERTY_CRONEXPRESSION, cronExpressions);

        Object params = noCodeJson.get(PROPERTY_PARAMS);
        this.setNoCodePropertyValue(properties, PROPERTY_PARAMS, params);

        Object autoService = noCodeJson.get(PROPERTY_AUTOSERVICE);
        this.setNoCodePropertyValue(properties, PROPERTY_AUTOSERVICE, autoService);

        // String.matches needs the whole value to match: a yyyy-MM-dd date, one space, and an
        // HH:mm:ss time.
        String timeRegex = "(\\d{4}-\\d{2}-\\d{2}) (\\d{2}:\\d{2}:\\d{2})";
        // 逻辑的定时触发配置（时间周期 开始时间 结束时间），把低码的Cron表达式转换为时间周期配置
        // 低码的时间格式为"yyyy-MM-dd HH:mm:ss"
        if (cronExpressions == null || cronExpressions.isEmpty() || startTime == null || endTime == null
                || !startTime.matches(timeRegex) || !endTime.matches(timeRegex)) {
            log.warn("cron expressions is null or startTime is invalid or endTime is inValid.");
            return;
        }

        // The two captured groups are rejoined with a "T", so "yyyy-MM-dd HH:mm:ss" becomes
        // "yyyy-MM-ddTHH:mm:ss".
        String timeTpl = "$1T$2";
        JSONArray timingConfigs = new JSONArray();
        JSONObject timingConfig;
        // One config is built per cron expression, and all of them share the same start and end
        // dates. Two expressions give two entries.
        for (String cronExpression : cronExpressions) {
            timingConfig = new JSONObject();
            // 时间周期
            timingConfig.put("timeCycle", cronExpression);
            // 开始时间
            timingConfig.put("startDate", startTime.replaceFirst(timeRegex, timeTpl));
            // 结束时间
            timingConfig.put("endDate", endTime.replaceFirst(timeRegex, timeTpl));
            timingConfigs.add(timingConfig);
        }
        properties.put("timingConfigs", timingConfigs);
    }

    @Override
    public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
        // Reverse direction: the superclass result is extended with fireKind, fireType and the
        // trigger settings.
        JSONObject noCodeJson = super.convertToNoCodeJson(context, workflowJson);
        JSONObject properties = workflowJson.getJSONObject("properties");

        String fireKind = (String) getNoCodePropertyValue(properties, "fireKind");
        noCodeJson.put("fireKind", fireKind);
        String fireType = (String) getNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_FIRETYPE);
        noCodeJson.put(NoCodeConverterConstants.PROPERTY_FIRETYPE, fireType);

        // 触发方式及配置
        this.convertTimingConfigToNoCodeJson(properties, noCodeJson);

        return noCodeJson;
    }

    private void convertTimingConfigToNoCodeJson(JSONObject properties, JSONObject noCodeJson) {
        // 时间触发方式实现为定时开始节点，按属性originalStencil还原低码节点类型
        String originalStencil = (String) getNoCodePropertyValue(properties, ORIGINAL_STENCIL);
        // Only time-triggered nodes carry originalStencil, so other start nodes keep whatever type
        // the superclass set.
        if (WfUtils.isNotEmpty(originalStencil)) {
            noCodeJson.put(NoCodeConverterConstants.PROPERTY_TYPE, originalStencil);
        }

        String triggerMode = (String) getNoCodePropertyValue(properties, PROPERTY_TRIGGERMODE);
        noCodeJson.put(PROPERTY_TRIGGERMODE, triggerMode);

        String startTime = (String) getNoCodePropertyValue(properties, PROPERTY_STARTTIME);
        noCodeJson.put(PROPERTY_STARTTIME, startTime);

        String endTime = (String) getNoCodePropertyValue(properties, PROPERTY_ENDTIME);
        noCodeJson.put(PROPERTY_ENDTIME, endTime);

        String loopType = (String) getNoCodePropertyValue(properties, PROPERTY_LOOPTYPE);
        noCodeJson.put(PROPERTY_LOOPTYPE, loopType);

        Object triggerTime = getNoCodePropertyValue(properties, PROPERTY_TRIGGERTIME);
        noCodeJson.put(PROPERTY_TRIGGERTIME, triggerTime);

        String queryFormId = (String) getNoCodePropertyValue(properties, PROPERTY_QUERYFORMID);
        noCodeJson.put(PROPERTY_QUERYFORMID, queryFormId);

        Object filter = getNoCodePropertyValue(properties, PROPERTY_FILTER);
        noCodeJson.put(PROPERTY_FILTER, filter);

        Object orderBy = getNoCodePropertyValue(properties, PROPERTY_ORDERBY);
        noCodeJson.put(PROPERTY_ORDERBY, orderBy);

        String queryNumber = (String) getNoCodePropertyValue(properties, PROPERTY_QUERYNUMBER);
        noCodeJson.put(PROPERTY_QUERYNUMBER, queryNumber);

        // topNumber was stored with getString, so the String cast matches the forward direction.
        String topNumber = (String) getNoCodePropertyValue(properties, PROPERTY_TOPNUMBER);
        noCodeJson.put(PROPERTY_TOPNUMBER, topNumber);

        // 直接取用保存的Cron表达式
        Object cronExpressions = getNoCodePropertyValue(properties, PROPERTY_CRONEXPRESSION);
        noCodeJson.put(PROPERTY_CRONEXPRESSION, cronExpressions);

        Object params = getNoCodePropertyValue(properties, PROPERTY_PARAMS);
        noCodeJson.put(PROPERTY_PARAMS, params);

        Object autoService = getNoCodePropertyValue(properties, PROPERTY_AUTOSERVICE);
        noCodeJson.put(PROPERTY_AUTOSERVICE, autoService);
    }
}
