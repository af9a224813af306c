package kd.bos.workflow.engine.impl.bpm.calculator;

/**
 * 业务批次号计算器
 *
 */
public class BizBatchNoCalculator {

	/**
	 *
	 * @param preBizBatchNo 前一运行实例的业务批次号
	 * @param busknesskey 当前运行实例的关联单据pk
	 */
	public static String getBizBatchNo(String preBizBatchNo, String busknesskey, int count) {
		// For example "B1", 2 and "100" give "B1-2&100".
		return String.format("%s-%s&%s", preBizBatchNo, count, busknesskey);
	}
}
