package kd.bos.workflow.engine.impl.handler;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.calculator.CleanDataCalculator;
import kd.bos.workflow.engine.impl.cmd.history.QueryHiParticipantInfoCmd;
import kd.bos.workflow.engine.impl.cmd.job.DeleteMovedDeadLetterJobListener;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

/**
 * 该调度任务主要包括以下清理：
 * 1、根据结束时间清理已结束流程的执行数据
 * 2、删除并将timerJob表中的数据移动到failedJob中
 * 3、删除已结束流程Job和EventLog
 *
 * */
public class DeleteClosedJobHandler extends AbstractDeleteDatasByTimeHandler {
	// 日志
	private Log log = LogFactory.getLog(this.getClass());
	// 调度任务的key
	private static final String KEY_DELETECLOSEDJOB = "workflow.schedule.deleteClosedJob";
	/**
	 * Field name of the end time on wf_historicalprocesses; a null value marks an instance that is
	 * still running.
	 */
	private static final String ENDTIME = "endtime";
	/**
	 * Field on msg_welinktodo holding the string "true" or "false", compared as text rather than
	 * as a boolean.
	 */
	private static final String RESULT = "result";


	/**
	 * Supplies default schedule parameters under the schedule key; how initValues stores or
	 * overrides them is left to the base class.
	 */
	public DeleteClosedJobHandler() {
		Map<String, Object> parameters = new HashMap(3);
		parameters.put("scope", 3);
		parameters.put("retentionTime", 10);
		parameters.put("loopTimes", 1);
		// The map is built fresh on each construction, so these defaults are not shared between
		// handler instances.
		initValues(KEY_DELETECLOSEDJOB, parameters);
	}
	/**
	 * 删除指定流程数据并且移动定时任务
	 * @param commandContext
	 * @param startTimeDate 开始时间
	 * @param endTimeDate 结束时间
	 * @param valueMap 调度值
	 */
	@Override
	protected Date executeBatchDelete(CommandContext commandContext, Date startTimeDate, Date endTimeDate,
									  Map<String, Object> valueMap) {
		// The same three fields are read from both history queries, so rows from either query can
		// be handled alike.
		String selectFields = String.format("%s,%s,%s", "businessKey", "id", "processDefinitionId");

		QFilter filter0 = new QFilter(ENDTIME, "is not null", null);
		// The window is half-open, start inclusive and end exclusive, so a process ending exactly
		// at endTimeDate falls into the next window and is not cleaned twice.
		QFilter filter1 = new QFilter(ENDTIME, ">=", startTimeDate);
		QFilter filter2 = new QFilter(ENDTIME, "<", endTimeDate);
		QFilter[] filters = { filter0, filter1, filter2 };
		// 查询指定时间范围内所有结束状态的流程实例
		DynamicObjectCollection queryResults = QueryServiceHelper.query("wf_historicalprocesses", selectFields, filters);
		// With nothing in the window the handler still returns endTimeDate, so the schedule moves
		// past an empty window instead of retrying it.
		if (null == queryResults || queryResults.isEmpty()) {
			log.info(String.format("调度任务key:[%s]，没有需要处理的业务ID！",key));
			return endTimeDate;
		}

		// 保存实例id
		Set<Long> procInstIds = new HashSet(queryResults.size());
		// Three parallel sets keep business keys, definition ids and instance ids of the ended
		// instances; later steps remove entries from them to keep them in step with queryResults.
		Set<String> idsSet = new HashSet(queryResults.size());
		Set<Long> procDefIds = new HashSet<>(queryResults.size());
		for (DynamicObject ret : queryResults) {
			idsSet.add((String) ret.get("businessKey"));
			procDefIds.add(ret.getLong("processDefinitionId"));
			procInstIds.add(ret.getLong("id"));
		}

		// 查询是重新启动的数据
		QFilter filter02 = new QFilter("businessKey", "in", idsSet);
		// A history row with this business key and no end time means a later instance with the
		// same key is still running.
		QFilter filter12 = new QFilter(ENDTIME, "is null", null);

		QFilter[] filters2 = { filter02, filter12 };
		DynamicObjectCollection idsRemove = QueryServiceHelper.query("wf_historicalprocesses", selectFields, filters2);
		Set<String> idsReSet = new HashSet(idsRemove.size());
		Map<String, Long> retainMap = new HashMap(idsRemove.size());
		Map<String, Long> retainMapInst = new HashMap(idsRemove.size());
		// Maps are keyed by business key, so if several running rows share a key only the last one
		// read is kept in retainMap and retainMapInst.
		for (DynamicObject dynamicObject : idsRemove) {
			String businessKey = dynamicObject.getString("businessKey");
			idsReSet.add(businessKey);
			retainMap.put(businessKey, dynamicObject.getLong("processDefinitionId"));
			retainMapInst.put(businessKey, dynamicObject.getLong("id"));
		}

		// 在删除列表中删除重启的数据
		Iterator<DynamicObject> idsIterator = queryResults.iterator();
		// Example: key K has ended instance 10 in the window and running instance 11; row 10 is
		// removed here, so no data of key K is touched in this run.
		if (!idsReSet.isEmpty()) {
			while (idsIterator.hasNext()) {
				DynamicObject closedInst = idsIterator.next();
				String businessKey = closedInst.getString("businessKey");
				if (idsReSet.contains(businessKey)) {
					idsIterator.remove();
					// 去除id转移的流程定义ID及实例ID
					procDefIds.remove(retainMap.get(businessKey));
					procInstIds.remove(closedInst.getLong("id"));
				}
			}
		}

        //构造跑批的业务主键以及流程实例id的数组（字符串）
        int preSize = queryResults.size();
        // Builds a quoted, comma-separated key list such as 'K1','K2', later split back into
        // single keys for the timer and dead-letter job cleanups.
        StringBuilder businesskeys = new StringBuilder();
        Set<String> bksQueryResultSet = new HashSet<String>(preSize);
        List<Long> ids = new ArrayList<Long>(preSize);
        List<Object[]> idList = new ArrayList<Object[]>(preSize);
        Set<Long> idsQueryResultSet = new HashSet<Long>(preSize);
        // ids and idList hold the same instance ids in row order; idList wraps each id in a
        // one-element array because QueryHiParticipantInfoCmd takes rows of parameters.
        for (int i = 0; i < preSize; i++) {
            businesskeys.append('\'').append(queryResults.get(i).get("businessKey")).append('\'').append(',');
            String businesskey = (String) queryResults.get(i).get("businessKey");
            bksQueryResultSet.add(businesskey);
            Long id = queryResults.get(i).getLong("id");
            idsQueryResultSet.add(id);
            ids.add(id);
            idList.add(new Long[] { id });
        }

		// 需要被删除的父子流程id
		QFilter[] exeConversionFilter = {new QFilter("procinstid", "in", procInstIds)};
        // Conversion rows of the kept instances give source and target business keys, so linked
        // records are cleaned along with their ended instance.
        DynamicObjectCollection exeConversions = QueryServiceHelper.query("bpm_execonversion",
                String.format("%s,%s,%s", "procinstid", "tagbusinesskey", "srcbusinesskey"), exeConversionFilter);
		List<String> bizBusinessKeys = new ArrayList<>(exeConversions.size());
		for (DynamicObject dyn : exeConversions) {
			String srcPk = dyn.getString("tagbusinesskey");
			String tagPk = dyn.getString("srcbusinesskey");
			// The contains check on a list keeps each linked key once in the order first seen; the
			// cost grows with the square of the number of keys.
			if (WfUtils.isNotEmpty(srcPk) && !bizBusinessKeys.contains(srcPk)) {
				bizBusinessKeys.add(srcPk);
			}
			if (WfUtils.isNotEmpty(tagPk) && !bizBusinessKeys.contains(tagPk)) {
				bizBusinessKeys.add(tagPk);
			}
		}
		for (String bizBusinessKey : bizBusinessKeys) {
			// Set.add returns false for a key already present, so each key reaches the quoted
			// string at most once even when it is both an ended key and a linked key.
			if (bksQueryResultSet.add(bizBusinessKey)) {
				businesskeys.append('\'').append(bizBusinessKey).append('\'').append(',');
			}
		}

		// Drops the trailing comma; if no key was appended the builder stays empty and both job
		// cleanups return at once.
		if (businesskeys.length() > 0) {
			businesskeys.deleteCharAt(businesskeys.length() - 1);
		}
        // Converted to List<Object> because the batch delete helpers take object lists; the linked
        // keys are included here but instance ids come only from the ended rows.
        List<Object> bksQueryResultList = new ArrayList<Object>(bksQueryResultSet);
        List<Object> idsQueryResultList = new ArrayList<Object>(idsQueryResultSet);
        // When the clean framework is on, it alone receives the key and id lists under the
        // "retention" label and none of the manual deletes below run.
        if(WfConfigurationUtil.useCleanFrame()){
            List<String> businessKeyList = new ArrayList<String>(bksQueryResultSet);
            List<Long> procInstIdList = new ArrayList<Long>(idsQueryResultSet);
            CleanDataCalculator.create().executeProcessCleaners(commandContext, "retention", businessKeyList, procInstIdList);
        }else{
            // 输出handler运行输出信息
            log.info(String.format("key:[%s]，清理closedJob，执行先查后删，时间区间：[%s]——[%s]，数据量[%s]",
                    key, startTimeDate, endTimeDate, ids.size()));
            // The three deletes share one new transaction, so a failure in any of them rolls back
            // all three together.
            TXHandle handle = TX.requiresNew();
            try {
                // 根据 bsnKey 删除报错日志表 eventlog
                String sql = "DELETE FROM T_WF_EVTLOG WHERE FBUSINESSKEY in (?);";
                WfDBUtils.executeBatchDeleteByIn(sql, bksQueryResultList, 500, true);
                // 删除 job记录，只清理完成和错误的任务
                sql = "DELETE FROM T_WF_JOBRECORD WHERE FBUSINESSKEY in (?) AND (FSTATE = '" + JobStateEnum.COMPLETED.getNumber() + "' OR FSTATE = '"
                        + JobStateEnum.ERRORED.getNumber() + "');";
                WfDBUtils.executeBatchDeleteByIn(sql, bksQueryResultList, 500, true);
                sql = "DELETE FROM T_WF_HIJOBRECORD WHERE FBUSINESSKEY in (?);";
                WfDBUtils.executeBatchDeleteByIn(sql, bksQueryResultList, 500, true);
                log.info(String.format("key:[%s]，清理closedJob，执行查询后的删除成功！表名：t_wf_evtlog, t_wf_jobrecord, t_wf_hijobrecord",key));
            } catch (Exception e) {
                handle.markRollback();
                log.error(String.format("调度key[%s],删除已结束流程Job和EventLog出错！ %s", key, WfUtils.getExceptionStacktrace(e)));
            } finally {
                handle.close();
            }
            // Most helpers below open their own transaction and catch their own errors, so this
            // catch mostly sees failures outside those blocks and one failed helper does not stop
            // the next.
            try {
                deleteHiuser(idsQueryResultList);
                deleteIdempotentInfos(idsQueryResultList);
                deleteTimerJobs(commandContext, businesskeys);
                deleteDeadLetterJobs(commandContext,businesskeys);
                // Takes the List<Long> of ended instance ids rather than the object list because
                // it passes them into a QFilter by page.
                moveWeLinkTodoDataToFailJob(ids);
                deleteYzjTodoData(idsQueryResultList);
                deleteHiConditionInst(bksQueryResultList);
                deleteTaskHandlerLog(idsQueryResultList);
                deleteHivarinst(idsQueryResultList);
                deleteHiparticipant(commandContext, idList, idsQueryResultList);
            } catch (Exception e) {
                log.error(String.format("删除并移动Job到FailedJob失败！原因：%s", WfUtils.getExceptionStacktrace(e)));
            }

        }

		// Runs after either branch above, so definition cleanup happens whether or not the clean
		// framework is used.
		try {
			// 删除无在途流程，并且被禁用的非最新版流程，以及对应的model change log
			deleteProcessInfosAndModelChangeLogs(commandContext, procDefIds);
		} catch (Exception e) {
			log.error(String.format("删除已禁用的非最新版的无在途流程的流程信息和模型变更记录！原因：%s", WfUtils.getExceptionStacktrace(e)));
		}

		// Every return hands back endTimeDate, even when a step failed and was only logged.
		return endTimeDate;
	}

	@Override
	protected String[] getStartTimeSql() {
		// Returns the SQL text and the column alias to read from its result; here the earliest end
		// time in the instance history table.
		String startTimeSql = "SELECT MIN(FENDTIME) FENDTIME FROM T_WF_HIPROCINST;";
		return new String[] { startTimeSql, "FENDTIME" };
	}

	@Override
	protected String[] getMaxDeleteSql() {
		// Same shape as getStartTimeSql, reading the latest end time instead.
		String maxDeleteSql = "SELECT MAX(FENDTIME) FENDTIME FROM T_WF_HIPROCINST;";
		return new String[] { maxDeleteSql, "FENDTIME" };
	}

	private void deleteHiuser(List<Object> procInstIds) {
		TXHandle handle = TX.requiresNew();
		try {
			String batchSql = "DELETE from t_wf_hiuseractinst where FPROINSTID in (?);";
			// Arguments are the SQL with one in (?) placeholder, the values to put in it, and the
			// batch size 500.
			WfDBUtils.executeBatchDeleteByIn(batchSql, procInstIds, 500, true);
			log.info(String.format("deleteClosedJob_deleteHiuser，删除成功！表名：t_wf_hiuseractinst，数据量[%s]",procInstIds.size()));
		} catch (Exception e) {
			handle.markRollback();
			log.error(String.format("deleteClosedJob_deleteHiuser出现异常,异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
		}finally {
			handle.close();
		}
	}

	private void deleteIdempotentInfos(List<Object> procInstIds) {
		TXHandle handle = TX.requiresNew();
		try {
			// Idempotency records are matched by instance id; on failure only the id list is
			// logged, not the stack trace.
			String sql = "DELETE FROM T_WF_IDEMPOTENT WHERE FINSTANCEID in (?);";
			WfDBUtils.executeBatchDeleteByIn(sql, procInstIds, 500, true);
			log.info(String.format("deleteClosedJob_deleteIdempotentInfos，删除成功！表名：T_WF_IDEMPOTENT，数据量[%s]",procInstIds.size()));
		} catch (Exception e) {
			handle.markRollback();
			log.error("delete T_WF_IDEMPOTENT failed! " + procInstIds);
		}finally {
			handle.close();
		}

	}

	private void deleteTimerJobs(CommandContext commandContext, StringBuilder ids) {
		// An empty key string means no keys, and splitting it would yield one empty element, so
		// the method returns first.
		if (WfUtils.isEmpty(ids.toString())) {
			return;
		}
		TimerJobEntityManager timerJobManager = commandContext.getTimerJobEntityManager();
		FailedJobEntityManager failedJobManager = commandContext.getFailedJobEntityManager();

		// Each element keeps its surrounding single quotes from the built string, for example
		// 'K1'.
		Object[] strings = ids.toString().split(",");
		List<Object> params = new ArrayList<>(1000);
		for (int i = 0; i < strings.length; i++) {
			// 根据业务key查询要移动和删除的数据
			params.add(strings[i]);
			// Sends full chunks of 1000 keys; example: 2500 keys call deletePartTimerJobs at the
			// 1000th and 2000th key, and the last 500 are sent after the loop.
			if ((i + 1) % 1000 == 0) {
				deletePartTimerJobs(timerJobManager, failedJobManager, params);
				params.clear();
			}
		}

		// 不满1000条时，判定集合不为空即执行
		if (WfUtils.isNotEmptyForCollection(params)) {
			deletePartTimerJobs(timerJobManager, failedJobManager, params);
		}
	}

	private void deletePartTimerJobs(TimerJobEntityManager timerJobManager, FailedJobEntityManager failedJobManager,
			List<Object> businessKeys) {
		// Splits the keys into in-clause groups of 200 for the batched query.
		List<String> params = WfUtils.formatInQueryParam(businessKeys, 200, false);
		String fields =
				"FID, FBUSINESSKEY, FEXECUTIONID, FPROCESSINSTANCEID, FPROCDEFID, FELEMENTID, FOPERATION, FENTITYNUMBER, FTYPE, FHANDLERTYPE, "
						+ "FHANDLERCFG, FROOTTRACENO, FEXCEPTIONMSG, FCREATEDATE, FBIZTRACENO";
		String sql = "SELECT " + fields + " FROM T_WF_TIMERJOB WHERE FBUSINESSKEY in ";

		// Each chunk of up to 1000 keys has its own transaction, so a failure rolls back only that
		// chunk's moves and deletes.
		TXHandle handle = TX.requiresNew();
		try (DataSet ds =
				WfUtils.batchQueryByIn(sql, params, "wf.engine.deleteFinishedProcessTimerJobs", true);) {
			// 遍历数据，生成需要插入到FailedJob表的数据
			Iterator<Row> iter = ds.iterator();
			Long jobId = null;
			while (iter.hasNext()) {
				Row row = iter.next();
				jobId = row.getLong("FID");
				// Only rows that RuntimeUtil selects are copied into failed jobs, but every row
				// read is deleted from the timer table.
				if (RuntimeUtil.isNeedToRemoveFailedJob(row.getString("FHANDLERTYPE"),
						row.getString("FHANDLERCFG"))) {
					failedJobManager.createFailedJobByTimerJob(row);
				}
				// Deletion happens right after the copy in the same transaction, so a rollback
				// restores the timer job and undoes its failed-job copy together.
				timerJobManager.delete(jobId);
			}
			log.info(String.format("deleteClosedJob_deleteTimerJobs，删除并将timerJob表中的数据移动到failedJob中执行成功！数据量[%s]",params.size()));
		} catch (Exception e) {
			handle.markRollback();
			log.error(String.format("deleteClosedJob, 删除并将timerJob表中的数据移动到failedJob中出现异常。异常信息：[%s]",
					WfUtils.getExceptionStacktrace(e)));
		} finally {
			handle.close();
		}
	}
	/**删除死信任务表中的数据
	 * @param commandContext<br>
	 * @param ids 业务主键<br>
	 */
	private void deleteDeadLetterJobs(CommandContext commandContext, StringBuilder ids) {
		// Same empty check as deleteTimerJobs, since an empty string would split into one empty
		// key.
		if (WfUtils.isEmpty(ids.toString())) {
			return;
		}
		FailedJobEntityManager failedJobManager = commandContext.getFailedJobEntityManager();

		Object[] idArrays = ids.toString().split(",");
		List<Object> params = new ArrayList<Object>(1000);
		for (int i = 0; i < idArrays.length; i++) {
			// 根据业务key查询要移动和删除的数据
			params.add(idArrays[i]);
			// Same chunking as deleteTimerJobs: every 1000 keys are sent at once, then any
			// remainder after the loop.
			if ((i + 1) % 1000 == 0) {
				deletePartDeadLetterJobs(commandContext, failedJobManager, params);
				params.clear();
			}
		}
		// 不满1000条时，判定集合不为空即执行
		if (WfUtils.isNotEmptyForCollection(params)) {
			deletePartDeadLetterJobs(commandContext, failedJobManager, params);
		}
	}
	private void deletePartDeadLetterJobs(CommandContext commandContext, FailedJobEntityManager failedJobManager, List<Object> params) {
		//根据业务主键查询deadLetterJob中要被移动到failedJob中的数据
		TXHandle handle = TX.requiresNew();
		try {
			// The request language chooses which localized row is joined; with the inner join, a
			// dead-letter job lacking a row in that locale is neither copied nor deleted.
			String lang = String.valueOf(RequestContext.get().getLang());
			String fields =
					"D.FID, D.FBUSINESSKEY, D.FEXECUTIONID, D.FPROCESSINSTANCEID, D.FPROCDEFID, D.FELEMENTID, D.FOPERATION, D.FENTITYNUMBER, D.FTYPE, D.FHANDLERTYPE, D.FHANDLERCFG, D.FSOLUTION, "
							+ "D.FERRORCODE, D.FERRORTYPE, D.FROOTTRACENO, D.FEXCEPTIONMSG, D.FEXCEPTIONSTACKMSG, D.FCREATEDATE, D.FBIZTRACENO,"
							+ " DL.FNAME, DL.FENTRABILLNAME, DL.FSUBJECT, DL.FELEMENTNAME";
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ").append(fields).append(" FROM T_WF_DEADLETTERJOB D ");
			// The locale value fills this placeholder through the extra parameter array passed to
			// the batched query.
			sb.append("INNER JOIN T_WF_DEADLETTERJOB_L DL ON D.FID = DL.FID AND DL.FLOCALEID = ? ");
			sb.append("WHERE D.FBUSINESSKEY IN ");
			List<String> paramsAfterIn = WfUtils.formatInQueryParam(params, 200, false);
			// 获取要删除的死信任务的id
			List<Object> deadLetterJobIds = new ArrayList<>();
			//根据业务主键分组查询死信任务表数据
			try (DataSet ds =
					WfDBUtils.batchQueryByInWithParams(sb.toString(), paramsAfterIn,
							"wf.engine.deleteFinishedProcessDeadLetterJobs", new Object[] { lang }, true);) {
				// 遍历数据，生成需要插入到FailedJob表的数据
				if (ds != null) {
					Iterator<Row> iter = ds.iterator();
					Long jobId = null;
					while (iter.hasNext()) {
						Row row = iter.next();
						jobId = row.getLong("FID");
						if (RuntimeUtil.isNeedToRemoveFailedJob(row.getString("FHANDLERTYPE"), row.getString("FHANDLERCFG"))) {
							//将数据插入到failedJob表中，移动deadLetterJob表中的数据到failedJob表中
							failedJobManager.createFailedJobByDeadLetterJob(row);
						}
						// Every job read is collected for deletion, whether or not it was copied
						// into failed jobs.
						deadLetterJobIds.add(jobId);
					}
				}
			}
			// Unlike timer jobs, dead-letter rows are not deleted here; the listener added to the
			// command context receives their ids and does the delete later.
			if (!deadLetterJobIds.isEmpty()) {
				// 当前事务提交成功后再删除deadLetterJob表中的数据
				commandContext.addCloseListener(new DeleteMovedDeadLetterJobListener(deadLetterJobIds.toArray()));
			}

			// The logged count is the number of 200-key in-clause groups, not the number of jobs.
			log.info(String.format("deleteClosedJob_deleteDeadLetterJobs，执行成功！数据量[%s]",paramsAfterIn.size()));
		} catch (Exception e) {
			handle.markRollback();
			log.error(String.format("deleteClosedJob_deleteDeadLetterJobs出现异常,异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
		} finally {
			handle.close();
		}
	}

	private void moveWeLinkTodoDataToFailJob(List<Long> ids) {
		// Does nothing unless the welink configuration switch is enabled.
		if (!WfConfigurationUtil.isEnabled("welink")) {
			return;
		}
		TXHandle handle = TX.requiresNew();
		String selectProperties = "id,taskid,procinstid,userid,openid,state,result,retries,"
				+ "corpid,appid,appname,appsecret,modifydate";
		int idsTotal = ids.size();
		int size = 50;
		// Pages of 50 ids; example: 120 ids give 120 / 50 + 1 = 3 pages, the last covering sublist
		// 100 to 120.
		int pages = idsTotal % size == 0 ? idsTotal / size : idsTotal / size + 1;
		try {
			for (int j = 0; j < pages; j++) {
				int endIndex = (j + 1) * size > idsTotal ? idsTotal : (j + 1) * size;

				QFilter f1 = new QFilter("procinstid", "in", ids.subList(j * size, endIndex));
				QFilter f2 = new QFilter(RESULT, "=", "true");
				// Selects rows already sent, plus failed rows whose retries field equals 6; failed
				// rows with any other retry count are left for later.
				QFilter f3 = new QFilter(RESULT, "=", "false").and("retries", "=", 6);
				QFilter f4 = f2.or(f3);
				DynamicObject[] targetWelink = BusinessDataServiceHelper.load("msg_welinktodo",
						selectProperties, new QFilter[] {f1, f4});
				if (targetWelink == null || targetWelink.length <= 0) {
					continue;
				}
				List<Long> successIds = new ArrayList<>(targetWelink.length);
				List<DynamicObject> failJobs = new ArrayList<>(targetWelink.length);
				for (DynamicObject wl : targetWelink) {
					// Failed rows also get a failed-job record carrying their fields as JSON;
					// every selected row, failed or not, is deleted below.
					if (wl.getString(RESULT).equals("false")) {
						DynamicObject failJob = BusinessDataServiceHelper.newDynamicObject("wf_failedjob");
						JSONObject config = wrapConfig(wl, selectProperties);
						failJob.set("jobhandlerconfiguration", config.toJSONString());
						failJob.set("processinstanceid", wl.getLong("procinstid"));
						failJob.set("channeltype", "welink");
						failJob.set("createdate", new Date());
						failJobs.add(failJob);
					}
					successIds.add(wl.getLong("id"));
				}
				// The delete runs before the save in the same transaction, so a save failure marks
				// rollback and also undoes that page's delete.
				if (CollectionUtil.isNotEmpty(successIds)) {
					// 1. 删除数据
					DeleteServiceHelper.delete("msg_welinktodo", new QFilter[] {new QFilter("id",
							"in", successIds)});
				}
				if (CollectionUtil.isNotEmpty(failJobs)) {
					// 2. 保存数据到失败任务表
					SaveServiceHelper.save(failJobs.toArray(new DynamicObject[0]));
				}
			}
			log.info(String.format("deleteClosedJob_moveWeLinkTodoDataToFailJob，执行成功！数据量[%s]",ids.size()));
		} catch (Exception e) {
			handle.markRollback();
			// Errors here are logged at info level with only the exception message, unlike the
			// other helpers.
			log.info("任务调度迁移welinktodo数据异常，异常信息：" + e.getMessage());
		} finally {
			handle.close();
		}
	}

	private JSONObject wrapConfig(DynamicObject wl, String fields) {
		JSONObject config = new JSONObject();
		String[] fieldArray = fields.split(",");
		for (int i = 0; i < fieldArray.length; i++) {
			String field = fieldArray[i];
			config.put(field, wl.getString(field));
		}
		return config;
	}

	private void deleteYzjTodoData(List<Object> procinstidList) {
		TXHandle handle = TX.requiresNew();
		try {
			// Rows are matched by instance id, given here as the object list of ended instance
			// ids.
			String sql = "DELETE FROM T_WF_YZJTODO WHERE FPROCINSTID in (?);";
			WfDBUtils.executeBatchDeleteByIn(sql, procinstidList, 500, true);
			log.info(String.format("deleteClosedJob_deleteYzjTodoData，执行删除成功！表名：T_WF_YZJTODO，数据量[%s]",procinstidList.size()));
		} catch (Exception e) {
			handle.markRollback();
			log.error(String.format("deleteClosedJob_deleteYzjTodoData出现异常,异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
		}finally {
			handle.close();
		}
	}

	private void deleteHiConditionInst(List<Object> businesskeyList) {
		TXHandle handle = TX.requiresNew();
		try {
			// This table is keyed by business key, so linked conversion keys are cleaned along
			// with the ended ones.
			String batchSql = "DELETE FROM t_wf_hiconditioninst WHERE fbusinesskey in (?);";
			WfDBUtils.executeBatchDeleteByIn(batchSql, businesskeyList, 500, true);
			log.info(String.format("deleteClosedJob_deleteHiConditionInst，执行删除成功！表名：t_wf_hiconditioninst，数据量[%s]",businesskeyList.size()));
		} catch (Exception e) {
			handle.markRollback();
			log.error(String.format("deleteClosedJob_deleteHiConditionInst出现异常,异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
		}finally {
			handle.close();
		}
	}

	private void deleteTaskHandlerLog(List<Object> procInstIds) {
		TXHandle handle = TX.requiresNew();
		try {
			// Handler log rows are matched by instance id.
			String batchSql = "DELETE FROM t_wf_taskhandlelog WHERE FPROCINSTID in (?);";
			WfDBUtils.executeBatchDeleteByIn(batchSql, procInstIds, 500, true);
			log.info(String.format("deleteClosedJob_deleteTaskHandlerLog，执行删除成功！表名：t_wf_taskhandlelog，数据量[%s]",procInstIds.size()));
		} catch (Exception e) {
			handle.markRollback();
			log.error(String.format("deleteClosedJob_deleteTaskHandlerLog出现异常,异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
		}finally {
			handle.close();
		}
	}

	private void deleteHivarinst(List<Object> idList) {
		TXHandle handle = TX.requiresNew();
		try {
			// Variable names in this comma-separated setting are kept; example: "a,,b" gives "and
			// fname not in ('a','b');" since empty names are skipped.
			String keepFields = WfConfigurationUtil.getKeepFieldsInVariable();
			StringBuilder deleteHivarinstSql =
					new StringBuilder("DELETE FROM t_wf_hivarinst WHERE FPROCINSTID in (?) "
							+ "and fname not in ( ");
			for (String i : keepFields.split("\\,")) {
				if (WfUtils.isNotEmpty(i)) {
					deleteHivarinstSql.append('\'').append(i).append('\'').append(',');
				}
			}
			// Removes the trailing comma of the list, or drops the clause when no name is kept.
			if (deleteHivarinstSql.charAt(deleteHivarinstSql.length() - 1) == ',') {
				deleteHivarinstSql.deleteCharAt(deleteHivarinstSql.length() - 1);
				deleteHivarinstSql.append(");");
			} else {
				// Cuts the text right before the unused clause, so every variable of the instances
				// is deleted.
				deleteHivarinstSql.setLength(deleteHivarinstSql.indexOf("and fname not in"));
				deleteHivarinstSql.append(';');
			}
			WfDBUtils.executeBatchDeleteByIn(deleteHivarinstSql.toString(), idList, 500, true);
			log.info(String.format("deleteClosedJob_deleteHivarinst，执行删除成功！表名：t_wf_hivarinst，数据量[%s]",idList.size()));
		} catch (Exception e) {
			handle.markRollback();
			log.error(String.format("deleteClosedJob_deleteHivarinst出现异常,异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
		}finally {
			handle.close();
		}
	}

	private void deleteHiparticipant(CommandContext commandContext, List<Object[]> idList, List<Object> idsQueryResultList) {
		TXHandle handle = TX.requiresNew();
		try {
			// The command receives one-element id rows; the first column of each result row is
			// taken as the localized participant id.
			List<Object[]> ret =
					new QueryHiParticipantInfoCmd(idList).execute(commandContext);

			List<Object> retList = new ArrayList<Object>(ret.size());
			for (Object[] objects : ret) {
				retList.add(objects[0]);
			}
			// 批量删除数据
			String batchLangSql = "DELETE FROM t_wf_hiparticipant_l WHERE FID in (?);";
			// Localized rows are deleted by the ids found above, before the main rows, since those
			// ids come from the query.
			WfDBUtils.executeBatchDeleteByIn(batchLangSql, retList, 500, true);
			log.info(String.format("deleteClosedJob_deleteHiparticipant，执行删除成功！表名：t_wf_hiparticipant_l，数据量[%s]",ret.size()));
			// Only participants with task id 0 are deleted from the main table; rows tied to a
			// task stay.
			String batchSql = "DELETE FROM t_wf_hiparticipant WHERE FPROCINSTID in (?) and FTASKID = 0;";
			WfDBUtils.executeBatchDeleteByIn(batchSql, idsQueryResultList, 500, true);
			log.info(String.format("deleteClosedJob_deleteHiparticipant，执行删除成功！表名：t_wf_hiparticipant，数据量[%s]",idsQueryResultList.size()));
		}  catch (Exception e) {
			handle.markRollback();
			log.error(String.format("deleteClosedJob_deleteHiparticipant出现异常,异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
		}finally {
			handle.close();
		}
	}

	private void deleteProcessInfosAndModelChangeLogs(CommandContext commandContext, Set<Long> procDefIds) {
		// No definition ids, for example when every ended key was restarted, means nothing to
		// check.
		if (procDefIds == null || procDefIds.isEmpty()) {
			return;
		}
		try (TXHandle handle = TX.requiresNew()) {
			// 查询当前待删除流程集合中，哪些流程是被禁用、且不是最新版本的
			QFilter[] filters = new QFilter[] { new QFilter("id", "in", procDefIds),
					new QFilter(ManagementConstants.VERSIONSTATE, "=", ManagementConstants.HISTORICAL),
					new QFilter("enable", "=", "disable") };
			List<ProcessDefinitionEntity> entities =
					commandContext.getProcessDefinitionEntityManager()
							.findByQueryFilters(filters, "id", null);
			if (entities.isEmpty()) {
				log.info("No qualified ProcessDefinitionIds.");
				return;
			}
			Set<Long> entityIds = new HashSet<>(entities.size());
			for (ProcessDefinitionEntity entity : entities) {
				entityIds.add(entity.getId());
			}

			// 判断上述被禁用、且不是最新版本的流程，哪些流程是存在执行记录的
			Set<Long> onTheWayIds = new HashSet<>(entityIds.size());
			String inParams = WfUtils.listToString(entityIds, ",");
			String sql = String.format(
					"SELECT DISTINCT FPROCDEFID FROM T_WF_EXECUTION WHERE FPROCDEFID IN (%s)",
					inParams);
			// Any execution row for a definition means it still has running work, so it is kept.
			try (DataSet ds = DB.queryDataSet("wf.engine.findOnTheWayProcDefIds", WfUtils.WFS, sql);) {
				Iterator<Row> iter = ds.iterator();
				while (iter.hasNext()) {
					Row row = iter.next();
					onTheWayIds.add(row.getLong("FPROCDEFID"));
				}
			}

			// 上述两者相减，就得到了所求的无在途流程集合
			if (onTheWayIds.isEmpty()) {
				// 全部流程都没有执行记录，就用先前获取到的集合来执行删除
				deleteProcessInfosAndModelChangeLogs(entityIds);
			} else {
				// Equal sizes mean every candidate has an execution row, since onTheWayIds is
				// drawn only from entityIds.
				if (onTheWayIds.size() == entityIds.size()) {
					log.info("all ProcessDefinitionIds has Execution.");
				} else {
					// 取二者差集，即无在途流程的定义ID集合
					Set<Long> finishedIds = Sets.difference(entityIds, onTheWayIds);
					deleteProcessInfosAndModelChangeLogs(finishedIds);
				}
			}
		} catch (Exception e) {
			log.error(String.format("delete ProcessInfos and ModelChangeLogs failed. %s",
					WfUtils.getExceptionStacktrace(e)));
		}
	}

	/**
	 * Opens no transaction or catch of its own; it runs inside the caller's transaction and its
	 * errors reach the caller's catch.
	 */
	private void deleteProcessInfosAndModelChangeLogs(Set<Long> procDefIds) {
		List<Object> ids = new ArrayList<>(procDefIds);
		// 删除流程附加信息
		String sql = "DELETE FROM T_WF_PROCESSINFO WHERE FPROCDEFID in ( ? );";
		// Process info rows go first, then model change logs, both batched 500 ids at a time.
		WfDBUtils.executeBatchDeleteByIn(sql, ids, 500, true);

		// 删除模型变更记录
		sql = "DELETE FROM T_WF_MODELDATACHANGELOG WHERE FPROCDEFID in ( ? );";
		WfDBUtils.executeBatchDeleteByIn(sql, ids, 500, true);
	}
}
