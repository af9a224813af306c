package kd.bos.workflow.service;

/**
 * Core access of the workflow service: the engine-side services it holds, by their interface or
 * class.
 */
public interface IWorkflowCoreService {

    /** The service of the given type, made once and shared. */
    <T> T getService(Class<T> clazz);
}
