package kd.bos.workflow.engine.impl.concurrent;

/**
 * 针对并发的处理数据，限制高频率调用底层.
 */
public class RegulationConfig {

	/**
	 * 最小数据条数: 0: 不限制; 
	 */
	private int minDataSize = 0;
	
	/**
	 * 最小时间跨度: 0,表示不限制.
	 */
	private long minTimeSpan = 0;

	/**
	 * minDataSize
	 * @return the minDataSize
	 */
	public int getMinDataSize() {
		// A value of 0 or less disables the size check, so every batch is processed at once.
		return minDataSize;
	}

	/**
	 * minDataSize
	 * @param minDataSize the minDataSize to set
	 */
	public void setMinDataSize(int minDataSize) {
		this.minDataSize = minDataSize;
	}

	/**
	 * minTimeSpan
	 * @return the minTimeSpan
	 */
	public long getMinTimeSpan() {
		// In seconds; 0 or less means a batch below minDataSize is always held back, never
		// released by age.
		return minTimeSpan;
	}

	/**
	 * minTimeSpan
	 * @param minTimeSpan the minTimeSpan to set
	 */
	public void setMinTimeSpan(long minTimeSpan) {
		this.minTimeSpan = minTimeSpan;
	}
	
}
