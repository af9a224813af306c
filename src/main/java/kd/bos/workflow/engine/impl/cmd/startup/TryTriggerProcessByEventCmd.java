/*
 * Builds one event-address message job per bill id for a given entity and event, and returns the
 * jobs in the same order as the bill ids. Ids are reserved in a single batch from the wf_job
 * sequence before the loop. Each job then takes the id at its bill's index. The whole loop runs
 * inside a trace span tagged with the entity and event numbers.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.ORM;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public class TryTriggerProcessByEventCmd implements Command<List<JobEntity>>, Serializable {

	private static final long serialVersionUID = -2244529801243383671L;
	private String[] billIds;
	private String entityNumber;
	private String eventNumber;
	private Map<String, Object> variables;

	public TryTriggerProcessByEventCmd(String[] billIds, String entityNumber, String eventNumber,
			Map<String, Object> variables) {
		this.billIds = billIds;
		this.entityNumber = entityNumber;
		this.eventNumber = eventNumber;
		this.variables = variables;
	}

	@Override
	public List<JobEntity> execute(CommandContext commandContext) {
		List<JobEntity> jobEntities = new ArrayList<JobEntity>();
		// A null or empty id array returns an empty list at once, so no ids are reserved and no
		// trace span is opened.
		if (null == this.billIds || this.billIds.length == 0) {
			return jobEntities;
		}
		JobManager jobManager = commandContext.getJobManager();

		// 第一个参数：TraceTag的名字
		// 第二个参数：TraceTag的值
		// 请将TraceTag的值进行良好的格式化，使之能够一目了然
		try (TraceSpan tracer = Tracer.create("BIZTOWORKFLOW",
				WfTracerHelper.wrapTagValue("TryTriggerProcessByEvent", this.entityNumber, this.eventNumber))) {
			// 批量生成id
			long[] ids = ORM.create().genLongIds("wf_job", this.billIds.length);
			// The id array was requested with billIds.length slots, so index i is always in range
			// for ids.
			for (int i = 0; i < this.billIds.length; i++) {
				String billId = this.billIds[i];
				// The same variables map instance is handed to every job in the batch.
				JobEntity job = jobManager.createEventAddressMessageJob(this.entityNumber, billId, this.eventNumber,
						this.variables);
				// Pairs the reserved id with its bill by index: the third bill gets ids[2].
				job.setId(ids[i]);
				jobEntities.add(job);
			}
		}
		return jobEntities;
	}

}
