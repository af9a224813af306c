/*
 * Calls a Java workflow plugin either locally by reflection or remotely through the BOS service of
 * the application that owns the business entity. A local call creates an instance of the class
 * named by value and invokes the method whose name comes from the caller type. A remote call first
 * resolves the entity number and event from the arguments. It falls back to the inherited execute
 * when the caller type is not routed remotely. Otherwise it tags the execution with a fresh
 * variables key around the call, so that variables set remotely can be merged back and the key
 * cleared afterwards.
 */
package kd.bos.workflow.engine.extitf;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.govern.timeout.TimeoutHandleFactory;
import kd.bos.orm.ORM;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.util.WfCommonUtil;

import org.apache.commons.beanutils.MethodUtils;

public class ExtItfPluginExecutor extends AbstractExtItfExecutor {
    @Override
    public Object executeExtItf(ExtItfCallerType type, Object value, Object... args) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        String method = ExternalInterfaceUtil.getMethodName(type);
        // value holds the plugin class name; a new instance is created on each call, so no plugin
        // state carries over between calls.
        Object obj = TypesContainer.createInstance(value.toString());
        Object result = null;
        try {
            // MethodUtils looks up a public method by name whose parameters accept the runtime
            // argument types, so overloads are resolved from the actual arguments.
            result = MethodUtils.invokeMethod(obj, method, args);
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on success and on failure, so the timeout marker is set after each plugin call.
            TimeoutHandleFactory.get().doTimeoutMarker(true);
        }
        return result;
    }

    /**
     * type（CUSTOMBUSINESS、VALIDATION、LISTENER_WITHDRAW、PARTICIPANT、CALCULATEPARTICIPANT、GETPERMISSIONS、GETPUSHSTATUS）支持微服务；
     * LISTENER 仅在事件为审批修改人（approverModify）且不在定时任务线程中时支持微服务。
     * 
     * @param type
     * @param event
     * @return
     */
    private boolean isSupportMicroService(ExtItfCallerType type, String event) {
        boolean isSupport = false;
        if (ExtItfCallerType.CUSTOMBUSINESS == type || ExtItfCallerType.VALIDATION == type
                || ExtItfCallerType.LISTENER_WITHDRAW == type || ExtItfCallerType.PARTICIPANT == type
                || ExtItfCallerType.CALCULATEPARTICIPANT == type || ExtItfCallerType.GETPERMISSIONS == type
                || ExtItfCallerType.GETPUSHSTATUS == type) {
            isSupport = true;
        } else if (ExtItfCallerType.LISTENER == type) {
            // Worked example: LISTENER with event "approverModifyXxx" is supported on an ordinary
            // thread but not inside a job thread; a LISTENER with any other or null event is not.
            if (event != null && event.startsWith("approverModify")) {// 审批修改人
                // 不在定时任务线程中
                if (!JobUtil.isInJobThread()) {
                    isSupport = true;
                }
            }

        }
        return isSupport;
    }
    
    @Override
    public Object executeByMicroService(ExtItfCallerType type, Object value, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String method = ExternalInterfaceUtil.getMethodName(type);
        ExtItfParameter parameter = getExtItfParameter(method, args);
        // The event is null when no task or execution is among the arguments, which sends a
        // LISTENER call to the local path.
        if (!isSupportMicroService(type, parameter.getEvent())) {
            log.debug(String.format("%s not support execute by microService.", type));// 如果后续有类型，请补齐isSupportMicroService
            return execute(type, value, args);
        }
        String entityNumber = parameter.getEntityNumber();
        String appId = "wf";// 没有entityNumber,使用wf BOS服务
        if (WfUtils.isNotEmpty(entityNumber)) {
            // The entity metadata's application id selects the service that receives the call;
            // without an entity number the "wf" service is used.
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
            appId = dt.getAppId();
        } else {
            log.debug("entityNumber is null.");
        }
        // 在返回结果后，把微服务处理的变量合并到流程实例
        DelegateExecution execution = (DelegateExecution) getAgentExecution(args);
        if (execution!= null) {
            // A newly generated id is stored under the micro-service key before the call; the
            // merge and the clearing below both work on this execution's key.
            execution.setVariable(VariableConstants.MICROSERVICE_VARIABLESKEY, Long.valueOf(ORM.create().genLongId("wf_confcenter")));
        }

        Object[] params = getMicroServiceInvokeParams(args);

        Object result = null;
        try {
            // The remote invokeBizPlugin receives the plugin class from value, the method name and
            // the parameters prepared by getMicroServiceInvokeParams.
            result = WfCommonUtil.invokeBOSServiceByAppId(appId,IWorkflowService.class.getSimpleName(), "invokeBizPlugin", new Object[] { value, method, params });
            // Merging happens only after a successful call; on failure the stack trace is logged
            // and the exception rethrown, and the finally block still clears the key.
            mergeMicroVariable(execution);
        } catch (Exception e) {
            log.debug(String.format("Invoke %s's %s Error! %s",value, method, WfUtils.getExceptionStacktrace(e)));
            throw e;
        } finally {
            clearOperationOfMicroVariable(execution);
        }

        return result;
    }
    
    /**
     * 从参数或IWorkflowPlugin方法的EntityNumberParam注解参数中得到业务实体
     * 
     * @param methodName
     * @param args
     * @return
     */
    private ExtItfParameter getExtItfParameter(String methodName, Object... args) {
        ExtItfParameter parameter = new ExtItfParameter();
        if (args == null || args.length < 1) {
            return parameter;
        }
        // Only the first argument of a recognised type is used: a DynamicObject gives just the
        // entity number, while a task or execution also gives its event. Each unrecognised
        // argument before it is logged.
        for (Object obj : args) {
            if (obj instanceof DynamicObject) {
                DynamicObject dynObj = (DynamicObject)obj;
                parameter.setEntityNumber(dynObj.getDataEntityType().getName());
                break;
            } else if (obj instanceof AgentTask){
                AgentTask task = (AgentTask)obj;
                parameter.setEvent(task.getEventName());
                parameter.setEntityNumber(task.getEntityNumber());
                break;
            } else if (obj instanceof AgentExecution){
                AgentExecution execution = (AgentExecution)obj;
                parameter.setEvent(execution.getEventName());
                parameter.setEntityNumber(execution.getEntityNumber());
                break;
            } else {
                log.debug("no DynamicObject、 agentTask or agentExecution in args.");
            }
        }
        // If no argument supplied an entity number, it is taken from the argument whose position
        // carries EntityNumberParam on the matching IWorkflowPlugin method; for example, an
        // annotated first parameter takes args[0].
        if (parameter.getEntityNumber() != null) {
            return parameter;
        }
        try {
            Method extItfMethod = getMethod(methodName, args);
            if (extItfMethod == null) {
                return parameter;
            }
            Annotation[][] paramAnnotations = extItfMethod.getParameterAnnotations();
            if (paramAnnotations == null) {
                return parameter;
            }
            boolean find = false;
            Annotation[] annotations = null;
            for (int i = 0; i < paramAnnotations.length; i++) {
                annotations = paramAnnotations[i];
                for (Annotation annotation : annotations) {
                    if (annotation instanceof EntityNumberParam) {
                        find = true;
                        // The annotated argument is cast to String; only the first annotated
                        // position counts.
                        parameter.setEntityNumber((String)args[i]);
                        break;
                    }
                }
                if (find) {
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception in the lookup, such as a null argument reaching getClass in getMethod
            // or a failed cast, is logged and the parameter is returned as built so far.
            log.error(WfUtils.getExceptionStacktrace(e));
        }
        return parameter;
    }

    /**
     * 方法名和参数类型获取接口定义中的方法
     * @param methodName
     * @param args
     * @return
     */
    private Method getMethod(String methodName, Object... args) {
        // A method matches on name and argument count, then on each parameter type against the
        // argument's runtime class via isSameClass; the first match is returned, otherwise null.
        Method[] methods = IWorkflowPlugin.class.getMethods();
        for (Method method : methods) {
            if (methodName.equals(method.getName())) {
                Class<?>[] types = method.getParameterTypes();
                if (types.length == args.length) {
                    boolean match = true;
                    for (int i = 0; i < args.length; i++) {
                        if (!ExternalInterfaceUtil.isSameClass(types[i], args[i].getClass())) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return method;
                    }
                }
            }
        }
        return null;
    }
}
