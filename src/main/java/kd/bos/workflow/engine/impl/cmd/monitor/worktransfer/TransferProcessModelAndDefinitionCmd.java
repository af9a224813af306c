/*
 * Hands a set of participant-model rows over from one person to another, then records the transfer
 * and refreshes what depends on those rows. super.execute reads the rows in batches through the
 * createSQL, createParameter and handleResult hooks below. handleResult collects value rewrites in
 * paramsList and process definition/activity/property triples in procDefIdActIdProps. execute then
 * queues the participant-model updates, runs a second pass via
 * GetParticipantModelParamsListForModelCmd, writes one transfer log per triple, and refreshes
 * modify dates and caches for the affected dynamic schemes, process definitions and dynamic
 * instances. The result is a map with a "title" summary and a "details" failure text.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.execution.AbstractBatchQueryCmd;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class TransferProcessModelAndDefinitionCmd extends AbstractBatchQueryCmd<Map<String, String>> {

	private String participantModelIds;
	private String transferId;
	private String receiverIds;

	/**
	 * Pairs of {new fvalue, participant model id}, filled only by handleResult; stays null when no
	 * row contained transferId.
	 */
	private List<Object[]> paramsList;
	/**
	 * Triples of {process definition id, task activity id, property} for every read row with a
	 * non-empty fprocdefid; created on the first handled row even if nothing is added.
	 */
	private List<Object[]> procDefIdActIdProps;

	public TransferProcessModelAndDefinitionCmd(String participantModelIds, String transferId, String receiverIds) {
		this.participantModelIds = participantModelIds;
		this.transferId = transferId;
		this.receiverIds = receiverIds;
	}

	@Override
	public Map<String, String> execute(CommandContext commandContext) {

		Map<String, String> results = new HashMap<>();
		if(WfUtils.isEmpty(participantModelIds)) {
			return results;
		}

		// Must run before the steps below, because they read the two lists that the batch query
		// fills.
		super.execute(commandContext);

		StringBuilder resultsb = new StringBuilder();
		// The count comes from the same split as getTotal, so trailing empty entries are not
		// counted, e.g. "1,2," counts 2.
		int updateCount = participantModelIds.split(",").length;
		String title = "";
		// The outcome is all-or-nothing: success reports every id as succeeded and any exception
		// reports every id as failed, with its message added to the details.
		try {
			batchUpdateParticipantModel(commandContext, this.paramsList, 5000);
			transferProcessModel(commandContext);
			insertWorksTransferLog(commandContext);
			title = String.format(ResManager.loadKDString("移交%1$s条涉及的流程场景，成功%2$s条，失败%3$s条。",
					"TransferProcessDefinitionCmd_0", "bos-wf-engine"), updateCount, updateCount, 0);
			// Runs only after the earlier steps return without an exception.
			disposeSchemeCache(commandContext);
		} catch (Exception e) {
			title = String.format(ResManager.loadKDString("移交%1$s条涉及的流程场景，成功%2$s条，失败%3$s条。",
					"TransferProcessDefinitionCmd_0", "bos-wf-engine"), updateCount, 0, updateCount);
			resultsb.append(e.getMessage()).append("\r\n");
			logger.info("移交涉及的流程场景时，其中流程定义的移交失败，原因：" + WfUtils.getExceptionStacktrace(e));
		}

		StringBuilder details = new StringBuilder();
		if (resultsb.length() > 0) {
			details.append(ResManager.loadKDString("失败原因:\r\n", "TransferProcessDefinitionCmd_1", "bos-wf-engine"))
					.append(resultsb);
		}

		results.put("title", title);
		results.put("details", details.toString());
		return results;
	}

	/*
	 * 移交指定的参与者数据
	 */
	private void transferProcessModel(CommandContext commandContext) {
		// The second pass builds further {value, id} pairs from the collected
		// definition/activity/property triples, and they are queued through the same update
		// statement.
		List<Object[]> modelParamsList = new GetParticipantModelParamsListForModelCmd(procDefIdActIdProps, transferId,
				receiverIds).execute(commandContext);
		this.batchUpdateParticipantModel(commandContext, modelParamsList, 5000);
	}

	/**
	 * Registers one batched "set fvalue by fid" statement with the participant model entity
	 * manager, split into groups of batchCount parameter rows; a null or empty list registers
	 * nothing.
	 */
	private void batchUpdateParticipantModel(CommandContext commandContext, List<Object[]> paramsList,
			Integer batchCount) {
		if (paramsList == null || paramsList.isEmpty()) {
			return;
		}
		String batchSql = "update t_wf_participantmodel set fvalue = ? where fid = ? ";
		BatchSQLInfo batchSQLInfo = new BatchSQLInfo(batchSql, paramsList, batchCount);
		commandContext.getParticipantModelEntityManager().addBatchSQLInfo(batchSQLInfo);
	}

	/*
	 * 插入监控移交记录
	 */
	private void insertWorksTransferLog(CommandContext commandContext) {
		if(procDefIdActIdProps == null || procDefIdActIdProps.isEmpty()) {
			return;
		}
		// Writes one "process" log per collected triple, with the transfer target and definition
		// id; the execution and the other id argument are passed as 0.
		for (Object[] procDefIdActIdProp : procDefIdActIdProps) {
			String activityId = "";
			if (procDefIdActIdProp.length >= 1 && !WfUtils.isEmptyString(procDefIdActIdProp[1])) {
				activityId = procDefIdActIdProp[1].toString();
			}
			commandContext.getWorksTransferLogEntityManager().insertWorksTransferLog(Long.valueOf(transferId),
					receiverIds, 0L, WfUtils.getLongValueFromObj(procDefIdActIdProp[0]), 0L, activityId, "process");
		}
	}

	/*
	 * 更新相关动态配置方案、流程定义及动态实例的修改时间，并清除其缓存
	 */
	private void disposeSchemeCache(CommandContext commandContext) {
		if(procDefIdActIdProps == null || procDefIdActIdProps.isEmpty()) {
			return;
		}

		// A set, so several rows under one process definition collapse to a single id in the
		// scheme filter.
		Set<Long> procDefIds = new HashSet<>(procDefIdActIdProps.size());
		for (Object[] procDefIdActIdProp : procDefIdActIdProps) {
			procDefIds.add(WfUtils.getLongValueFromObj(procDefIdActIdProp[0]));
		}

		QFilter[] procdefFilters = new QFilter[] { new QFilter("processdefinitionid", "in", procDefIds) };
		List<DynamicConfigSchemeEntity> schemes = commandContext.getDynamicConfigSchemeEntityManager()
				.findByQueryFilters(procdefFilters);
		if (schemes == null || schemes.isEmpty()) {
			return;
		}

		DeploymentCache<ProcessDefinitionCacheEntry>  processDefinitionCache = commandContext
				.getProcessEngineConfiguration().getDeploymentManager().getProcessDefinitionCache();

		Date now = WfUtils.now();
		StringBuilder schemeIdStrs = new StringBuilder();
		schemeIdStrs.append('(');
		List<Object[]> schemeList = new ArrayList<>(schemes.size());
		List<Object[]> procdefList = new ArrayList<>(schemes.size());
		// For each scheme, its modify-date row and its definition's modify-date row are queued,
		// and cache entries are evicted under both ids.
		for (DynamicConfigSchemeEntity scheme : schemes) {
			Long schemeId = scheme.getId();
			Long procDefId = scheme.getProcDefId();
			schemeIdStrs.append(schemeId).append(',');

			schemeList.add(new Object[] { now, schemeId });
			procdefList.add(new Object[] { now, procDefId });

			processDefinitionCache.remove(schemeId);
			processDefinitionCache.remove(procDefId);

			WfCacheHelper.removeSchemeMultiLangDatas(schemeId);
		}

		String schemeBatchSql = "update t_wf_dynconfscheme set fmodifydate = ? where fid = ? ";
		BatchSQLInfo schemeBatchSQLInfo = new BatchSQLInfo(schemeBatchSql, schemeList, 5000);
		commandContext.getDynamicConfigSchemeEntityManager().addBatchSQLInfo(schemeBatchSQLInfo);
		String procdefBatchSql = "update t_wf_procdef set fmodifydate = ? where fid = ? ";
		BatchSQLInfo procdefBatchSQLInfo = new BatchSQLInfo(procdefBatchSql, procdefList, 5000);
		commandContext.getDynamicConfigSchemeEntityManager().addBatchSQLInfo(procdefBatchSQLInfo);

		// Drops the trailing comma that the loop always leaves; for schemes 7 and 9 the builder
		// holds "(7,9," and this yields "(7,9)". At least one scheme is guaranteed by the empty
		// check above.
		String schemeIdsString = schemeIdStrs.substring(0, schemeIdStrs.length() - 1) + ')';
		String sql = String.format(
				"SELECT E.FID FROM T_WF_DYNRESOURCE D INNER JOIN T_WF_EXECUTION E ON E.FID = D.FPROCINSTID WHERE E.FSCHEMEID in %s",
				schemeIdsString);
		Set<Long> ids = new HashSet<>();
		// Collects the execution ids of process instances that have a dynamic resource row and
		// belong to one of these schemes.
		try (DataSet ds = DB.queryDataSet("wf.engine.queryDynamicProcessBySchemeId", DBRoute.workflow, sql, null)) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				ids.add(row.getLong("FID"));
			}
		}

		if (ids.isEmpty()) {
			return;
		}

		QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
		// The ids from the raw query are loaded again as entities, so the update and cache
		// eviction below can use each entity's process instance id.
		List<ExecutionEntity> executions = commandContext.getExecutionEntityManager().findByQueryFilters(filters, true);
		if (executions == null || executions.isEmpty()) {
			return;
		}

		List<Object[]> execList = new ArrayList<>(executions.size());
		for (ExecutionEntity execution : executions) {
			Long processInstanceId = execution.getProcessInstanceId();
			execList.add(new Object[] { now, processInstanceId });
			processDefinitionCache.remove(processInstanceId);
		}

		// Queued through the dynamic config scheme manager like the other two modify-date updates.
		String execBatchSql = "update T_WF_EXECUTION set fmodifydate = ? where fid = ? ";
		BatchSQLInfo execBatchSQLInfo = new BatchSQLInfo(execBatchSql, execList, 5000);
		commandContext.getDynamicConfigSchemeEntityManager().addBatchSQLInfo(execBatchSQLInfo);
	}

	@Override
	protected void handleResult(Map<String, String> ret, Row row) {
		Long participantModelId = row.getLong("fid");
		String value = row.getString("fvalue");
		// Matches transferId as a whole comma-separated entry and swaps only such entries in the
		// value. With transferId "12" and receiverIds "34", "12,5" becomes
		// "34,5".
		if (!WfUtils.isEmpty(value) && Arrays.asList(value.split(",")).contains(this.transferId)) {
			// The limit of -1 keeps trailing empty entries, so the rejoined value keeps its shape,
			// e.g. "5,12," becomes "5,34,".
			String[] entries = value.split(",", -1);
			for (int i = 0; i < entries.length; i++) {
				if (entries[i].equals(this.transferId)) {
					entries[i] = this.receiverIds;
				}
			}
			value = String.join(",", entries);
			if(paramsList == null) {
				paramsList = new ArrayList<>();
			}
			paramsList.add(new Object[] { value, participantModelId });
		}

		if(procDefIdActIdProps == null) {
			procDefIdActIdProps = new ArrayList<>();
		}
		Long procDefId = row.getLong("fprocdefid");
		String activityId = row.getString("ftaskactivityid");
		String property = row.getString("fproperty");
		// A row without a process definition is skipped here, but its value rewrite has already
		// been queued above.
		if (WfUtils.isEmpty(procDefId)) {
			return;
		}
		procDefIdActIdProps.add(new Object[] { procDefId, activityId, property });
	}

	@Override
	protected Object[] createParameter(List<String> subList) {
		Object[] params = new Object[subList.size()];
		int i = 0;
		for (String t : subList) {
			// Any blank or non-numeric id, such as the middle entry of "1,,2", throws
			// NumberFormatException.
			params[i] = Long.parseLong(t);
			i++;
		}
		return params;
	}

	@Override
	protected String createSQL(List<String> subList) {
		// Emits one placeholder per id in this batch, so three ids give "where fid in ( ?, ?, ?)",
		// matching createParameter's order.
		StringBuilder sql = new StringBuilder();
		sql.append("select fid,fvalue,fprocdefid,ftaskactivityid,fproperty from t_wf_participantmodel ");
		sql.append(" where fid in (");
		int length = subList.size();
		for (int i = 0; i < length; i++) {
			sql.append(" ?");
			if (i != length - 1) {
				sql.append(',');
			}
		}
		sql.append(')');
		return sql.toString();
	}

	@Override
	protected Collection<String> getTotal() {
		// Ids must be numeric, because createParameter parses each one as a long.
		return Arrays.asList(participantModelIds.split(","));
	}

	@Override
	protected Map<String, String> createRet() {
		return new HashMap<>();
	}
}
