/* Stand-in for the host platform: how a like value of a QFilter is matched. */
package kd.bos.orm.query;

public enum QFilterHint {
	CONTAINS
}
