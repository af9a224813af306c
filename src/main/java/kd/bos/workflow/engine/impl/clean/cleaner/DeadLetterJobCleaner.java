/*
 * Removes dead-letter jobs whose business key is in a given list. The keys are split into batches
 * of 1000, and each batch is handled in its own new transaction. For every matching job, the job
 * row is read joined with its localized row for the request language, and a failed job is
 * recreated when RuntimeUtil says the handler needs one. The job IDs are not deleted here: a
 * DeleteMovedDeadLetterJobListener is registered on the command context, so deletion runs when the
 * command closes.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.cmd.job.DeleteMovedDeadLetterJobListener;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

public class DeadLetterJobCleaner implements ProcessCleaner {

	private Log log = LogFactory.getLog(DeadLetterJobCleaner.class);

	@Override
	public void execute(CommandContext commandContext, CleanTaskConfigParam configParam, List<String> businessKeys,
			List<Long> procInstIds) {
		if (WfUtils.isEmptyForCollection(businessKeys)) {
			return;
		}
		FailedJobEntityManager failedJobManager = commandContext.getFailedJobEntityManager();
		List<Object> businessKeyList = new ArrayList<>(businessKeys.size());
		for (String businessKey : businessKeys) {
			// Each key is wrapped in single quotes with any inner quotes doubled, so it can sit as
			// a SQL string literal in the IN list; a null key becomes the text null.
			businessKeyList.add(String.format("'%s'", String.valueOf(businessKey).replace("'", "''")));
		}
		// With 2500 keys, a batch of 1000 is sent when i reaches 999 and again at 1999, and the
		// last 500 are sent after the loop.
		List<Object> params = new ArrayList<>(1000);
		for (int i = 0; i < businessKeyList.size(); i++) {
			params.add(businessKeyList.get(i));
			if ((i + 1) % 1000 == 0) {
				deletePartDeadLetterJobs(commandContext, failedJobManager, params);
				params.clear();
			}
		}
		if (WfUtils.isNotEmptyForCollection(params)) {
			deletePartDeadLetterJobs(commandContext, failedJobManager, params);
		}

	}

	private void deletePartDeadLetterJobs(CommandContext commandContext, FailedJobEntityManager failedJobManager,
			List<Object> params) {
		// A new transaction per batch means a failure rolls back only that batch; the exception is
		// logged and not rethrown, so later batches still run.
		TXHandle handle = TX.requiresNew();
		try {
			String lang = String.valueOf(RequestContext.get().getLang());
			String fields = "D.FID, D.FBUSINESSKEY, D.FEXECUTIONID, D.FPROCESSINSTANCEID, D.FPROCDEFID, D.FELEMENTID, D.FOPERATION, D.FENTITYNUMBER, D.FTYPE, "
					+ "D.FHANDLERTYPE, D.FHANDLERCFG, D.FSOLUTION, D.FERRORCODE, D.FERRORTYPE, D.FROOTTRACENO, D.FEXCEPTIONMSG, D.FEXCEPTIONSTACKMSG, D.FCREATEDATE, D.FBIZTRACENO, "
					+ "DL.FNAME, DL.FENTRABILLNAME, DL.FSUBJECT, DL.FELEMENTNAME";
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ").append(fields).append(" FROM T_WF_DEADLETTERJOB D ");
			sb.append("INNER JOIN T_WF_DEADLETTERJOB_L DL ON D.FID = DL.FID AND DL.FLOCALEID = ? ");
			sb.append("WHERE D.FBUSINESSKEY IN ");
			List<String> paramsAfterIn = WfUtils.formatInQueryParam(params, 200, false);
			List<Object> deadLetterJobIds = new ArrayList<>();
			// 批量查询数据并分组处理（避免In查询参数过多）
			try (DataSet ds = WfDBUtils.batchQueryByInWithParams(sb.toString(), paramsAfterIn,
					"wf.engine.deleteFinishedProcessDeadLetterJobs", new Object[] { lang }, true)) {
				if (ds != null) {
					Iterator<Row> iter = ds.iterator();
					Long jobId = null;
					while (iter.hasNext()) {
						Row row = iter.next();
						jobId = row.getLong("FID");
						// Every matched ID is queued for deletion, whether or not a failed job was
						// first created from the row.
						if (RuntimeUtil.isNeedToRemoveFailedJob(row.getString("FHANDLERTYPE"),
								row.getString("FHANDLERCFG"))) { // 非静默重试，作业不能直接删除
							failedJobManager.createFailedJobByDeadLetterJob(row);
						}
						deadLetterJobIds.add(jobId);
					}
				}
			}
			if (!deadLetterJobIds.isEmpty()) {
				// 命令关闭后，删除死信任务
				commandContext.addCloseListener(new DeleteMovedDeadLetterJobListener(deadLetterJobIds.toArray()));
			}
			// The logged count is the number of IN-parameter strings built for the query, not the
			// number of jobs found.
			log.debug(String.format(
					"deleteClosedJob_deleteDeadLetterJobs，执行成功！数据量[%s]", paramsAfterIn.size()));
		} catch (Exception e) {
			handle.markRollback();
			log.error(String.format(
					"deleteClosedJob_deleteDeadLetterJobs出现异常,异常信息：[%s]",
					WfUtils.getExceptionStacktrace(e)));
		} finally {
			handle.close();
		}
	}

}
