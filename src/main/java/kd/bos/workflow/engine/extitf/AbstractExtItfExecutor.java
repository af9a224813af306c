/*
 * Runs an extension point, optionally under idempotency control. execute first checks that
 * idempotency is switched on and that this caller type and event qualify. If so, idempotentExecute
 * derives an id from the value, the caller type and the execution or task. When a record under
 * that id already succeeded, it returns the stored result; otherwise it runs the subclass's
 * executeExtItf and records success or failure. Results are stored as JSON wrapped under
 * KEY_RESULT and read back the same way. Further helpers wrap engine objects for microservice
 * calls and merge or clear variables cached for a microservice operation.
 */
package kd.bos.workflow.engine.extitf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.idempotent.IdempotentHelper;
import kd.bos.workflow.engine.idempotent.IdempotentInfo;
import kd.bos.workflow.engine.impl.AgentExecutionImpl;
import kd.bos.workflow.engine.impl.AgentTaskImpl;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.relservice.BusinessLogicServiceHelper;

/**
 * 扩展点类型执行
 * 
 */
public abstract class AbstractExtItfExecutor implements IExternalInterfaceExecutor
{
    /**
     * Key under which a result is wrapped in stored JSON; resultToJSON and getResultFromJSON must
     * both use it.
     */
    protected String KEY_RESULT = "result";
    /**
     * getClass() names the logger after the concrete subclass.
     */
    protected Log log = LogFactory.getLog(getClass());

    @Override
    public Object execute(ExtItfCallerType type, Object value, Object... args)
        throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {
        // The event name comes from the first AgentExecution in args, otherwise the first
        // AgentTask, otherwise "".
        if (IdempotentHelper.isEnableIdempotent() && supportIdempotent(type, getEventName(args)))
        {
            return idempotentExecute(type, value, args);
        }
        else
        {
            // 执行扩展点
            return executeExtItf(type, value, args);
        }
    }

    private String getEventName(Object... args)
    {
        String eventName = "";
        AgentExecution execution = getAgentExecution(args);
        if (execution != null)
        {
            eventName = execution.getEventName();
        }
        else
        {
            AgentTask task = getAgentTask(args);
            if (task != null)
            {
                eventName = task.getEventName();
            }
        }
        return eventName;
    }

    protected AgentExecution getAgentExecution(Object... args)
    {
        // A null or empty args array gives null; otherwise the first AgentExecution found wins,
        // even if later arguments also match.
        if (args == null || args.length < 1)
        {
            return null;
        }
        for (Object obj : args)
        {
            if (obj instanceof AgentExecution)
            {
                return (AgentExecution)obj;
            }
        }
        return null;
    }

    private AgentTask getAgentTask(Object... args)
    {
        if (args == null || args.length < 1)
        {
            return null;
        }
        for (Object obj : args)
        {
            if (obj instanceof AgentTask)
            {
                return (AgentTask)obj;
            }
        }
        return null;
    }

    private Object idempotentExecute(ExtItfCallerType type, Object value, Object... args)
        throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {
        String typeStr = type.name();
        // value must be non-null here, or toString throws before any record is written.
        String valStr = value.toString();
        // 扩展点唯一标识XID
        StringBuilder sb = new StringBuilder(valStr).append(typeStr);
        String xid = sb.toString();
        AgentExecution execution = getAgentExecution(args);
        String scene = "";
        String businessKey = null;
        Long instanceId = null;
        HistoricActivityInstanceEntity actInst = null;
        if (execution != null)
        {
            scene = IdempotentHelper.getExecuteScene(typeStr, execution);
            actInst = IdempotentHelper.getLatestHistoricActivityInstance(execution);
            // With an execution, IdempotentHelper regenerates the id from the base text, the
            // execution and its latest historic activity instance.
            xid = IdempotentHelper.generateXid(sb, execution, actInst);
            businessKey = execution.getBusinessKey();
            instanceId = execution.getProcessInstanceId();
        }
        else
        {
            AgentTask task = getAgentTask(args);
            if (task != null)
            {
                // With only a task, the task's execution is used, so the dispatch in finally still
                // has an execution. Here the scene is built as "TYPE:eventName" rather than
                // through getExecuteScene.
                execution = task.getExecution();
                scene = String.format("%s:%s", typeStr, execution.getEventName());
                actInst = IdempotentHelper.getLatestHistoricActivityInstance(execution);
                xid = IdempotentHelper.generateXid(sb, task, actInst);
                businessKey = task.getBusinessKey();
                instanceId = task.getProcessInstanceId();
            }
        }
        boolean success = true;
        String jsonResult = "";
        String tip = "";
        try
        {
            // 如果存在记录且状态为执行成功，则不再执行监听器，直接获取结果
            IdempotentInfo xidInfo = IdempotentHelper.findIdempotentInfoByXid(xid);
            // Only a record in the state "successed" short-circuits; a missing or failed record
            // lets the extension point run again.
            if (xidInfo != null && "successed".equals(xidInfo.getState()))
            {
                log.debug(String.format("%s has been executed! type: %s", value, type));
                tip = "has been executed!";
                jsonResult = xidInfo.getResult();
                // tip marks the dispatched event as a replay, and jsonResult carries the stored
                // result to that event.
                return getResultFromJSON(jsonResult);
            }
            // 执行扩展点
            Object result = executeExtItf(type, value, args);
            // 保存执行结果
            IdempotentHelper.success(xid,
                valStr,
                businessKey,
                instanceId,
                jsonResult = resultToJSON(result),
                actInst,
                scene);
            // jsonResult was assigned inside the success call above, so the finally dispatch
            // reports the serialized result; a null result is stored and dispatched as null.
            return result;
        }
        catch (Exception e)
        {
            // success drives the event sent in finally. The failure record keeps the stack trace,
            // and then the same exception is rethrown.
            success = false;
            String stackTrace = WfUtils.getExceptionStacktrace(e);
            // 保存执行结果
            IdempotentHelper.fail(xid, valStr, businessKey, instanceId, stackTrace, actInst, scene);
            throw e;
        }
        finally
        {
            // 触发事件
            dispatchEvent(execution, valStr, xid, tip, success, jsonResult);
        }
    }

    /**
     * 是否支持幂等
     * 
     * @param type 扩展点类型
     * @param eventName 事件名称
     * @return boolean
     */
    protected boolean supportIdempotent(ExtItfCallerType type, String eventName)
    {
        // Events whose name starts with "approverModify" never go through idempotency, so they run
        // every time.
        if (eventName != null && eventName.startsWith("approverModify"))
        {
            return false;
        }
        String method = ExternalInterfaceUtil.getMethodName(type);
        // Only the listener and withdraw-listener method names qualify; every other caller type
        // runs directly unless a subclass overrides this method.
        if (ExtItfConstants.METHOD_LISTENER.equals(method) || ExtItfConstants.METHOD_LISTENER_WITHDRAW.equals(method))
        {
            return true;
        }
        return false;
    }

    protected void dispatchEvent(AgentExecution execution, String value, String xid, String tip, boolean success,
        String result)
    {
        // With no execution, nothing is dispatched and only a warning is logged; this happens when
        // args held neither an execution nor a task.
        if (execution != null)
        {
            Map<String, Object> params = new HashMap<>(2);
            params.put("xid", xid);
            params.put("tip", tip);
            BusinessLogicServiceHelper.dispatchExecuteBusinessExtItfEvent(execution,
                value,
                params,
                success,
                result);
        }
        else
        {
            log.warn("dispatch event failed, because execution is null!");
        }
    }

    protected String resultToJSON(Object result)
    {
        if (result == null)
        {
            // A null result is stored as null rather than as {"result":null}, and
            // getResultFromJSON maps that back to null.
            return null;
        }
        Map<String, Object> ret = new HashMap<>(1);
        ret.put(KEY_RESULT, result);
        // For example, a result of true is stored as {"result":true}.
        return JSON.toJSONString(ret);
    }

    protected Object getResultFromJSON(String json)
    {
        // Only text that passes WfUtils.isNotEmpty is parsed; anything else gives null.
        if (WfUtils.isNotEmpty(json))
        {
            JSONObject ret = JSON.parseObject(json);
            // 取执行结果
            return ret.get(KEY_RESULT);
        }
        return null;
    }

    protected Object[] getMicroServiceInvokeParams(Object[] args)
    {
        if (args == null || args.length < 1)
        {
            // A null or empty args array is returned as it is, not copied.
            return args;
        }
        // A new array is built, so the caller's args stay untouched. DelegateExecution is checked
        // before AgentTask, so an argument that is both is wrapped as an execution.
        Object[] params = new Object[args.length];
        for (int i = 0; i < args.length; i++)
        {
            Object arg = args[i];
            if (arg instanceof DelegateExecution)
            {
                // 替换为微服务侧API
                params[i] = new AgentExecutionImpl((DelegateExecution)arg);
            }
            else if (arg instanceof AgentTask)
            {
                // 替换为微服务侧API
                params[i] = new AgentTaskImpl((AgentTask)arg);
            }
            else
            {
                params[i] = arg;
            }
        }
        return params;
    }

    protected void mergeMicroVariable(DelegateExecution execution)
    {
        if (execution == null)
        {
            return;
        }
        // The variable holds a Long cache key for variables produced by a microservice operation;
        // a missing key or cache entry leaves the execution unchanged.
        Long variablesKey = (Long)execution.getVariable(VariableConstants.MICROSERVICE_VARIABLESKEY);
        if (variablesKey != null)
        {
            Map<String, Object> variableMap = WfCacheHelper.getMicroOperateVariable(variablesKey);
            if (variableMap != null)
            {
                execution.setVariables(variableMap);
            }
        }
    }

    protected void clearOperationOfMicroVariable(DelegateExecution execution)
    {
        if (execution == null)
        {
            return;
        }
        Long variablesKey = (Long)execution.getVariable(VariableConstants.MICROSERVICE_VARIABLESKEY);
        // Both the cache entry and the variable holding its key are removed, so a later
        // mergeMicroVariable finds nothing to merge.
        WfCacheHelper.removeMicroOperateVariable(variablesKey);
        execution.removeVariable(VariableConstants.MICROSERVICE_VARIABLESKEY);
    }

    /**
     * Subclasses perform the actual call here; execute and idempotentExecute both delegate to this
     * method.
     */
    protected abstract Object executeExtItf(ExtItfCallerType type, Object value, Object... args)
        throws NoSuchMethodException,
        IllegalAccessException,
        InvocationTargetException;
}
