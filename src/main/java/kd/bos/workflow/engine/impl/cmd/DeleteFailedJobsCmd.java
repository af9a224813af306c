/*
 * Deletes failed jobs by id, one entity at a time, and writes a single operation log entry for the
 * whole batch under the given app. For each job, the log text gives its task id when the handler
 * configuration carries a model, and its job id otherwise.
 */
package kd.bos.workflow.engine.impl.cmd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntity;

public class DeleteFailedJobsCmd implements Command<Void>{

	private List<Long> jobIds;
	
	private String appId;

	public DeleteFailedJobsCmd(List<Long> jobIds, String appId) {
		this.jobIds = jobIds;
		this.appId = appId;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		
		// Ids with no stored job are skipped silently, because only the entities that were found
		// are looped over.
		QFilter filters[] = new QFilter[]{new QFilter("id", QCP.in, jobIds)};
		List<FailedJobEntity> failedJobs = commandContext.getFailedJobEntityManager().findByQueryFilters(filters);
		
		StringBuilder sb = new StringBuilder();
		Long id = null;
		for (FailedJobEntity failedJob : failedJobs) {

			id = failedJob.getId();
			sb.append(getTaskIdDesc(failedJob));
			
			commandContext.getFailedJobEntityManager().delete(failedJob);
		}
		
		// The Id shown is that of the last job deleted, followed by the per-job descriptions. The
		// entry is still written with a null Id when no job was found.
		WfUtils.addLogByAppId(
				"wf_failedjob",
				ResManager.loadKDString("删除失败任务",
						"DeleteFailedJobsCmd_1", "bos-wf-engine"),
				String.format("Id:[%s]%s", id, sb.toString()),
				appId);
		return null;
	}
	
	private String getTaskIdDesc(FailedJobEntity failedJob){

		String ret = null;
		// The handler configuration must be JSON whose model field, if present, is itself JSON
		// text holding a taskId.
		JSONObject configuration = JSON.parseObject(failedJob.getJobHandlerConfiguration());
		String modelStr = configuration.getString("model");
		if (WfUtils.isNotEmpty(modelStr)) {
			JSONObject model = JSON.parseObject(modelStr);
			ret = String.format("TaskId: %s. ", model.get("taskId"));
		}else {
			ret = String.format("JobId: %s. ", failedJob.getId());
		}
		return ret;
	}
}
