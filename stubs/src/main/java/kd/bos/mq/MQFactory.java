/* Stand-in for the host platform: the in-process queue: a publisher hands each message straight to the consumer registered for its queue; messages published before a consumer registers wait for it. */
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.mq.support.partition.PartitionStrategy;

public class MQFactory {

	private static final MQFactory INSTANCE = new MQFactory();

	private final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();
	private final Map<String, List<Object>> pending = new ConcurrentHashMap<>();

	public static MQFactory get() {
		return INSTANCE;
	}

	private static String queueKey(String region, String queue) {
		return region + "/" + queue;
	}

	/** Registers the consumer of a queue (the host does this from the apps' queue configuration). */
	public void registerConsumer(String region, String queue, MessageConsumer consumer) {
		String key = queueKey(region, queue);
		consumers.put(key, consumer);
		List<Object> waiting;
		synchronized (pending) {
			waiting = pending.remove(key);
		}
		if (waiting != null) {
			for (Object message : waiting) {
				deliver(key, message);
			}
		}
	}

	public MessagePublisher createSimplePublisher(String region, String queue) {
		return new LocalPublisher(queueKey(region, queue));
	}

	/** Partitions need no separate delivery in process; the partition key is only carried along. */
	public MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy strategy) {
		return new LocalPublisher(queueKey(region, queue));
	}

	private void deliver(String key, Object message) {
		MessageConsumer consumer = consumers.get(key);
		if (consumer == null) {
			synchronized (pending) {
				pending.computeIfAbsent(key, k -> new ArrayList<>()).add(message);
			}
			return;
		}
		consumer.onMessage(message, UUID.randomUUID().toString());
	}

	private class LocalPublisher implements MessagePublisher {
		private final String key;

		LocalPublisher(String key) {
			this.key = key;
		}

		@Override
		public void publish(Object message) {
			deliver(key, message);
		}

		@Override
		public void publish(Object message, String partitionKey) {
			deliver(key, message);
		}

		@Override
		public void close() {
		}
	}
}
