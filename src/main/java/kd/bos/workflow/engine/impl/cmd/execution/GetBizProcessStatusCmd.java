/*
 * Lists, per business key, the named tasks of the business and their status, participant and node
 * name, reading t_wf_task joined to its language table in batches of keys. createSQL builds a
 * query with one placeholder per key in the sublist and createParameter binds the keys in the same
 * order. handleResult skips some Yunzhijia-category rows and uses tmp to add each business key and
 * task id pair only once.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class GetBizProcessStatusCmd extends AbstractBatchQueryCmd<Map<String, List<BizProcessStatus>>> {

	private String[] businessKeys = null;

	/**
	 * Seen "businessKey-taskId" pairs; it is never cleared, so a pair is counted once across all
	 * batches of this command.
	 */
	private Map<String, Boolean> tmp = new HashMap<>(8);

	private static final String WFINTERFACELIMITINAUDITFLOW = "wf.interface.limit.in.auditFlow";

	public GetBizProcessStatusCmd(String[] businessKeys) {
		this.businessKeys = businessKeys.clone();
		// Sets the inherited count to 1000.
		this.count = 1000;
	}

	private String getStatusName(String status) {
		return SuspensionState.SuspensionStateUtil.getStateCaption(status);
	}

	@Override
	protected void handleResult(Map<String, List<BizProcessStatus>> ret, Row r) {
		String status = r.getString("FSUSPENSIONSTATE");
		String statusName = getStatusName(status);
		String nodeName = r.getString("name");
		String participantName = r.getString("PARTICIPANTNAME");
		String businesskey = r.getString("fbusinesskey");
		String category = r.getString("fcategory");
		Long taskid = r.getLong("fid");
		// For a Yunzhijia-category task, a row with no parent task id is skipped, so only its
		// child task rows are reported.
		if (WfUtils.isNotEmpty(category) && BpmnModelUtil.instanceofYunzhijiaTask(category)) {
			Long parentTaskId = r.getLong("fparenttaskid");
			if (WfUtils.isEmpty(parentTaskId)) {
				return;
			}
		}
		// The list is stored in ret only when a status is added, so a key whose tasks all lack a
		// node name is absent from the result rather than mapped to an empty list.
		List<BizProcessStatus> bizProcesses = ret.get(businesskey);
		if (bizProcesses == null) {
			bizProcesses = new ArrayList<>(4);
		}
		// Business key "BK1" with task 1001 gives "BK1-1001"; a second row for that pair, for
		// example from the language join, is ignored.
		String key = String.format("%s-%s", businesskey, taskid);
		if (!tmp.containsKey(key) && WfUtils.isNotEmpty(nodeName)) {
			bizProcesses.add(new BizProcessStatus(status, statusName, participantName, nodeName));
			tmp.put(key, Boolean.TRUE);
			ret.put(businesskey, bizProcesses);
		}
	}

	@Override
	protected Object[] createParameter(List<String> subList) {
		Object[] params = new Object[subList.size()];
		int i = 0;
		for (String t : subList) {
			params[i] = t;
			i++;
		}
		return params;
	}

	@Override
	protected String createSQL(List<String> subList) {
		String lang = RequestContext.get().getLang().toString();
		String taskTableAlias = "a";
		String taskMultiLangTableAlias = "b";
		String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskTableAlias, taskMultiLangTableAlias,
				"fname", "name", "name");
		String participantNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskTableAlias,
				taskMultiLangTableAlias, "FPARTICIPANTNAME", "participantname", "participantname");
		StringBuilder sql = new StringBuilder();
		sql.append("select a.fbusinesskey,a.fsuspensionstate,a.fprocesstype,a.fcategory,a.fparenttaskid,a.fid,").append(activityNameSQL)
				.append(", ").append(participantNameSQL);
		sql.append(" from t_wf_task a" + "  LEFT JOIN t_wf_task_l b on a.fid = b.fid ");
		sql.append(" AND b.FLOCALEID = ").append("'").append(lang).append("'");
		Object interfaceLimitInAuditFlow = WfConfigurationUtil.getConfigCenterVal(WFINTERFACELIMITINAUDITFLOW);
		// Same config switch as the by-name query: with no value only AuditFlow tasks are read,
		// and any value reads all process types.
		if (interfaceLimitInAuditFlow == null) {
			sql.append(" where a.fprocesstype ='").append(ProcessType.AuditFlow).append("' and a.fbusinesskey in (");
		} else {
			sql.append(" where a.fbusinesskey in (");
		}
		int length = subList.size();
		StringBuilder queryBuilder = new StringBuilder(sql);
		for (int i = 0; i < length; i++) {
			queryBuilder.append(" ?");
			if (i != length - 1) {
				queryBuilder.append(',');
			}
		}
		queryBuilder.append(')');
		// Unlike the by-name query there is no scope filter and no ordering, so statuses follow
		// the order in which the database returns rows.
		return queryBuilder.toString();
	}

	@Override
	protected Collection<String> getTotal() {
		return Arrays.asList(businessKeys);
	}

	@Override
	protected Map<String, List<BizProcessStatus>> createRet() {
		return new HashMap<>();
	}

}
