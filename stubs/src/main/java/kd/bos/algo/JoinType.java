/* Stand-in for the host platform: kinds of DataSet joins. */
package kd.bos.algo;

public enum JoinType {
	INNER, LEFT
}
