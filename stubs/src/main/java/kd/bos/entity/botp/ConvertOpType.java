/* Stand-in for the host platform: the ways a bill is converted: pushed from the source or drawn by the target. */
package kd.bos.entity.botp;

public enum ConvertOpType {
	Push, Draw
}
