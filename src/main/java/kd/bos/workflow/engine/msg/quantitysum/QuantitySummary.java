/*
 * Direction of a summary count change; getValue is the delta, +1 or -1.
 */
package kd.bos.workflow.engine.msg.quantitysum;

/**
 * 待办数量汇总 数量的变化类型:<br/>
 * PLUS(1)、MINUS(-1)
 * 
 */
public enum QuantitySummary {
	/**
	 * 量加
	 */
	PLUS(1),
	/**
	 * 量减
	 */
	MINUS(-1);

	private int value;

	private QuantitySummary(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
