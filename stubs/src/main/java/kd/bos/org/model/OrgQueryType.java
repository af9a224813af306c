/* Stand-in for the host platform: the kinds of organisation queries. */
package kd.bos.org.model;

public enum OrgQueryType {
	SUPERIOR_OF_USER_MAIN_JOB
}
