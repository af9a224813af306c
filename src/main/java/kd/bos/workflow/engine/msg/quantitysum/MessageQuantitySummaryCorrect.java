/*
 * Recomputes to-do or message summary counts for one user, or for all when null.
 */
package kd.bos.workflow.engine.msg.quantitysum;

import java.util.List;

public interface MessageQuantitySummaryCorrect {
	
	/**
	 * id为null更正全部待办/消息数量
	 * id不为null更正指定id待办/消息数量
	 *
	 * @param userId 可以为null
	 */
	 List<QuantitySummaryInfo> correctBizQuantitySummary(Long userId);
}
