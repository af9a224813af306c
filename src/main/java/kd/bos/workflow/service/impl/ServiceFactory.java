/*
 * Resolves a service name to an implementation class name through a fixed table, then creates that
 * class reflectively on first request and caches the instance by class name. The name can be a
 * plain name or an interface's simple name. Several names map to one class and so share one
 * instance, while an unknown name throws. The table is filled in the static initialiser before any
 * lookup can run.
 */
package kd.bos.workflow.service.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.engine.impl.ArchiveServiceImpl;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.message.service.MessageCenterServiceImpl;

/**
 * Gives the registered implementation of a workflow service, by interface or by name. One
 * instance per implementation class is made on first use and shared afterwards.
 */
public class ServiceFactory {

    /**
     * Written only during class initialisation; after that it is only read, so lookups need no
     * locking.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>();
    /**
     * Keyed by class name, not by service name, so WorkflowService, IWorkflowService and
     * IWorkflowCoreService all share one WorkflowServiceImpl instance.
     */
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    static {
        String workflowServiceImpl = WorkflowServiceImpl.class.getName();
        SERVICE_MAP.put("WorkflowService", workflowServiceImpl);
        SERVICE_MAP.put("IWorkflowService", workflowServiceImpl);
        SERVICE_MAP.put("IWorkflowCoreService", workflowServiceImpl);
        SERVICE_MAP.put("WorkflowUserService", WorkflowUserServiceImpl.class.getName());
        SERVICE_MAP.put("INoCodeWorkflowService", NoCodeWorkflowServiceImpl.class.getName());
        SERVICE_MAP.put("MessageCenterService", MessageCenterServiceImpl.class.getName());
        SERVICE_MAP.put("IMessageCenterService", MessageCenterServiceImpl.class.getName());
        SERVICE_MAP.put("ArchiveService", ArchiveServiceImpl.class.getName());
        // Several implementations are given as strings rather than class literals, so they are
        // loaded only when first requested; a missing class then fails in newInstance, not when
        // this class loads.
        SERVICE_MAP.put("MessageCommonService", "kd.bos.message.service.MessageCommonServiceImpl");
        SERVICE_MAP.put("MessageLogService", "kd.bos.workflow.task.service.MessageLogService");
        SERVICE_MAP.put("IEventService", "kd.bos.bec.engine.service.EvtService");
        SERVICE_MAP.put("RunTimeLog", "kd.bos.workflow.engine.impl.log.RunTimeLog");
        SERVICE_MAP.put("MessageQuantitySummaryServcie",
                "kd.bos.workflow.engine.msg.quantitysum.impl.MessageQuantitySummaryServcieImpl");
    }

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        // Only the simple name of the class is used, e.g. IWorkflowService.class looks up the key
        // "IWorkflowService"; the package plays no part.
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            // An unknown name throws at once rather than returning null.
            throw new WFEngineException("service not found: " + serviceName);
        }
        // On a ConcurrentHashMap, computeIfAbsent runs newInstance at most once per class name,
        // even under concurrent calls; if creation throws, nothing is stored and the next call
        // tries again.
        return INSTANCES.computeIfAbsent(className, ServiceFactory::newInstance);
    }

    private static Object newInstance(String className) {
        try {
            // Needs an accessible no-argument constructor; reflection failures, such as a class
            // that cannot be found, are wrapped with the class name in the message.
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new WFEngineException("service not created: " + className, e);
        }
    }
}
