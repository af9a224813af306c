package kd.bos.workflow.engine.impl.concurrent;

/**
 * Concurrent Business Type.<br>
 */
public enum ConcurrentBizType {
	
	/**
	 * message QuantitySummary.
	 */
	MESSAGEQUANTITYSUMMARY("messageQuantitySummary"),
	
	/**
	 * message ArchiveResult Notify.
	 */
	MESSAGEARCHIVERESULTNOTIFY("messageArchiveResultNotify"),
	
	/**
	 * correct Login User QSInfo.
	 */
	CORRECTLOGINUSERQSINFO("correctLoginUserQSInfo"),
	
	/**
	 * messageQuantitySummary Preheat.
	 */
	MESSAGEQUANTITYSUMMARYPREHEAT("messageQuantitySummaryPreheat"),
	
	/**
	 * becConsumerTransform.
	 */
	BECCONSUMERTRANSFORM("becConsumerTransform"),
	;
	
	/**
     * 类型
     */
	private String type;

	/**
	 * The type string is the value stored in the type column of wf_concurrentdata and used in lock
	 * and cache keys, so changing it orphans existing rows.
	 */
	ConcurrentBizType(String type) {
        this.type = type;
    }

    /**
     *
     * @return type
     */
    public String getType() {
        return type;
    }
	
}
