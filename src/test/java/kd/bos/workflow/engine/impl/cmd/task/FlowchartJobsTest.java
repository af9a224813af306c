package kd.bos.workflow.engine.impl.cmd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.service.WorkflowService;

/** The flowchart of an instance: the graph with its nodes and the node it stands at. Needs jaxen (dom4j XPath) on the classpath. */
class FlowchartJobsTest {

	@Test
	void theFlowchartOfARunningInstanceStandsAtItsOpenNode() {
		WorkflowService wf = ProcessTestSupport.start();
		AuditFlowData flow = new AuditFlowData(2);
		// With two nodes, one approval leaves the instance at audit2, while the graph still lists
		// audit1.
		flow.approve(flow.approvers[0], "fine by me");

		Map<String, Object> data = wf.getRepositoryService()
				.getFlowchartInitDataByProcInstId(wf.getHistoryService().getHistoricProcessInstance(flow.instanceId));
		assertEquals("audit2", data.get("currentCellId"));
		assertTrue(String.valueOf(data.get("graph_xml")).contains("audit1"));
	}
}
