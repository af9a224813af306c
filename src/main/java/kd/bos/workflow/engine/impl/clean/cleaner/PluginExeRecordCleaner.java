/*
 * Deletes plugin execution detail records older than a retention window and subtracts their run
 * counts and durations from the per-process and per-plugin aggregate rows, recomputing averages
 * from what remains. execute fills in defaults and calls executeBySegment. executeBySegment reads
 * one limited batch of old rows, groups them by plugin, process and element into PluginInfo
 * objects, and hands each group of up to 2000 rows to executeDealData. executeDealData reads the
 * current aggregates, computes reduced figures and passes deletes and updates to
 * executeBatchUpdate, which runs them in a new transaction. Finally the cut-off time is stored in
 * the task params and persisted by updateTimeLine.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.clean.model.RelaCleanConfigParam;

public class PluginExeRecordCleaner extends DefaultRegularTimeCleaner {

	/**
	 * Entity holding per plugin, process and element aggregates (executed times, total and average
	 * duration).
	 */
	private static final String ENTITY_WF_PLUGINPROCINFO = "wf_pluginprocinfo";
	/**
	 * Entity holding one aggregate row per plugin number, shared by all processes and elements of
	 * that plugin.
	 */
	private static final String ENTITY_WF_PLUGINEXESUMMARY = "wf_pluginexesummary";
	private static final String PROCESSNO = "processno";
	private static final String PLUGINNO = "pluginno";
	private static final String ELEMENTID = "elementid";
	private static final String DURATION = "duration";
	private static final String ID = "id";
	private static final String TOTALDURATION = "totalduration";
	private static final String EXECUTEDTIMES = "executedtimes";
	private static final String AVERAGEDURATION = "averageduration";
	/**
	 * Marker placed in the grouping key when a row has a blank element id;
	 * findPluginProcessByJointStr then drops the element filter.
	 */
	private static final String EMPTY = "ELEMENTID_EMPTY";

	private static Log log = LogFactory.getLog(PluginExeRecordCleaner.class);

	@Override
	public Map<String, Object> execute(CleanTaskConfigParam configParam) {
		log.debug("PluginExeRecordCleaner is executing");
		// 每批次处理的数量，默认50000
		int stepLimitQuantity = configParam.getStepLimitQuantity() == 0 ? 50000 : configParam.getStepLimitQuantity();
		// executeBySegment writes the cursor into this map, so it must exist before the call.
		if (configParam.getParams() == null) {
			configParam.setParams(new HashMap<>(3));
		}
		// The row count returned here is not used; this method always returns null.
		executeBySegment(configParam, stepLimitQuantity);
		return null;
	}

	/**
	 * 根据模式(根据保留时间)
	 */
	protected int executeBySegment(CleanTaskConfigParam configParam, int everytimeCount) {

		// 排序规则
		String orderBys = String.format("%s asc", configParam.getSeekFieldName());

		// 获取当前保留时间的时间点
		int retentionTime = configParam.getRetentionTime() == 0 ? 3 : configParam.getRetentionTime();

		// Cut-off is now minus retentionTime days at the same clock time, e.g. the default of 3
		// gives exactly 72 hours before now.
		Calendar oneMonthCalendar = Calendar.getInstance();
		oneMonthCalendar.setTime(WfUtils.now());

		oneMonthCalendar.add(Calendar.DATE, -retentionTime);
		Date queryMonthCalendar = oneMonthCalendar.getTime();

		// Only rows whose begintime is strictly earlier than the cut-off are selected.
		QFilter qFilter = new QFilter("begintime", "<", queryMonthCalendar);
		String selectFields = "id,processno,pluginno,procinstid,duration,elementid";
		// map 的key为 pluginNo#processNo#elementId
		Map<String, PluginInfo> colDataMap = new HashMap<>(8);
		// Counts rows read; drives the 2000-row flush and is the method's return value.
		int i = 0;

		// At most everytimeCount rows are read per run, in ascending order of the seek field;
		// older rows beyond that limit wait for the next run.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("PluginExeRecordCleaner.executeEverySegment",
				configParam.getMainEntityNumber(), selectFields, new QFilter[] { qFilter }, orderBys, everytimeCount)) {
			Row row = null;
			while (dataSet != null && dataSet.hasNext()) {
				i++;
				row = dataSet.next();
				String pluginNo = row.getString(PLUGINNO);
				String processNo = row.getString(PROCESSNO);
				// Blank element ids are replaced so every key has three '#' separated parts that
				// executeDealData can split.
				String elementId = WfUtils.isEmpty(row.getString(ELEMENTID)) ? EMPTY : row.getString(ELEMENTID);
				Long id = row.getLong(ID);
				// Example key: plugin P1, process PR1, blank element gives
				// "P1#PR1#ELEMENTID_EMPTY".
				String jointStr = pluginNo + "#" + processNo + "#" + elementId;
				Long duration = row.getLong(DURATION);
				// 用插件编号,流程编号,节点编号 作为统合的key
				colDataMap.put(jointStr, buildPluginInfoObject(jointStr, id, duration, colDataMap));
				// With 4500 rows, flushes happen at rows 2000 and 4000, and the last 500 rows are
				// flushed after the loop. Clearing the map keeps a key from being subtracted
				// twice.
				if (i % 2000 == 0) {
					// 处理达到2000条，执行一次更新
					executeDealData(colDataMap);
					colDataMap.clear();
				}
			}

			// 处理不足2000条的剩余数据
			if (i % 2000 > 0) {
				// Skipped when the count is zero or an exact multiple of 2000, since the map is
				// then empty or already flushed.
				executeDealData(colDataMap);
			}
		}
		// 更新游标
		configParam.getParams().put("startingTime", queryMonthCalendar.getTime());
		// Persists the params map, including startingTime, to the dynamic clean configuration.
		updateTimeLine(configParam);
		// The count logged is the number of rows read, whether or not executeBatchUpdate
		// succeeded.
		log.debug(String.format("按保留时间清理主实体[%s]分批次清理，本批次共清理[%s]条数据", configParam.getMainEntityNumber(), i));
		return i;

	}

	/**
	 * 按key汇总明细的id、执行次数与时长
	 */
	private PluginInfo buildPluginInfoObject(String jointStr, Long id, Long duration,
			Map<String, PluginInfo> colDataMap) {
		// Reuses the group already in the map for this key, so repeated rows accumulate instead of
		// replacing each other.
		PluginInfo pluginInfo = null;
		if (colDataMap != null && colDataMap.get(jointStr) != null) {
			pluginInfo = colDataMap.get(jointStr);
		} else {
			pluginInfo = new PluginInfo();
		}
		// Overwritten on every row, so it ends up holding the duration of the last row in the
		// group; totals live in detailDurations.
		pluginInfo.setDuration(duration);
		String pluginNo = jointStr.split("#")[0];
		String processNo = jointStr.split("#")[1];
		pluginInfo.setPluginno(pluginNo);
		pluginInfo.setProcessno(processNo);
		// Example: rows with ids 11 and 12 and durations 120 and 80 leave ids [11,12],
		// executedTimes 2 and detailDurations 200.
		List<Long> oldIds = pluginInfo.getIds() == null ? new ArrayList<>(8) : pluginInfo.getIds();
		oldIds.add(id);
		pluginInfo.setIds(oldIds);
		pluginInfo.setExecutedTimes(pluginInfo.getExecutedTimes() == null ? 1L : pluginInfo.getExecutedTimes() + 1L);
		Long detailDurations = pluginInfo.getDetailDurations() == null ? duration
				: pluginInfo.getDetailDurations() + duration;
		pluginInfo.setDetailDurations(detailDurations);
		return pluginInfo;
	}

	/**
	 * Reads the aggregates for each group, computes their reduced values and collects all detail
	 * ids, then sends everything to executeBatchUpdate in one call; an empty map still reaches
	 * that call with empty lists.
	 */
	private void executeDealData(Map<String, PluginInfo> colDataMap) {
		// updatepluginprocinfo 更新数据
		List<Map<String, Object>> updatePluginProcess = new ArrayList<>(16);
		// 更新汇总表的数据
		List<Map<String, Object>> updateSummary = new ArrayList<>(16);
		// 待删除的明细id
		List<Long> detailIds = new ArrayList<>(16);
		// 本批次内各插件已扣减后的汇总值
		Map<String, Map<String, Long>> summaryCache = new HashMap<>(16);
		if (WfUtils.isNotEmptyForMap(colDataMap)) {
			for (Map.Entry<String, PluginInfo> map : colDataMap.entrySet()) {
				String jointStr = map.getKey();
				String pluginNo = jointStr.split("#")[0];
				String processNo = jointStr.split("#")[1];
				String elementId = jointStr.split("#")[2];
				PluginInfo pluginInfo = map.getValue();
				// Ids are queued for deletion even if no aggregate row exists for the key.
				if (WfUtils.isNotEmptyForCollection(pluginInfo.getIds())) {
					detailIds.addAll(pluginInfo.getIds());
				}
				// key pluginno#processno#elementid
				Map<String, Long> pluginProcessMap = findPluginProcessByJointStr(pluginNo, processNo, elementId);
				if (pluginProcessMap.size() > 0) {
					Map<String, Object> updatePluginProcessMap = reCalculatePluginProcess(pluginProcessMap, pluginInfo);
					updatePluginProcess.add(updatePluginProcessMap);
				}
				// The first key of a plugin queries the database; later keys of the same plugin
				// reuse the cached values, including an empty map, which skips their summary
				// update too.
				Map<String, Long> summaryMap = summaryCache.containsKey(pluginNo) ? summaryCache.get(pluginNo)
						: findPluginSummaryByPluginNo(pluginNo);
				if (summaryMap.size() > 0) {
					// Each key adds its own update for the summary id. When two keys share a
					// plugin, the later key starts from the figures left by the earlier one, so
					// the last update in the batch holds the combined result.
					Map<String, Object> updateSummaryPlugin = reCalculatePluginSummary(summaryMap, pluginInfo);
					updateSummary.add(updateSummaryPlugin);
					Map<String, Long> newSummaryMap = new HashMap<>(8);
					newSummaryMap.put(TOTALDURATION, (Long) updateSummaryPlugin.get(TOTALDURATION));
					newSummaryMap.put(EXECUTEDTIMES, (Long) updateSummaryPlugin.get(EXECUTEDTIMES));
					newSummaryMap.put(ID, (Long) updateSummaryPlugin.get(ID));
					summaryMap = newSummaryMap;
				}
				// Caches either the reduced figures or the empty result so the next key of this
				// plugin does not re-read stale database values.
				summaryCache.put(pluginNo, summaryMap);
			}
		}
		executeBatchUpdate(detailIds, updateSummary, updatePluginProcess);
	}

	/**
	 * Reads the first matching per-process aggregate row. With the empty-element marker only
	 * plugin and process are filtered, so any element's row may be returned. Returns executed
	 * times, total duration and id, or an empty map when nothing matches.
	 */
	private Map<String, Long> findPluginProcessByJointStr(String pluginNo, String processNo, String elementId) {
		Map<String, Long> ret = new HashMap<>(8);
		String selectFields = "id,processno,pluginno,executedtimes,totalduration";
		QFilter qFPluginNo = new QFilter(PLUGINNO, "=", pluginNo);
		QFilter qFProcessNo = new QFilter(PROCESSNO, "=", processNo);
		QFilter[] qFilters = null;
		if (EMPTY.equalsIgnoreCase(elementId)) {
			qFilters = new QFilter[] { qFPluginNo, qFProcessNo };
		} else {
			QFilter qfElementId = new QFilter(ELEMENTID, "=", elementId);
			qFilters = new QFilter[] { qFPluginNo, qFProcessNo, qfElementId };
		}
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("PluginExeRecordCleaner.findPluginProcessByJointStr",
				ENTITY_WF_PLUGINPROCINFO, selectFields, qFilters, null)) {
			Row row = null;
			if (dataSet != null && dataSet.hasNext()) {
				row = dataSet.next();
				ret.put(EXECUTEDTIMES, row.getLong(EXECUTEDTIMES));
				ret.put(TOTALDURATION, row.getLong(TOTALDURATION));
				ret.put(ID, row.getLong(ID));
			}
		}
		return ret;
	}

	private Map<String, Long> findPluginSummaryByPluginNo(String pluginNo) {
		// Stays empty when the plugin has no summary row, which makes the caller skip the summary
		// update.
		Map<String, Long> ret = new HashMap<>(8);
		String pluginSummarySelectFields = "id,pluginno,totalduration,executedtimes,averageduration";
		QFilter qFPluginNo = new QFilter(PLUGINNO, "=", pluginNo);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("PluginExeRecordCleaner.findPluginSummaryByPluginNo",
				ENTITY_WF_PLUGINEXESUMMARY, pluginSummarySelectFields, new QFilter[] { qFPluginNo }, null)) {
			Row row = null;
			// Only the first summary row for the plugin is read. The summary is per plugin, so
			// the caller carries the reduced figures from key to key within one flush.
			if (dataSet != null && dataSet.hasNext()) {
				row = dataSet.next();
				ret.put(EXECUTEDTIMES, row.getLong(EXECUTEDTIMES));
				ret.put(TOTALDURATION, row.getLong(TOTALDURATION));
				ret.put(ID, row.getLong(ID));
			}
		}
		return ret;
	}

	/**
	 * Subtracts the group's run count and duration sum from the stored per-process values,
	 * clamping each at zero. Example: stored total 1000 and 10 runs, group 200 and 2 runs gives
	 * total 800, 8 runs, average 100.
	 */
	private Map<String, Object> reCalculatePluginProcess(Map<String, Long> pluginProcessMap, PluginInfo pluginInfo) {
		Map<String, Object> updatePluginProcessMap = new HashMap<>(8);
		Long detailTotalDuration = 0L;
		if (pluginInfo.getDetailDurations() != null) {
			detailTotalDuration = pluginInfo.getDetailDurations();
		}
		// A negative stored count is treated as zero before subtracting.
		Long executedtimes = pluginProcessMap.get(EXECUTEDTIMES) < 0 ? 0 : pluginProcessMap.get(EXECUTEDTIMES);
		Long oldTotalDuration = pluginProcessMap.get(TOTALDURATION) == null ? 0 : pluginProcessMap.get(TOTALDURATION);
		// Clamped at zero, e.g. stored total 150 minus group 200 gives 0, not -50.
		Long newTotalDuration = oldTotalDuration - detailTotalDuration < 0 ? 0 : oldTotalDuration - detailTotalDuration;
		Long newExecutedtimes = executedtimes - pluginInfo.getExecutedTimes() < 0 ? 0
				: executedtimes - pluginInfo.getExecutedTimes();
		Long newAverageduration = 0L;
		// 按剩余数据的执行次数计算平均时长
		if (newExecutedtimes >= 1) {
			// Integer division truncates, e.g. 805 / 8 gives 100.
			newAverageduration = newTotalDuration / newExecutedtimes;
		}
		updatePluginProcessMap.put(EXECUTEDTIMES, newExecutedtimes);
		updatePluginProcessMap.put(AVERAGEDURATION, newAverageduration);
		updatePluginProcessMap.put(TOTALDURATION, newTotalDuration);
		updatePluginProcessMap.put(ID, pluginProcessMap.get(ID));
		return updatePluginProcessMap;
	}

	/**
	 * Same arithmetic as reCalculatePluginProcess on the plugin-wide summary, except a negative
	 * stored total duration is also clamped to zero. Example: stored 3 runs, group 5 runs gives 0
	 * runs and average 0.
	 */
	private Map<String, Object> reCalculatePluginSummary(Map<String, Long> summaryMap, PluginInfo pluginInfo) {
		Map<String, Object> updateSummaryPlugin = new HashMap<>(8);
		Long detailTotalDuration = 0L;
		if (pluginInfo.getDetailDurations() != null) {
			detailTotalDuration = pluginInfo.getDetailDurations();
		}
		Long totalDuartion = summaryMap.get(TOTALDURATION) < 0 ? 0 : summaryMap.get(TOTALDURATION);
		Long executedtimes = summaryMap.get(EXECUTEDTIMES) < 0 ? 0 : summaryMap.get(EXECUTEDTIMES);
		Long newTotalDuration = (totalDuartion - detailTotalDuration) < 0 ? 0 : totalDuartion - detailTotalDuration;
		Long newExecutedtimes = executedtimes - pluginInfo.getExecutedTimes() < 0 ? 0
				: executedtimes - pluginInfo.getExecutedTimes();
		Long newAverageduration = 0L;
		// Guards the division; with zero remaining runs the average is written as 0.
		if (newExecutedtimes > 0) {
			newAverageduration = newTotalDuration / newExecutedtimes;
		}
		updateSummaryPlugin.put(TOTALDURATION, newTotalDuration);
		updateSummaryPlugin.put(EXECUTEDTIMES, newExecutedtimes);
		updateSummaryPlugin.put(AVERAGEDURATION, newAverageduration);
		updateSummaryPlugin.put(ID, summaryMap.get(ID));
		return updateSummaryPlugin;
	}

	/**
	 * Runs every delete and update in a fresh transaction, so one failing statement rolls back the
	 * whole flush.
	 */
	private void executeBatchUpdate(List<Long> ids, List<Map<String, Object>> updateSummary,
			List<Map<String, Object>> updatePluginProcess) {
		TXHandle handle = TX.requiresNew();
		try {
			// 批量删除需要清理的数据
			if (ids.size() > 0) {
				// Wraps each id in its own one-element parameter array for the batch executor.
				List<Object[]> detailIds = new ArrayList<>(ids.size());
				for (int i = 0; i < ids.size(); i++) {
					detailIds.add(new Object[] { ids.get(i) });
				}
				String deleteDetailSql = "delete  from  t_wf_pluginexedetail  where  fid= ? ;";
				// Detail ids are removed from the main detail table and then from the _l table
				// with the same parameters, in chunks of 1000.
				WfDBUtils.executeBatch(deleteDetailSql, detailIds, 1000);
				String deleteDetailMiltSql = "delete  from  t_wf_pluginexedetail_l  where  fid= ?; ";
				WfDBUtils.executeBatch(deleteDetailMiltSql, detailIds, 1000);
				log.debug(String.format("delete t_wf_pluginexedetail，执行成功！数据量[%s]", detailIds.size()));
			}
			if (updateSummary.size() > 0) {
				String updateSummarySql = " update t_wf_pluginexesummary set  ftotalduration =?, faverageduration =? ,fexecutedtimes =?   where  fid=? ;";
				List<Object[]> params = new ArrayList<>(updateSummary.size());
				updateSummary.forEach(map -> {
					// Parameter order must follow the SQL: total duration, average duration,
					// executed times, then id.
					Object[] tmp = new Object[] { map.get(TOTALDURATION), map.get(AVERAGEDURATION),
							map.get(EXECUTEDTIMES), map.get(ID) };
					params.add(tmp);
				});
				WfDBUtils.executeBatch(updateSummarySql, params, 500);
				log.debug(String.format("update t_wf_pluginexesummary，执行成功！数据量[%s]", updateSummary.size()));
			}
			if (updatePluginProcess.size() > 0) {
				String updatePluginProcessSql = " update t_wf_pluginprocinfo  set fexecutedtimes =? ,faverageduration =?,ftotalduration=?  where  fid=? ;";
				List<Object[]> params = new ArrayList<>(updatePluginProcess.size());
				updatePluginProcess.forEach(map -> {
					// This statement lists executed times first, so the order differs from the
					// summary update above.
					Object[] tmp = new Object[] { map.get(EXECUTEDTIMES), map.get(AVERAGEDURATION),
							map.get(TOTALDURATION), map.get(ID) };
					params.add(tmp);
				});
				WfDBUtils.executeBatch(updatePluginProcessSql, params, 1000);
				log.debug(String.format("update t_wf_pluginprocinfo，执行成功！数据量[%s]", updatePluginProcess.size()));
			}
		} catch (Exception e) {
			// The exception is logged and not rethrown, so executeBySegment still advances the
			// cursor after a failed flush.
			handle.markRollback();
			log.warn(String.format("PluginExeRecordCleaner 清理数据出现异常,异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
			return;
		} finally {
			// Runs on every path, including the early return from the catch block.
			handle.close();
		}

	}

	/**
	 * 更新游标
	 */
	private void updateTimeLine(CleanTaskConfigParam configParam) {
		// Serializes the whole params map to JSON and stores it on the timing-mode config row
		// matching entity number and order, creating the row if none exists.
		if (configParam.getParams() != null) {
			String paramsStr = SerializationUtils.toJsonString(configParam.getParams());
			String entityNumber = configParam.getMainEntityNumber();
			QFilter[] filters = { new QFilter("entitynumber", "=", entityNumber),
					new QFilter("cleanmode", "=", "timing"),
					new QFilter("order", "=", configParam.getOrder()) };
			DynamicObject dynConfig = QueryServiceHelper.queryOne("wf_cleandynamicconfig", "id,params", filters);
			if (dynConfig == null) {
				dynConfig = BusinessDataServiceHelper.newDynamicObject("wf_cleandynamicconfig");
				dynConfig.set("entitynumber", entityNumber);
				dynConfig.set("cleanmode", "timing");
				dynConfig.set("params", paramsStr);
				dynConfig.set("order", configParam.getOrder());
				dynConfig.set("status", "1");

				// Joins related entity numbers with commas and drops the trailing one, e.g.
				// entities A and B give "A,B".
				StringBuilder relaStr = new StringBuilder();
				List<RelaCleanConfigParam> relaList = configParam.getRelaCleanConfigParams();
				if (WfUtils.isNotEmptyForCollection(relaList)) {
					for (RelaCleanConfigParam rela : relaList) {
						relaStr.append(rela.getRelaEntityNumber()).append(",");
					}
					dynConfig.set("relaentity", relaStr.substring(0, relaStr.length() - 1));
				}

				SaveServiceHelper.save(new DynamicObject[] { dynConfig });
			} else {
				Object[] sqlParam = new Object[] { paramsStr, dynConfig.get(ID) };
				String sql = "update t_wf_cleandynamicconfig set fparams = ? where fid = ?;";
				// An existing row only has its params column overwritten; status and related
				// entities are left as they are.
				DB.execute(DBRoute.workflow, sql, sqlParam);
			}
		}
	}

	/**
	 * 同一插件、流程、节点的明细汇总信息
	 */
	static class PluginInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		private String processno;
		private String pluginno;
		private String businesskey;
		private Long procinstid;
		private Long duration;
		private Long id;
		/**
		 * Accumulates every detail id in the group; executeDealData queues all of them for
		 * deletion.
		 */
		private List<Long> ids;// 明细记录id
		/**
		 * Number of detail rows in the group; null until the first row is added.
		 */
		private Long executedTimes;
		/**
		 * Sum of the durations of all detail rows in the group.
		 */
		private Long detailDurations;

		public Long getDetailDurations() {
			return detailDurations;
		}

		public void setDetailDurations(Long detailDurations) {
			this.detailDurations = detailDurations;
		}

		public Long getExecutedTimes() {
			return executedTimes;
		}

		public void setExecutedTimes(Long executedTimes) {
			this.executedTimes = executedTimes;
		}

		public List<Long> getIds() {
			return ids;
		}

		public void setIds(List<Long> ids) {
			this.ids = ids;
		}

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public Long getDuration() {
			return duration;
		}

		public void setDuration(Long duration) {
			this.duration = duration;
		}

		public String getProcessno() {
			return processno;
		}

		public void setProcessno(String processno) {
			this.processno = processno;
		}

		public String getPluginno() {
			return pluginno;
		}

		public void setPluginno(String pluginno) {
			this.pluginno = pluginno;
		}

		public String getBusinesskey() {
			return businesskey;
		}

		public void setBusinesskey(String businesskey) {
			this.businesskey = businesskey;
		}

		public Long getProcinstid() {
			return procinstid;
		}

		public void setProcinstid(Long procinstid) {
			this.procinstid = procinstid;
		}
	}
}
