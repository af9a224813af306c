package kd.bos.bec.engine.servicehanler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.engine.EventConstants;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.AbstractJobHandler;

/**
 * A service run for an event subscription (plug-in, operation, micro service, message ...). The
 * job's configuration is the dispatch context of the event as JSON; this base class reads it
 * back, runs the service as the subscription's executor and passes the operation's parameters
 * on.
 */
public abstract class AbstractEventServiceJobHandler extends AbstractJobHandler {

    protected static final Log logger = LogFactory.getLog(AbstractEventServiceJobHandler.class);

    /**
     * Key under which the configuration JSON keeps the saved request context.
     */
    private static final String REQUESTCONTEXT = "_requestContext_";
    private static final String EVENT = "event";

    /** The service's name, for the event log; the job type unless a service names itself. */
    public String getName() {
        return getType();
    }

    /** The dispatch context the job was made with: event, subscription, service and context. */
    public EventDispatchContext restoreEventContext(String configuration) {
        EventDispatchContext context = new EventDispatchContext();
        // An empty configuration gives a context whose fields are all null instead of a parse
        // error.
        JSONObject json = WfUtils.isEmpty(configuration) ? new JSONObject() : JSON.parseObject(configuration);
        context.setEvent(toEvent(json.getJSONObject(EVENT)));
        context.setSubscriptionId(json.getLong("subscriptionId"));
        context.setSubscriptionConfig(json.getString("subscriptionConfig"));
        context.setSubscriptionNumber(json.getString("subscriptionNumber"));
        context.setServiceId(json.getLong("serviceId"));
        context.setServiceNumber(json.getString("serviceNumber"));
        context.setErrorNotify(json.getString("errorNotify"));
        context.setErrorStrategy(json.getString("errorStrategy"));
        context.setJson(json.getString(EventConstants.EVENT_PARAMS_JSON));
        context.setExecutorvalue(json.getString("executorvalue"));
        context.setAppNumForSubApp(json.getString(EventConstants.EVENT_PARAMS_APPNUMFORSUBAPP));
        context.setEventBizkeyLine(json.getString(EventConstants.EVENT_PARAMS_EVENTBIZKEYLINE));
        context.setSrcLang(json.getString("srcLang"));
        // Only set when the configuration holds one.
        JSONObject requestContext = json.getJSONObject(REQUESTCONTEXT);
        if (requestContext != null) {
            context.set_requestContext_(requestContext);
        }
        // The current language changes only when srcLang names a known Lang and a request context
        // exists; otherwise it stays.
        if (WfUtils.isNotEmpty(context.getSrcLang()) && Lang.from(context.getSrcLang()) != null
                && RequestContext.get() != null) {
            RequestContext.get().setLang(Lang.from(context.getSrcLang()));
        }
        return context;
    }

    /** Writes the event chain this service job belongs to into the job's text. */
    protected void transferEvtLine(EvtJobEntity job, CommandContext commandContext, StringBuilder sb,
            EventDispatchContext edContext) {
        // An existing root trace number is kept; only an empty one takes the current request's
        // trace id.
        if (WfUtils.isEmpty(job.getRootTraceNo()) && RequestContext.get() != null) {
            job.setRootTraceNo(RequestContext.get().getTraceId());
        }
        // Nothing is appended when the event has no chain.
        if (WfUtils.isNotEmpty(edContext.getEventBizkeyLine())) {
            sb.append(String.format(ResManager.loadKDString("事件链路[%s];", "AbstractEventServiceJobHandler_1", "bos-wf-engine",
                    new Object[0]), edContext.getEventBizkeyLine()));
        }
    }

    /**
     * Takes the request context of the configuration over (language, tenant ...), running as the
     * subscription's executor when it names a user.
     */
    protected void changeContext(String configuration, EventDispatchContext edContext) {
        String executor = edContext.getExecutorvalue();
        // Only an all-digit executor (a user id) is passed on; any other value, empty included,
        // restores the context without switching user.
        WfUtils.restoreRequestContext(configuration, executor != null && executor.matches("\\d+") ? executor : null);
    }

    /** The operation parameters the event carries (its variables) become variables of the option. */
    protected static void setOperationParams(String configuration, OperateOption option) {
        // Does nothing unless the configuration holds an event whose variables form a JSON object.
        JSONObject json = WfUtils.isEmpty(configuration) ? null : JSON.parseObject(configuration);
        KDBizEvent event = json == null ? null : toEvent(json.getJSONObject(EVENT));
        String variables = event == null ? null : event.getVariables();
        if (WfUtils.isEmpty(variables) || !WfUtils.isJSONObject(variables)) {
            return;
        }
        for (Map.Entry<String, Object> entry : JSON.parseObject(variables).entrySet()) {
            Object value = entry.getValue();
            // Strings go in as they are, anything else as its JSON text: 5 becomes "5", {"a":1}
            // stays {"a":1}; null stays null.
            option.setVariableValue(entry.getKey(), value == null ? null
                    : (value instanceof String ? (String) value : JSON.toJSONString(value)));
        }
    }

    /**
     * A business-keys array or an entityNumber key makes an EntityEvent, anything else a
     * JsonEvent; null in, null out.
     */
    private static KDBizEvent toEvent(JSONObject json) {
        if (json == null) {
            return null;
        }
        KDBizEvent event;
        JSONArray keys = json.getJSONArray(EventConstants.EVENT_PARAMS_BUSINESSKEYS);
        if (keys != null || json.containsKey("entityNumber")) {
            EntityEvent entityEvent = new EntityEvent(json.getString("source"));
            entityEvent.setEntityNumber(json.getString("entityNumber"));
            entityEvent.setOperation(json.getString("operation"));
            List<String> businesskeys = new ArrayList<>();
            // Each key becomes its text, so 1001 becomes "1001"; without the array the list stays
            // empty, not null.
            if (keys != null) {
                for (Object key : keys) {
                    businesskeys.add(String.valueOf(key));
                }
            }
            entityEvent.setBusinesskeys(businesskeys);
            event = entityEvent;
        } else {
            event = new JsonEvent(json.getString("source"));
        }
        event.setEventId(json.getLong("eventId"));
        event.setEventNumber(json.getString("eventNumber"));
        event.setVariables(json.getString("variables"));
        return event;
    }
}
