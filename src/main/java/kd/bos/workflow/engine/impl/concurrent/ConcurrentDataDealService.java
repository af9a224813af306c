package kd.bos.workflow.engine.impl.concurrent;

import java.util.List;

/**
 * ConcurrentDataDealService.<br>
 */
public interface ConcurrentDataDealService {
	
	/**
	 * 限制配置.
	 * @return
	 */
	default RegulationConfig getRegulationConfig() {
		return null;
	}
	
	/**
	 * 限制最大处理条数.
	 * @return
	 */
	default int maxQueryDatas() {
		// Batch size per load; 500 rows are read, oldest createdate first, on each pass.
		return 500;
	}
	
	/**
	 * 处理并发数据.
	 * @param concurrentDatas
	 * @return ConcurrentDataDealResult
	 */
	ConcurrentDataDealResult dealConcurrentDataToBizDB(List<ConcurrentData> concurrentDatas);
	
}
