package kd.bos.workflow.engine.impl.concurrent;

import java.util.List;

/**
 * 并发数据处理结果.<br>
 */
public class ConcurrentDataDealResult {

	/**
	 * 是否需要将数据清除: true: 需要删除已经处理的数据库; false: 处理的数据只做标记，在需要的时候进行物理删除.
	 */
	private boolean isClear = true;
	
	/**
	 * 是否处理成功.
	 */
	private boolean isDealSuccess = true;
	
	/**
	 * 并发数据主键ID.
	 */
	private List<Long> concurrentDataIds = null;

	/**
	 * isClear.
	 * @return isClear
	 */
	public boolean isClear() {
		// Defaults to true, so handled rows are deleted unless a plugin asks to keep them marked
		// as done.
		return isClear;
	}
	
	/**
	 * isClear.
	 * @param isClear
	 */
	public void setClear(boolean isClear) {
		this.isClear = isClear;
	}
	
	/**
	 * isDealSuccess.
	 * @return isDealSuccess
	 */
	public boolean isDealSuccess() {
		return isDealSuccess;
	}
	
	/**
	 * isDealSuccess.
	 * @param isDealSuccess
	 */
	public void setDealSuccess(boolean isDealSuccess) {
		this.isDealSuccess = isDealSuccess;
	}
	
	/**
	 * concurrentDataIds
	 * @return concurrentDataIds
	 */
	public List<Long> getConcurrentDataIds() {
		// Only the ids listed here are deleted or marked done and subtracted from the counter;
		// null or empty ends the processing loop.
		return concurrentDataIds;
	}

	/**
	 * concurrentDataIds
	 * @param concurrentDataIds the concurrentDataIds to set
	 */
	public void setConcurrentDataIds(List<Long> concurrentDataIds) {
		this.concurrentDataIds = concurrentDataIds;
	}
	
}
