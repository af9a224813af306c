/* Stand-in for the host platform: how a partitioned queue picks its partition. */
package kd.bos.mq.support.partition;

public enum PartitionStrategy {
	APP_ID
}
