/*
 * Builds, per business key, the list of current audit-flow activities and their participants,
 * optionally keeping only participants whose text contains a given name. Keys are queried in
 * batches from t_wf_execution joined to its language table. createSQL clears tmp, and handleResult
 * uses tmp to hold the raw participant strings of rows already read for a key. getParticipantNames
 * strips entries of the form "callActivityName(earlierParticipant)" out of later rows, so
 * participants that an earlier row already showed are not listed again.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.context.RequestContext;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;

public class GetBizProcessStatusByNameCmd extends AbstractBatchQueryCmd<Map<String, List<BizProcessStatus>>> {
	
	private String[] businessKeys;
	
	private String name;
	
	/**
	 * Business key to raw participant strings of rows already handled in the current batch.
	 */
	private Map<String, List<String>> tmp;
	
	private static final String WFINTERFACELIMITINAUDITFLOW = "wf.interface.limit.in.auditFlow";
	
	public  GetBizProcessStatusByNameCmd(String[] businessKeys, String name) {
		this.businessKeys = businessKeys.clone();
		// The inherited count is set to 1000 before tmp is sized with it.
		this.count = 1000;
		this.name = name;
		this.tmp = new HashMap<>(count);
	}

	private String getStatusName(String status) {
		return SuspensionState.SuspensionStateUtil.getStateCaption(status);
	}

	@Override
	protected void handleResult(Map<String, List<BizProcessStatus>> ret, Row r) {
		String status = r.getString("FSUSPENSIONSTATE");
		String statusName = getStatusName(status);
		String participantName = r.getString("PARTICIPANTNAME");
		String businessKey = r.getString("fbusinesskey");
		String activityId = r.getString("factid");
		String activityName = r.getString("activityname");
		List<BizProcessStatus> bizProcesses = ret.get(businessKey);
		// The list is created and stored before the activity check, so a key whose row has no
		// activity id still maps to an empty list.
		if (bizProcesses == null) {
			bizProcesses = new ArrayList<>(4);
			ret.put(businessKey, bizProcesses);
		}
		if (WfUtils.isEmpty(activityId)) {
			return ;
		}
		String[] actIds = activityId.split(",");
		// Names are split on the comma from StandardTips first; if that gives a different count
		// than the ids, they are split on an ASCII comma instead. For example, ids "A,B" with
		// names that split into one piece are retried with ",".
		String[] actNames = activityName.split(StandardTips.getComma());
		if (actNames.length != actIds.length) {
			actNames = activityName.split(",");
		}
		List<String> callActivityActNames = new ArrayList<>(actNames.length);
		for (int i = 0; i < actIds.length; i++) {
			String actId = actIds[i];
			// Ids with no matching name get null, so a short name array cannot cause an index
			// error.
			String actName = i < actNames.length ? actNames[i] : null;
			// Only activities whose id contains "CallActivity" and that have a name are passed on
			// for stripping.
			if (actId.contains("CallActivity") && actName != null) {
				callActivityActNames.add(actName);
			}
		}
		String[] participantNames = getParticipantNames(businessKey, callActivityActNames,
				participantName);
		for (String participant : participantNames) {
			if (!WfUtils.isEmpty(participant)) {
				// With a non-empty name, a participant entry is kept only if its text contains
				// that name.
				if (WfUtils.isNotEmpty(name)) {
					if (!participant.contains(name)) {
						continue;
					}
				}
				String actName;
				String partName = null;
				// Entries are split on the full-width slash: "Approve／Alice" gives activity
				// "Approve" and participant "Alice", while "Approve／" gives "Approve" with a null
				// participant.
				if (participant.contains("／")) {
					actName = participant.substring(0, participant.indexOf("／"));
					if (participant.indexOf("／") != participant.length() - 1) {
						partName = participant.substring(participant.indexOf("／") + 1);
					}
				} else {
					actName = participant;
				}
				bizProcesses.add(new BizProcessStatus(status, statusName, partName, actName));
			}
		}
		// The unsplit participant string is kept after this row is handled, so later rows for the
		// same key can strip against it.
		tmp.putIfAbsent(businessKey, new ArrayList<String>(10));
		List<String> participantNameList = tmp.get(businessKey);
		if (participantNameList != null) {
			participantNameList.add(participantName);
		}
	}
	
	/**
	 * Example: if an earlier row held "Bob" and this row reads "Sub(Bob)；Approve／Alice" with call
	 * activity "Sub", then "Sub(Bob)" is removed and the split gives an empty entry, which
	 * handleResult skips, and "Approve／Alice".
	 */
	private String[] getParticipantNames(String businessKey, List<String> callActivityActNames,
			String participantName) {
		for (String actName : callActivityActNames) {
			if (WfUtils.isNotEmptyForCollection(tmp.get(businessKey))) {
				for (String oldParticipant : tmp.get(businessKey)) {
					String matcher = String.format("%s(%s)", actName,oldParticipant);
					participantName = participantName.replace(matcher, "");
				}
			}
		}
		// Entries are split on the full-width semicolon.
		return participantName.split("；");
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
		// Cleared on each batch, so stripping only compares rows returned by the same query.
		this.tmp.clear();
		String lang = RequestContext.get().getLang().toString();
		String taskTableAlias = "a";
		String taskMultiLangTableAlias = "b";
		String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskTableAlias, taskMultiLangTableAlias,
				"factivityname", "activityname", "activityname");
		String participantNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_execution", taskTableAlias, taskMultiLangTableAlias,
				"FPRESENTASSIGNEE", "participantname", "participantname");
		StringBuilder sql = new StringBuilder();
		sql.append("select  a.fbusinesskey,a.fsuspensionstate,a.fprocesstype,a.factid,a.fid,").append(activityNameSQL).append(", ").append(participantNameSQL);
		sql.append(" from t_wf_execution a"+"  LEFT JOIN t_wf_execution_l b on a.fid = b.fid ");
		// The request language is placed into the join directly, so the name columns come from the
		// caller's locale.
		sql.append(" AND b.FLOCALEID = ").append("'").append(lang).append("'");
		Object interfaceLimitInAuditFlow = WfConfigurationUtil.getConfigCenterVal(WFINTERFACELIMITINAUDITFLOW);
		// When the config key has no value, only AuditFlow rows are read; any non-null value
		// removes the process-type limit.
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
		
		// Only rows with fisscope = '1' are read, newest fid first, which sets which row for a key
		// is handled first and stripped against.
		queryBuilder.append(" and fisscope = '1' order by fid desc");
		return queryBuilder.toString();
	}

	@Override
	protected Collection<String> getTotal() {
		return Arrays.asList(businessKeys);
	}

	@Override
	protected Map<String, List<BizProcessStatus>> createRet() {
		return new HashMap<String, List<BizProcessStatus>>();
	}

}
