/*
 * A false result makes ScheduleJobAddedNotification delete its jobs during closing.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

@FunctionalInterface
public interface IJobScheduleCallback {
	      
    boolean isValidate();
}
