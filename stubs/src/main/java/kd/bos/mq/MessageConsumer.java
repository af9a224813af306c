/* Stand-in for the host platform: receives the messages of the queue it is registered for. */
package kd.bos.mq;

public interface MessageConsumer {

	void onMessage(Object message, String messageId);
}
