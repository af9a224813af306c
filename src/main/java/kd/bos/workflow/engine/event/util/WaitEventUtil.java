/*
 * Supports wait-task nodes that pause until an event arrives. It builds the "activityId.event" key
 * under which an event's parameters are cached. It checks the wait task's timing condition against
 * incoming event data, exposing that data to the execution as a transient "eventParams" variable
 * only while the check runs. It also builds a JSON object of event parameters: expression values
 * are computed against the process's business object, and plain values are copied as text.
 */
package kd.bos.workflow.engine.event.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.EventParam;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;

public class WaitEventUtil
{
    private WaitEventUtil()
    {
    }

    /**
     * Parse failures in this class are logged here instead of being thrown.
     */
    private static Log logger = LogFactory.getLog(WaitEventUtil.class);

    public static final String KEY_EVENT_PARAMS = "params";

    /**
     * 启动流程的事件ID变量
     */
    public static final String START_PROCESS_EVENT_ID = "event_id_to_start_process";

    /**
     * @param waitTask 等待任务节点
     * @return 事件参数数据缓存key
     */
    public static String getEventParamsVariableKey(WaitTask waitTask)
    {
        // For a node with id "wait1" whose timing model event is "arrive", the key is
        // "wait1.arrive", the same key the two-argument overload gives for those values.
        return String.format("%s.%s", waitTask.getId(), waitTask.getTimingModel().getEvent());
    }

    /**
     * @param activityId    活动ID
     * @param event         事件key
     * @return 事件参数数据缓存key
     */
    public static String getEventParamsVariableKey(String activityId, String event)
    {
        return String.format("%s.%s", activityId, event);
    }

    /**
     * 事件条件是否满足
     * 
     * @param waitTask 等待任务节点
     * @param execution 执行流
     * @param data  事件参数
     * @return 是否true
     */
    public static boolean hasTrueEventCondition(WaitTask waitTask, ExecutionEntity execution, Map<String, Object> data)
    {
        boolean ret = false;
        try
        {
            ConditionalRuleEntity condition = waitTask.getTimingModel().getCondition();
            // Identifies the condition instance by combining the current activity id with a fixed
            // wait-condition marker.
            String key = ConditionUtil.getConInstKey(execution.getCurrentActivityId(), "EVENT-WAIT-CONDITION");
            // Only the "eventParams" entry of data is used; null data or a missing entry skips the
            // conversion, and the condition is evaluated without that variable.
            Object evtParams = data != null ? data.get("eventParams") : null;
            if (evtParams != null)
            {
                JsonNode eventParams = null;
                try
                {
                    // The value is round-tripped through a JSON string to turn any object into a
                    // Jackson tree; if conversion fails, the error is only logged and evaluation
                    // continues without the variable.
                    eventParams = new ObjectMapper().readTree(SerializationUtils.toJsonString(evtParams));
                    execution.setTransientVariable("eventParams", eventParams);
                }
                catch (Exception e)
                {
                    logger.error(WfUtils.getExceptionStacktrace(e));
                }
            }
            ConditionType.logOpDesc(condition);
            ret = ConditionUtil.hasTrueCondition(condition, execution, key);
        }
        finally
        {
            // Removing the variable in finally keeps it from leaking into later evaluations, even
            // when the condition check throws.
            execution.removeTransientVariable("eventParams");
        }
        return ret;
    }

    /**
     * 取得事件参数JSON
     * 
     * @param execution 执行流
     * @param eventParams 事件参数集合
     * @return JSON
     */
    public static ObjectNode getEventParamsJson(DelegateExecution execution, List<EventParam> eventParams)
    {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        // A null or empty list returns an empty object without loading the business object.
        if (eventParams == null || eventParams.isEmpty())
        {
            return node;
        }
        // The business object is loaded once and reused for every expression parameter.
        DynamicObject dynamicObject = WfUtils.findBusinessObject(execution.getBusinessKey(), execution.getEntityNumber());
        for (EventParam param : eventParams)
        {
            String value = param.getValue();
            // Non-expression values, including null, take the else branch and are stored as they
            // are, with null becoming a JSON null.
            if (value != null && ExpressionPropUtils.isExpressionValue(value))
            {
                node.put(param.getNumber(), getValue(mapper, execution, dynamicObject, param.getValue()));
            }
            else
            {
                node.put(param.getNumber(), value);
            }
        }
        return node;
    }

    private static JsonNode getValue(ObjectMapper mapper, DelegateExecution execution, DynamicObject dynamicObject,
        String expression)
    {
        try
        {
            // Any failure is logged and turned into null, so one bad expression gives a JSON null
            // for that parameter instead of aborting the whole object.
            Object value = ExpressionCalculatorUtil.parseValue(dynamicObject, execution, expression, null);
            if (value == null)
            {
                return null;
            }
            return mapper.readTree(SerializationUtils.toJsonString(value));
        }
        catch (Exception e)
        {
            logger.error(String.format("parse eventParams error! executionId: %s, expression: %s, reason: %s",
                execution.getId(), expression, WfUtils.getExceptionStacktrace(e)));
            return null;
        }
    }
}
