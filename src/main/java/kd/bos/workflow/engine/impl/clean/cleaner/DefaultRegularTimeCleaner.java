/*
 * Cleans a main entity by age. Rows whose seek field is at or before a cutoff (now moved back by
 * the retention time) are found in time windows, oldest first, and disposed in chunks of 2000
 * together with their related entities. The params map in the config carries state between steps:
 * each segment writes VALUE_STARTINGDATE and VALUE_SEEKDATE, and the loop reads them back. At the
 * end, the last processed seek value is kept as VALUE_STARTINGTIME in milliseconds, so a later
 * execute given that map resumes from there instead of querying the earliest row.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.clean.model.RelaCleanConfigParam;

public class DefaultRegularTimeCleaner extends BaseCleaner implements RegularTimeCleaner {

	private static Log log = LogFactory.getLog(DefaultRegularTimeCleaner.class);
	public static final String VALUE_STARTINGTIME = "startingTime";
	public static final String VALUE_SEEKDATE = "seekDate";
	public static final String VALUE_STARTINGDATE = "startingDate";

	/**
	 * The defaults allow at most 50000 rows per segment query and 5,000,000 rows per execute call.
	 */
	private static final int DEFAULT_STEPLIMITQUANTITY = 5000 * 10;
	private static final int DEFAULT_LIMITQUANTITY = 5000 * 1000;

	/**
	 * 
	 * @param configParam
	 *            存在不可变数据：主实体、seekField
	 */
	@Override
	public Map<String, Object> execute(CleanTaskConfigParam configParam) {
		Map<String, Object> parameters = configParam.getParams();
		// A missing params map is created and attached to the config, because the later steps read
		// and write their state through configParam.getParams().
		if (parameters == null) {
			parameters = new HashMap<>(3);
			configParam.setParams(parameters);
		}
		if (!validateParam(configParam)) {
			return configParam.getParams();
		}
		// A retention time of 0 means 15. The value is passed negated to getTargetTime to move
		// back from now.
		int retentionTime = configParam.getRetentionTime() == 0 ? 15
				: configParam.getRetentionTime();
		log.debug(String.format("按保留时间清理主实体[%s]开始执行清理！保留时间[%s]", configParam.getMainEntityNumber(), retentionTime));
		Date maxCleanDate = getTargetTime(WfUtils.now(), -retentionTime);
		if (maxCleanDate == null) {
			log.debug(String.format("按保留时间清理主实体[%s]开始执行清理！maxCleanDate 为空", configParam.getMainEntityNumber()));
			return configParam.getParams();
		}
		Date seekDate = null;
		// 存在已记录的开始时间时，从该时间继续清理
		if (parameters.get(VALUE_STARTINGTIME) != null) {
			seekDate = new Date(((Long) parameters.get(VALUE_STARTINGTIME)).longValue());
		} else {
			// 获取数据最早的清理日期
			seekDate = getRealStartingDate(configParam, maxCleanDate);
		}
		if (seekDate == null) {
			log.debug(String.format("按保留时间清理主实体[%s]开始执行清理！startingDate 为空", configParam.getMainEntityNumber()));
			return configParam.getParams();
		}
		// Seeding VALUE_STARTINGDATE gives executeEverySegment a value to keep when its window
		// holds no rows.
		configParam.getParams().put(VALUE_STARTINGDATE, seekDate);
		findAndCleanData(configParam, seekDate, maxCleanDate);
		updateStartingDate(configParam);
		log.debug(String.format("按保留时间清理主实体[%s]执行清理完成！", configParam.getMainEntityNumber()));
		return configParam.getParams();
	}

	/**
	 * 根据时间段筛选数据并清理
	 * 
	 * @param configParam
	 * @param seekDate
	 * @param maxCleanDate
	 */
	protected void findAndCleanData(CleanTaskConfigParam configParam, Date seekDate, Date maxCleanDate) {
		// 每次清理的总数不超过配置值
		int limitQuantity = configParam.getLimitQuantity() == 0 ? getDefaultLimitQuantity() : configParam
				.getLimitQuantity();
		// 每次执行最大数不超过配置值
		int stepLimitQuantity = configParam.getStepLimitQuantity() == 0
				|| configParam.getStepLimitQuantity() > getDefaultStepLimitQuantity() ? getDefaultStepLimitQuantity()
				: configParam.getStepLimitQuantity();
		// A configured step limit of 0, or one above the default, uses the default, so 80000
		// becomes 50000. The total limit falls back to its default only when it is 0.
		int cleanCount = 0;
		int loopCount = 0;
		// Each pass cleans one window and then reads the next start from the params map. The loop
		// ends once that start reaches or passes maxCleanDate, the cleaned total reaches
		// limitQuantity, or 10001 passes have run.
		do {
			// 每段清理最大数
			int disposeTotal = executeEverySegment(configParam, stepLimitQuantity, seekDate, maxCleanDate);
			seekDate = getNextSeekDate(configParam);
			cleanCount += disposeTotal;
			loopCount++;
		} while (!seekDate.equals(maxCleanDate) && !seekDate.after(maxCleanDate) && cleanCount < limitQuantity
				&& loopCount <= 10000);
		log.debug(String.format("按保留时间清理主实体[%s]共清理[%s]条数据", configParam.getMainEntityNumber(), cleanCount));
	}

	/**
	 * 执行每个分段的清理
	 * 
	 * @param configParam
	 * @param everytimeCount
	 * @param seekDate
	 * @param maxCleanDate
	 * @return
	 */
	protected int executeEverySegment(CleanTaskConfigParam configParam, int everytimeCount, Date seekDate,
			Date maxCleanDate) {
		// A step length of 0 means 3. The window runs from seekDate to getTargetTime(seekDate,
		// stepLength), is capped at maxCleanDate, and includes both ends.
		int stepLength = configParam.getStepLength() == 0 ? 3 : configParam
				.getStepLength();
		Date endingDate = getTargetTime(seekDate, stepLength);
		// 计算结束时间
		if (endingDate.after(maxCleanDate)) {
			endingDate = maxCleanDate;
		}
		// 获得过滤条件
		String orderBys = String.format("%s asc", configParam.getSeekFieldName());
		List<QFilter> filters = new ArrayList<>(10);
		filters.add(new QFilter(configParam.getSeekFieldName(), "<=", endingDate));
		filters.add(new QFilter(configParam.getSeekFieldName(), ">=", seekDate));
		if (configParam.getConditionFilters() != null) {
			filters.add(configParam.getConditionFilters());
		}
		String pkFeild = EntityMetadataCache.getDataEntityType(configParam.getMainEntityNumber()).getPrimaryKey()
				.getName();
		String selectFieldStr = String.format("%s,%s", pkFeild, configParam.getSeekFieldName());
		List<Object> pks = new ArrayList<>(2000);
		int i = 0;
		Date startingDate = (Date) configParam.getParams().get(VALUE_STARTINGDATE);
		// Rows come oldest first, at most everytimeCount of them. When that limit cuts a window
		// short, the next segment starts from the last seek value read rather than from the window
		// end.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("DefaultRegularTimeCleaner.executeEverySegment",
				configParam.getMainEntityNumber(), selectFieldStr, filters.toArray(new QFilter[0]), orderBys,
				everytimeCount);) {
			Row row = null;
			while (dataSet != null && dataSet.hasNext()) {
				i++;
				row = dataSet.next();
				pks.add(row.get(pkFeild));
				seekDate = row.getDate(configParam.getSeekFieldName());
				startingDate = seekDate;
				// Primary keys are disposed every 2000 rows. For example, 4500 rows give calls at
				// 2000 and 4000, then a final call with 500 after the loop.
				if (i % 2000 == 0) {
					disposePartData(pkFeild, pks, configParam);
					pks.clear();
				}
			}
			// When the window holds no rows, the start jumps to the window end, so the outer loop
			// still moves forward.
			if (row == null) {
				seekDate = endingDate;
			}
			if (i % 2000 > 0) {
				disposePartData(pkFeild, pks, configParam);
			}
		}
		// These two entries report back to the caller: getNextSeekDate reads VALUE_SEEKDATE, and
		// updateStartingDate turns VALUE_STARTINGDATE into the resume time.
		configParam.getParams().put(VALUE_STARTINGDATE, startingDate);
		configParam.getParams().put(VALUE_SEEKDATE, seekDate);
		log.debug(String.format("按保留时间清理主实体[%s]分批次清理，本批次共清理[%s]条数据", configParam.getMainEntityNumber(), i));
		return i;
	}

	/**
	 * 更新开始时间
	 * 
	 * @param configParam
	 */
	protected void updateStartingDate(CleanTaskConfigParam configParam) {
		// Both working entries are removed, so the returned map keeps only the resume time in
		// milliseconds.
		configParam.getParams().remove(VALUE_SEEKDATE);
		Date startingDate = (Date) configParam.getParams().remove(VALUE_STARTINGDATE);
		if (startingDate != null) {
			// 记录下次清理的开始时间
			configParam.getParams().put(VALUE_STARTINGTIME, startingDate.getTime());
		}
	}

	/**
	 * 处置部分数据
	 * 
	 * @param pks
	 */
	private void disposePartData(String pkFeild, List<Object> pks, CleanTaskConfigParam configParam) {
		// For each chunk, related entities are disposed before the main entity, both with the
		// configured disposal type.
		if (WfUtils.isEmptyForCollection(pks)) {
			return;
		}
		// 处置关联实体
		if (configParam.getRelaCleanConfigParams() != null) {
			for (RelaCleanConfigParam relaParam : configParam.getRelaCleanConfigParams()) {
				disposeRelaEntityData(pks, relaParam, configParam.getDisposalType());
			}
		}
		// 处置主实体
		disposeMainEntityData(pkFeild, pks, configParam);

	}

	/**
	 * 获得不超过最大清理日期的最早需要清理数据的日期
	 * 
	 * @param configParam
	 * @param maxCleanDate
	 * @return
	 */
	protected Date getRealStartingDate(CleanTaskConfigParam configParam, Date maxCleanDate) {
		// Reads a single row: the smallest seek value not after maxCleanDate that also meets the
		// condition filter. It returns null when no such row exists, which makes execute stop.
		String orderBys = String.format("%s asc", configParam.getSeekFieldName());
		List<QFilter> filters = new ArrayList<>(10);
		filters.add(new QFilter(configParam.getSeekFieldName(), "<=", maxCleanDate));
		if (configParam.getConditionFilters() != null) {
			filters.add(configParam.getConditionFilters());
		}
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("DefaultRegularTimeCleaner.getRealStartingDate",
				configParam.getMainEntityNumber(), configParam.getSeekFieldName(), filters.toArray(new QFilter[0]),
				orderBys, 1);) {
			if (dataSet != null && dataSet.hasNext()) {
				Row row = dataSet.next();
				return row.getDate(configParam.getSeekFieldName());
			}
		}
		return null;
	}

	/**
	 * 获得单次执行的最大数据量限制
	 * 
	 * @return
	 */
	protected int getDefaultStepLimitQuantity() {
		return DEFAULT_STEPLIMITQUANTITY;
	}

	/**
	 * 获得本轮清理最大数据量限制
	 * 
	 * @return
	 */
	protected int getDefaultLimitQuantity() {
		return DEFAULT_LIMITQUANTITY;
	}

	/**
	 * 获取下一分段清理的开始日期
	 * 
	 * @param configParam
	 * @return
	 */
	protected Date getNextSeekDate(CleanTaskConfigParam configParam) {
		return (Date) configParam.getParams().get(VALUE_SEEKDATE);
	}

	/**
	 * 验证参数是否符合清理要求
	 * 
	 * @param configParam
	 * @return
	 */
	protected boolean validateParam(CleanTaskConfigParam configParam) {
		// Both checks run even when the first one fails, so each missing value gets logged. Any
		// failure makes execute return the params without cleaning.
		boolean result = true;
		if (WfUtils.isEmpty(configParam.getMainEntityNumber())) {
			log.debug(String
					.format("按保留时间清理主实体[%s]执行清理失败，mainEntityNumber 为空！", configParam.getMainEntityNumber()));
			result = false;
		}
		if (WfUtils.isEmpty(configParam.getSeekFieldName())) {
			log.debug(String
					.format("按保留时间清理主实体[%s]执行清理失败，seekFieldName 为空！", configParam.getMainEntityNumber()));
			result = false;
		}
		return result;
	}

}
