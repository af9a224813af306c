/* Stand-in for the host platform: the kinds of schedule messages. */
package kd.bos.schedule.api;

public enum MessageType {
	WorkFlowJOB
}
