package kd.bos.workflow.engine.impl.cmd.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/** Issue 4, job 5: a deployment made through createDeployment()...deploy(), behind the licence check of publish. */
class DeployCmdTest {

	@Test
	void deploymentYieldsADefinitionThatIsFoundAndStarts() {
		RepositoryService repository = ProcessTestSupport.start().getRepositoryService();
		String key = ProcessTestSupport.newKey();
		ProcessDefinition first = ProcessTestSupport.deploy(ProcessTestSupport.model(key, "1"));

		ProcessDefinition byId = repository.getProcessDefinition(first.getId());
		assertEquals(key, byId.getKey());
		assertEquals(first.getDeploymentId(), byId.getDeploymentId());

		// a second deployment of the same key is the next version, and the latest
		ProcessDefinition second = ProcessTestSupport.deploy(ProcessTestSupport.model(key, "1"));
		assertEquals(Integer.parseInt(first.getVersion()) + 1, Integer.parseInt(second.getVersion()));
		assertEquals(second.getId(), repository.getLatestProcessDefinitionByKey(key).getId());

		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(key, bill, new HashMap<>());
		assertNotNull(ProcessTestSupport.firstTask(pi));
		assertEquals(second.getId(), ProcessTestSupport.firstTask(pi).getProcessDefinitionId());
	}
}
