/* Stand-in for the host platform: the in-process queue: a publisher hands each message straight to the consumer registered for its queue (or named for it in the apps' mq/queues.properties, region/queue = consumer class); messages published before a consumer registers wait for it; the consumer runs on a thread of its own, the publisher waits; a message published inside a transaction goes out once it has committed. */
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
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

	/** The consumer the apps' queue configuration names for the queue, registered on first use. */
	private MessageConsumer configuredConsumer(String key) {
		try {
			java.util.Enumeration<java.net.URL> urls = MQFactory.class.getClassLoader().getResources("mq/queues.properties");
			while (urls.hasMoreElements()) {
				Properties props = new Properties();
				try (java.io.InputStream in = urls.nextElement().openStream()) {
					props.load(in);
				}
				String className = props.getProperty(key);
				if (className != null) {
					MessageConsumer consumer = (MessageConsumer) Class.forName(className.trim()).newInstance();
					consumers.putIfAbsent(key, consumer);
					return consumers.get(key);
				}
			}
		} catch (java.io.IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("queue consumer of " + key + " not made", e);
		}
		return null;
	}

	private void deliver(String key, Object message) {
		MessageConsumer consumer = consumers.get(key);
		if (consumer == null) {
			consumer = configuredConsumer(key);
		}
		if (consumer == null) {
			synchronized (pending) {
				pending.computeIfAbsent(key, k -> new ArrayList<>()).add(message);
			}
			return;
		}
		// As on a real queue the consumer runs on a thread of its own (with the publisher's request
		// context, which the host's queue carries along); the publisher waits for it here.
		MessageConsumer target = consumer;
		kd.bos.context.RequestContext rc = kd.bos.context.RequestContext.get();
		Thread worker = new Thread(() -> {
			kd.bos.context.RequestContext.set(rc);
			try {
				target.onMessage(message, UUID.randomUUID().toString());
			} finally {
				kd.bos.util.ThreadLocals.clear();
			}
		}, "mq-" + key);
		worker.start();
		try {
			worker.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private class LocalPublisher implements MessagePublisher {
		private final String key;

		LocalPublisher(String key) {
			this.key = key;
		}

		@Override
		public void publish(Object message) {
			kd.bos.db.tx.TX.afterCommit(() -> deliver(key, message));
		}

		@Override
		public void publish(Object message, String partitionKey) {
			kd.bos.db.tx.TX.afterCommit(() -> deliver(key, message));
		}

		@Override
		public void close() {
		}
	}
}
