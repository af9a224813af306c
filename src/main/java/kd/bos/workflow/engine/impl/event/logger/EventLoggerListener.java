/*
 * Callback with one method that is handed the EventLogger after events are added.
 */
package kd.bos.workflow.engine.impl.event.logger;

@FunctionalInterface
public interface EventLoggerListener {

    void eventsAdded(EventLogger eventLogger);

}
