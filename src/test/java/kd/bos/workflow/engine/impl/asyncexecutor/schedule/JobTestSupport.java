package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.exception.WFBotpCalcExecption;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Jobs for the schedule tests: a job handler type registered in the running engine that records
 * each run of a job (by root job id) and, until the job is healed, fails a job whose mode is
 * "fail" (a plain error) or "botp" (a bill calculation error, retried at once).
 */
public final class JobTestSupport {

	public static final String TYPE = "test-recording-job";

	/** Ids of the root jobs the test handler has run. */
	public static final Set<Long> RAN = ConcurrentHashMap.newKeySet();

	/** Number of runs of each root job, failed ones included. */
	public static final Map<Long, Integer> RUNS = new ConcurrentHashMap<>();

	/** Root jobs that no longer fail. */
	public static final Set<Long> HEALED = ConcurrentHashMap.newKeySet();

	private JobTestSupport() {
	}

	public static ProcessEngineConfigurationImpl start() {
		EngineTestSupport.start();
		ProcessEngineConfigurationImpl cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
				.getProcessEngineConfiguration();
		Map<String, JobHandler> handlers = cfg.getJobHandlers();
		handlers.computeIfAbsent(TYPE, t -> new JobHandler() {
			@Override
			public String getType() {
				return TYPE;
			}

			@Override
			public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
				Long root = job.getRootJobId() == null ? job.getId() : job.getRootJobId();
				RUNS.merge(root, 1, Integer::sum);
				if (!HEALED.contains(root)) {
					if (configuration.contains("\"fail\"")) {
						throw new IllegalStateException("test job fails");
					}
					if (configuration.contains("\"botp\"")) {
						throw new WFBotpCalcExecption(WFErrorCode.jobExecutingError(), new Object[] { root, "test" });
					}
				}
				RAN.add(root);
			}
		});
		return cfg;
	}

	/** Inserts an executable job of the test type whose lock expired a minute ago. */
	public static JobEntity insertDueJob(ProcessEngineConfigurationImpl cfg, String mode, int retries) {
		return cfg.getCommandExecutor().execute(ctx -> {
			JobEntity job = ctx.getJobEntityManager().create();
			job.setJobHandlerType(TYPE);
			job.setJobHandlerConfiguration("{\"mode\":\"" + mode + "\"}");
			job.setJobType("message");
			job.setSource(JobHandleStrategyFactory.getWFSource());
			job.setState(JobStateEnum.CREATED.getNumber());
			job.setRetries(retries);
			job.setLockExpirationTime(new Date(System.currentTimeMillis() - 60_000L));
			ctx.getJobEntityManager().insert(job);
			return job;
		});
	}

	/** Inserts a timer job of the test type that fell due a minute ago. */
	public static TimerJobEntity insertDueTimerJob(ProcessEngineConfigurationImpl cfg, String mode, int retries) {
		return cfg.getCommandExecutor().execute(ctx -> {
			TimerJobEntity job = ctx.getTimerJobEntityManager().create();
			job.setJobHandlerType(TYPE);
			job.setJobHandlerConfiguration("{\"mode\":\"" + mode + "\"}");
			job.setJobType("timer");
			job.setRetries(retries);
			job.setDuedate(new Date(System.currentTimeMillis() - 60_000L));
			ctx.getTimerJobEntityManager().insert(job);
			return job;
		});
	}

	/** Waits up to ten seconds for the condition (jobs run on the host's job thread). */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}
