/* Stand-in for the host platform: listens to the outcome of sent messages. */
package kd.bos.message.api;

import java.util.Map;

public interface IMsgEventListener {

	default void subSuccessMsgInfo(Long msgId, Map<String, Object> data) {
	}

	default void subFailMsgInfo(Long msgId, Map<String, Object> data) {
	}
}
