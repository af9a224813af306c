/*
 * Checks that a conditional dynamic configuration scheme keeps its own edited BPMN model and is
 * chosen only for the bills its condition matches. The test deploys a process whose audit1
 * participant is "1". It reads the definition's first scheme as the default, creates a scheme with
 * an amount condition, swaps the participant in that scheme's model JSON for a fresh user, and
 * enables the scheme. It then compares audit1 between the two schemes, asks which scheme a 500
 * bill and a 10 bill resolve to, and starts the big bill's process on the scheme.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/** Dynamic configuration schemes: a scheme with a condition changes the process for the bills it matches. */
class DynamicConfigSchemeJobsTest {

	private static ManagementService management;
	private static RepositoryService repository;

	@BeforeAll
	static void start() {
		management = ProcessTestSupport.start().getManagementService();
		repository = ProcessTestSupport.start().getRepositoryService();
	}

	/**
	 * Returns the value of the first participant entry of the audit1 node, as a string. The cast
	 * throws ClassCastException if audit1 is not a UserTask, and get(0) throws if the participant
	 * list is empty.
	 */
	private static String participantOfAudit1(BpmnModel model) {
		UserTask task = (UserTask) model.getMainProcess().getFlowElement("audit1");
		return String.valueOf(task.getParticipant().getParticipant().get(0).getValue());
	}

	@Test
	void schemeChangesTheProcessForTheBillsItMatches() {
		long other = ProcessTestSupport.newUser("schemeApprover");
		ProcessDefinition def = ProcessTestSupport.deploy("1");
		// The first scheme returned for the new definition serves as the default, which the small
		// bill must fall back to.
		DynamicConfigSchemeEntity defaultScheme = management.getDynamicConfigSchemeByProcDefId(def.getId(), false).get(0);

		ConditionalRuleEntity rule = new ConditionalRuleEntityImpl();
		// 500 > 100 holds and 10 > 100 does not, so the two bills created below resolve to
		// different schemes.
		rule.setExpression("${model.amount > 100}");
		rule.setShowtext(new LocaleString("amount > 100"));
		// The definition id in the scheme number gives each deployment a distinct scheme number.
		DynamicConfigSchemeEntity scheme = management.createDynamicConfigScheme(def.getId(), "big" + def.getId(),
				ConditionalRuleConvertUtil.conditionalRuleToJson(rule), new LocaleString("big bills"), new LocaleString("big bills"));
		String json = management.getDynamicConfigSchemeModelString(scheme.getId());
		// A plain text replace of "value":"1" puts the new user in the scheme's copy of the model.
		// If the JSON spells that value in any other way, nothing is replaced and the first
		// assertion below fails.
		management.updateDynamicConfigScheme(scheme, json.replace("\"value\":\"1\"", "\"value\":\"" + other + "\""), null, null, null);
		// Enabling is a second update call, made after the five-argument call has written the
		// model JSON.
		scheme.setState("enable");
		management.updateDynamicConfigScheme(scheme);

		// The scheme's model now names the new user, while the default scheme still names "1", so
		// editing the scheme left the default model unchanged.
		assertEquals(String.valueOf(other), participantOfAudit1(management.getDynamicConfigSchemeBpmnModel(scheme.getId())));
		assertEquals("1", participantOfAudit1(management.getDynamicConfigSchemeBpmnModel(defaultScheme.getId())));
		String big = ProcessTestSupport.newBill(new BigDecimal(500));
		String small = ProcessTestSupport.newBill(BigDecimal.TEN);
		// 500 passes the amount > 100 condition and resolves to the new scheme; 10 fails it and
		// resolves to the default scheme.
		assertEquals(scheme.getId(), repository.getSchemeIdByProcDefIdAndDym(def.getId(),
				BusinessDataServiceHelper.loadSingle(big, ProcessTestSupport.BILL)));
		assertEquals(defaultScheme.getId(), repository.getSchemeIdByProcDefIdAndDym(def.getId(),
				BusinessDataServiceHelper.loadSingle(small, ProcessTestSupport.BILL)));

		// the big bill's process runs on the scheme
		Long pi = ProcessTestSupport.startProcess(def.getKey(), big, Collections.singletonMap("SCHEMEID", scheme.getId()));
		TaskEntity task = ProcessTestSupport.firstTask(pi);
		// SCHEMEID in the start variables names the scheme, so the first task's participants must
		// be exactly the new user and not user 1.
		assertEquals(Collections.singletonList(other), ProcessTestSupport.start().getTaskService()
				.getParticipantInfoByTaskIds(Collections.singletonList(task.getId())).stream()
				.map(HistoricIdentityLinkEntity::getUserId).collect(Collectors.toList()));
	}
}
