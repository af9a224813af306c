/*
 * Creates one address-message job per business object for an operation and returns the jobs in
 * object order. Job ids are reserved in one batch from wf_job. Before each job is built, the bill
 * number and reserved id are written into the shared variables map. A bill whose id equals the
 * address business-key variable gets the shared map itself, with that key removed. Every other
 * bill gets a copy without the new process-definition and scheme entries.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;

public class TryTriggerProcessCmd implements Command<List<JobEntity>>, Serializable {

	private static final long serialVersionUID = 6819137312945949955L;
	private String operation;
	private Map<String, Object> variables;
	private DynamicObject[] objs;

	public TryTriggerProcessCmd(DynamicObject[] objs, String operation, Map<String, Object> variables) {
		this.objs = objs;
		this.operation = operation;
		this.variables = variables;
	}

	@Override
	public List<JobEntity> execute(CommandContext commandContext) {
		List<JobEntity> jobEntitys = new ArrayList<JobEntity>();
		if (null == this.objs || this.objs.length == 0) {
			return jobEntitys;
		}
		String entityNumber = this.objs[0].getDataEntityType().getName();

		// Outside testing, a case-insensitive "save" on an entity whose number starts with
		// "wf_tripreqbill_edit" becomes "wf_" plus the operation, so "SAVE" becomes "wf_SAVE". The
		// operation field itself is changed.
		if (!WfUtils.isTesting() && entityNumber.startsWith("wf_tripreqbill_edit")
				&& operation.equalsIgnoreCase("save")) {
			operation = "wf_" + operation;
		}

		// Null variables are replaced so that the puts in the loop have a map to write to.
		if (variables == null) {
			variables = new HashMap<>(16);
		}

		// 第一个参数：TraceTag的名字
		// 第二个参数：TraceTag的值
		// 请将TraceTag的值进行良好的格式化，使之能够一目了然
		try (TraceSpan tracer = Tracer.create("BIZTOWORKFLOW",
				WfTracerHelper.wrapTagValue("TryTriggerProcess", entityNumber, operation))) {
			long[] ids = ORM.create().genLongIds("wf_job", this.objs.length);
			for (int i = 0; i < this.objs.length; i++) {

				String billId = this.objs[i].getPkValue().toString();
				String billNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, objs[i]);
				// The bill number and job id are overwritten on each iteration, so each job is
				// built with its own object's values.
				variables.put("_billno_", billNo);
				variables.put("jobId", ids[i]);
				JobEntity job;
				// Removing the key on a match means that any later object with the same id takes
				// the else branch.
				if (variables.get(VariableConstants.ADDRESS_BUSINESSKEY) != null && variables.get(VariableConstants.ADDRESS_BUSINESSKEY).equals(billId)) {
					variables.remove(VariableConstants.ADDRESS_BUSINESSKEY);
					job = commandContext.getJobManager().createAddressMessageJob(billId, this.operation, entityNumber,
							this.variables);
				} else {
					// Works on a copy so that removing the process-definition and scheme entries
					// leaves the shared map intact for a later matching bill.
					Map<String, Object> variable = new HashMap<>(variables);
					// 移除指定的流程定义和方案
					variable.remove(VariableConstants.ADDRESS_NEWPROCDEFID);
					variable.remove(VariableConstants.ADDRESS_NEWSCHEMEID);

					job = commandContext.getJobManager().createAddressMessageJob(billId, this.operation, entityNumber,
							variable);
				}

				// 使用预先生成的id
				job.setId(ids[i]);
				jobEntitys.add(job);
			}
		}

		return jobEntitys;
	}

}
