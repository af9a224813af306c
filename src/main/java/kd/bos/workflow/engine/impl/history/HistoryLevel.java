/*
 * History detail levels ordered NONE to FULL by declaration, each with a lowercase lookup key.
 */
package kd.bos.workflow.engine.impl.history;

/**
 * 历史记录级别，由低到高：none、activity、audit、full
 */
public enum HistoryLevel {

	NONE("none"), ACTIVITY("activity"), AUDIT("audit"), FULL("full");

	private String key;

	private HistoryLevel(String key) {
		this.key = key;
	}

	/**
	 * 按名称取级别，名称不区分大小写；无此级别时返回 null
	 */
	public static HistoryLevel getHistoryLevelForKey(String key) {
		for (HistoryLevel level : values()) {
			// A null key matches no level, because equalsIgnoreCase(null) is false, so the method
			// returns null.
			if (level.key.equalsIgnoreCase(key)) {
				return level;
			}
		}
		return null;
	}

	public String getKey() {
		return key;
	}

	/**
	 * 当前级别是否不低于给定级别
	 */
	public boolean isAtLeast(HistoryLevel level) {
		// Compares declaration order, so FULL.isAtLeast(AUDIT) is true and
		// ACTIVITY.isAtLeast(AUDIT) is false.
		return this.compareTo(level) >= 0;
	}
}
