/*
 * Queue types used to choose a topic, each with a numeric code and a description. Codes rise from
 * 0 to 50, and getQueueConfigVal merges values by keeping the larger code.
 */
package kd.bos.bec.engine.impl.jobexecutor;

/**
* @Description: 队列类型枚举
*/
public enum QueueTypeEnum {
	/**
	 * 普通-普通队列
	 */
	ORDINARY(0, "sendMqDirect"),
	/**
	 * 分子应用独立topic
	 */
	SUBAPPSIMPLE(10, "sendMqDirectSubApp"),
	/**
	 * 分子应用独立topic-紧急
	 */
	SUBAPPURGENT(20, "urgentSendMqSubApp"),
	/**
	 * 普通-紧急队列
	 */
	ORDINARYURGENT(30, "urgentSendMq"),
	/**
	 * 普通-降级队列
	 */
	ORDINARYSLOW(40, "retrySendMq"),
	/**
	 * 订阅-降级队列
	 */
	SUBSCRIPTIONSLOW(50, "retrySendMq");
	
	private int code;
	private String desc;
	QueueTypeEnum(int code, String desc){
		this.code = code;
		this.desc = desc;
	}
	
	public int getCode() {
		return code;
	}
	public String getDesc() {
		return desc;
	}

	/**
	 * Linear lookup by code. It returns null for a code that no constant has, and "retrySendMq"
	 * for both 40 and 50.
	 */
	public static String getDescByCode(int code) {
		for(QueueTypeEnum value : QueueTypeEnum.values()) {
			if(value.getCode() == code) {
				return value.getDesc();
			}
		}
		return null;
	}
}
