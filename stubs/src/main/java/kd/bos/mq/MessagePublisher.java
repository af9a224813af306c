/* Stand-in for the host platform: publishes messages to a queue. */
package kd.bos.mq;

public interface MessagePublisher {

	void publish(Object message);

	/** Publishes to the partition of the given key. */
	void publish(Object message, String partitionKey);

	void close();
}
