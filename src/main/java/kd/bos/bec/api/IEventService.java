package kd.bos.bec.api;

/**
 * The event service each application offers to the business event centre, called by name
 * through the host's dispatch service: raising events and running event plug-ins.
 */
public interface IEventService {

    /** Raises the event of the given number with the JSON data. */
    Object triggerEventSubscribe(String eventNumber, String data);

    /** Calls the method of the plug-in class with the arguments and gives its result. */
    Object invokeEventPlugin(String plugin, String method, Object[] args);
}
