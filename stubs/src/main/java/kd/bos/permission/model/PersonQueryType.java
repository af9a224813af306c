/* Stand-in for the host platform: the kinds of person queries relative to an org or user. */
package kd.bos.permission.model;

public enum PersonQueryType {
	MANAGER_OF_ORG, MANAGER_OF_SUPERIOR, MANAGER_OF_INDIRECT_SUPERIOR, ALL_OF_SUBORDINATE, ALL_OF_INDIRECT_SUBORDINATE, ALL_OF_EQUATIVE
}
