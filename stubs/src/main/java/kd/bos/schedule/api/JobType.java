/* Stand-in for the host platform: the kinds of schedule jobs. */
package kd.bos.schedule.api;

public enum JobType {
	WORKFLOW
}
