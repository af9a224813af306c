/*
 * Checks that the engine does not start while the engine-start system property is "false", and
 * that it does start once the property is cleared.
 */
package kd.bos.workflow.service.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.workflow.engine.WfConfigurationUtil;

class WorkflowEngineServiceTest {

	@Test
	void startLeavesTheEngineUnstartedWhenWorkflowIsSwitchedOff() {
		// The property is cleared in finally so other tests in the same JVM see the default again.
		System.setProperty(WfConfigurationUtil.ENGINESTART, "false");
		try {
			WorkflowEngineService engine = new WorkflowEngineService();
			engine.start();
			assertFalse(engine.isStarted());
		} finally {
			System.clearProperty(WfConfigurationUtil.ENGINESTART);
		}
		// A new instance is needed, since the one above already ran start with the switch off.
		WorkflowEngineService engine = new WorkflowEngineService();
		engine.start();
		assertTrue(engine.isStarted());
	}
}
