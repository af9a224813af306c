/*
 * Loads tasks for a list of ids in batches. It reads the active task table, or the historic task
 * table when type is "hitask" in any letter case. getTotal turns the ids into strings, and the
 * inherited batch query hands them back as sublists. For each sublist, createSQL and
 * createParameter build one IN query with matching bound Long values, and handleResult turns each
 * row into a partial task entity added to the list from createRet. The type field steers the
 * table, the column list and the entity class together, so those three must change in step.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.algo.Row;
import kd.bos.workflow.engine.impl.cmd.execution.AbstractBatchQueryCmd;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.task.TaskInfo;

public class GetTasksByIdsBatchCmd extends AbstractBatchQueryCmd<List<TaskInfo>> {

	private static final String HITASKTYPE = "hitask";

	private List<Long> taskIds;

	private String type;

	public GetTasksByIdsBatchCmd(List<Long> taskIds, String type) {
		// Sets the inherited batch count to 500 and keeps the other arguments as given. Any type
		// other than "hitask", including null, selects the active task path.
		this.count = 500;
		this.taskIds = taskIds;
		this.type = type;
	}

	/**
	 * Copies the aliased columns into a new entity for each row. Historic rows get eight fields;
	 * active rows also get batch operation, handle state and business trace number, which only the
	 * active column list selects. Only these fields are set, so the entities are partial.
	 */
	@Override
	protected void handleResult(List<TaskInfo> list, Row r) {
		Long id = r.getLong("id");
		Long processInstanceId = r.getLong("processInstanceId");
		Long processDefinitionId = r.getLong("processDefinitionId");
		String taskDefinitionKey = r.getString("taskDefinitionKey");
		String category = r.getString("category");
		String source = r.getString("source");
		String control = r.getString("control");
		String processType = r.getString("processtype");
		if (HITASKTYPE.equalsIgnoreCase(type)) {
			HistoricTaskInstanceEntity hitask = new HistoricTaskInstanceEntityImpl();
			hitask.setId(id);
			hitask.setProcessInstanceId(processInstanceId);
			hitask.setProcessDefinitionId(processDefinitionId);
			hitask.setTaskDefinitionKey(taskDefinitionKey);
			hitask.setCategory(category);
			hitask.setSource(source);
			hitask.setControl(control);
			hitask.setProcessType(processType);
			list.add(hitask);
		} else {
			String batchOp = r.getString("batchOp");
			String handleState = r.getString("handleState");
			String bizTraceNo = r.getString("biztraceno");
			TaskEntity task = new TaskEntityImpl();
			task.setId(id);
			task.setProcessInstanceId(processInstanceId);
			task.setProcessDefinitionId(processDefinitionId);
			task.setTaskDefinitionKey(taskDefinitionKey);
			task.setCategory(category);
			task.setSource(source);
			task.setBatchOp(batchOp);
			task.setControl(control);
			task.setHandleState(handleState);
			task.setBizTraceNo(bizTraceNo);
			task.setProcessType(processType);
			list.add(task);
		}

	}

	@Override
	protected Object[] createParameter(List<String> subList) {
		// Parses each string back to a Long in sublist order, so the i-th value binds the i-th
		// placeholder that createSQL produced for the same sublist.
		Object[] params = new Object[subList.size()];
		int i = 0;
		for (String t : subList) {
			params[i] = Long.parseLong(t);
			i++;
		}
		return params;
	}

	@Override
	protected String createSQL(List<String> subList) {
		String tableName = "t_wf_task";
		if (HITASKTYPE.equalsIgnoreCase(type)) {
			tableName = "t_wf_hitaskinst";
		}

		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		sql.append(getSelectFields());

		sql.append("from ");
		sql.append(tableName);
		// Adds one placeholder per sublist entry. For three ids the statement ends "from t_wf_task
		// where fid in ( ?, ?, ?)"; with type "hitask" the table is t_wf_hitaskinst instead.
		sql.append(" where fid in (");

		StringJoiner sj = new StringJoiner(",");
		int len = subList.size();
		for (int i = 0; i < len; i++) {
			sj.add(" ?");
		}
		sql.append(sj);
		sql.append(")");
		return sql.toString();
	}

	@Override
	protected Collection<String> getTotal() {
		// Converts every id to its decimal string, keeping order and duplicates; createParameter
		// relies on this form to parse them back.
		List<String> list = new ArrayList<>(taskIds.size());
		taskIds.forEach(id -> {
			list.add(String.valueOf(id));
		});
		return list;
	}

	@Override
	protected List<TaskInfo> createRet() {
		return new  ArrayList<>();
	}
	
	private StringBuilder getSelectFields() {
		StringBuilder selectFields = new StringBuilder();
		// Both column lists end with a space so the "from" appended next stays a separate word.
		// The active table supplies taskDefinitionKey from FTASKDEFID, while the historic one uses
		// FTASKDEFKEY.
		if (HITASKTYPE.equalsIgnoreCase(type)) {
			selectFields.append(
					"FID id,FPROCINSTID processInstanceId,FPROCDEFID processDefinitionId,");
			selectFields.append(
					"FTASKDEFKEY taskDefinitionKey,FCATEGORY category,FSOURCE source,FCONTROL control,fprocesstype processtype ");
		} else {
			selectFields.append(
					"FID id,FPROCINSTID processInstanceId,FPROCDEFID processDefinitionId,");
			selectFields.append(
					"FTASKDEFID taskDefinitionKey,FCATEGORY category,FSOURCE source,FCONTROL control,");
			selectFields.append(
					"FBATCHOP batchop,FHANDLESTATE handlestate,FBIZTRACENO biztraceno,fprocesstype processtype ");
		}
		return selectFields;
	}

}
