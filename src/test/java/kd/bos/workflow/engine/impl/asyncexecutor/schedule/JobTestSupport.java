package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.function.BooleanSupplier;

import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/** The running engine's configuration for the schedule tests, and waiting for the jobs the host runs. */
public final class JobTestSupport {

	private JobTestSupport() {
	}

	/**
	 * Starts the shared test engine, then returns the default engine's configuration, whose
	 * command executor the tests use.
	 */
	public static ProcessEngineConfigurationImpl start() {
		EngineTestSupport.start();
		return ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
	}

	/** Waits up to ten seconds for the condition (jobs run on the host's job thread). */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		// 100 checks 100 ms apart make the ten seconds. The check after the loop catches a
		// condition that turned true during the last sleep.
		for (int i = 0; i < 100; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}
