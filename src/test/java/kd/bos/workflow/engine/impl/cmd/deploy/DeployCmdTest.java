/*
 * Deploys the standard one-audit model and reads the definitions back from RepositoryService. It
 * also builds a deployment by hand from a model that lacks process_id. The first test checks
 * lookup by id and that a redeploy under the same key becomes the next version. It also checks
 * that a new start uses the latest definition. The second test checks that deploy throws an
 * exception that names the missing property.
 */
package kd.bos.workflow.engine.impl.cmd.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.repository.DeploymentBuilder;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.exception.WFEngineException;

/** A deployment made through createDeployment()...deploy(), behind the licence check of publish. */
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
		// Versions come back as strings and are parsed before comparing: if the first is 1, the
		// second must be 2.
		assertEquals(Integer.parseInt(first.getVersion()) + 1, Integer.parseInt(second.getVersion()));
		assertEquals(second.getId(), repository.getLatestProcessDefinitionByKey(key).getId());

		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(key, bill, new HashMap<>());
		assertNotNull(ProcessTestSupport.firstTask(pi));
		// Starting by key must pick the second definition, not the first.
		assertEquals(second.getId(), ProcessTestSupport.firstTask(pi).getProcessDefinitionId());
	}

	@Test
	void aModelWithoutProcessIdIsNotDeployed() {
		RepositoryService repository = ProcessTestSupport.start().getRepositoryService();
		JSONObject model = ProcessTestSupport.model(ProcessTestSupport.newKey(), "1");
		model.getJSONObject("properties").remove("process_id");
		// The model goes in as a JSON string resource; deploy is called only inside assertThrows.
		DeploymentBuilder builder = repository.createDeployment().name("no id").addString("noid.bpmn20.json", model.toJSONString());

		WFEngineException e = assertThrows(WFEngineException.class, builder::deploy);

		assertTrue(e.getMessage().contains("process_id"), e.getMessage());
	}
}
