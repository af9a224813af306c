package kd.bos.bec.engine.service;

import java.lang.reflect.Method;

import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.pojo.TriggerEventResult;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * The event centre's service as the workflow service hands it out (one shared instance), and the
 * IEventService the host's dispatch service reaches by name: raising events and running event
 * plug-ins.
 */
public class EvtService implements IEventService {

    /** Raises the event; a failure comes back as a "fail" result carrying its error. */
    @Override
    public Object triggerEventSubscribe(String eventNumber, String data) {
        TriggerEventResult result = new TriggerEventResult();
        try {
            // Only a RuntimeException becomes a "fail" result; an Error still reaches the caller.
            ServiceFactory.getService(WorkflowService.class).triggerEventSubscribe(eventNumber, data);
            result.setType("success");
        } catch (RuntimeException e) {
            result.setType("fail");
            result.setDesc(e.getMessage());
            result.setThrowable(e);
        }
        return result;
    }

    /** Makes the plug-in class and calls its method (taking the given arguments) on them. */
    @Override
    public Object invokeEventPlugin(String plugin, String method, Object[] args) {
        try {
            // A fresh instance for each call, made through the public no-argument constructor.
            Object instance = Class.forName(plugin).newInstance();
            for (Method m : instance.getClass().getMethods()) {
                // The first public method with that name and argument count wins, inherited ones
                // included; overloads with the same count are not told apart. Null args counts as
                // none.
                if (m.getName().equals(method) && m.getParameterCount() == (args == null ? 0 : args.length)) {
                    return m.invoke(instance, args);
                }
            }
            throw new NoSuchMethodException(plugin + "." + method);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The plug-in's own unchecked exception is rethrown unchanged; a checked one is
            // wrapped.
            Throwable cause = e.getTargetException();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
