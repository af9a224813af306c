package kd.bos.workflow.engine.impl.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A stencil type is an instance of every type it inherits from in the designer's product templates, and of no other. */
class BpmnModelUtilTest {

	@Test
	void aStencilTypeFollowsItsParents() {
		assertTrue(BpmnModelUtil.instanceofAuditTask("YunzhijiaTask"));
		assertTrue(BpmnModelUtil.instanceofUserTask("YunzhijiaTask"));
		assertTrue(BpmnModelUtil.instanceofAutoTask("CompensateTask"));
		assertFalse(BpmnModelUtil.instanceofBillTask("AuditTask"));
	}
}
