/*
 * Checks that deploying stores a node's participant as a row in t_wf_participantmodel, and that
 * one batch transfer from a leaver to a receiver rewrites that stored value to the receiver. A
 * process instance for a new bill is started before the transfer runs.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.service.WorkflowService;

/** Deploying stores a node's participants as rows, which a leaver's batch transfer rewrites. */
class DynamicPartialTest {

	@Test
	void deployedNodeParticipantsGoToTheReceiverOfALeaver() {
		WorkflowService service = ProcessTestSupport.start();
		long leaver = ProcessTestSupport.newUser("leaver");
		long receiver = ProcessTestSupport.newUser("receiver");
		ProcessDefinition def = ProcessTestSupport.deploy(String.valueOf(leaver));
		// Exactly one stored value, the leaver's id, for example "[123]" when the id is 123.
		assertEquals("[" + leaver + "]", participantValues(def).toString());

		ProcessTestSupport.startProcess(def.getKey(), ProcessTestSupport.newBill(BigDecimal.ONE), null);
		// The leaver is passed as a long and the receiver as a string.
		service.getRuntimeService().worksBatchTransfer(leaver, String.valueOf(receiver));
		assertEquals("[" + receiver + "]", participantValues(def).toString());
	}

	/**
	 * Collects fvalue from every participant row of the definition, in result-set order; the list
	 * is empty when no row matches.
	 */
	private static List<String> participantValues(ProcessDefinition def) {
		return DB.query(DBRoute.workflow, "SELECT fvalue FROM t_wf_participantmodel WHERE fprocdefid = ? AND fproperty = 'participant'",
				new Object[] { def.getId() }, rs -> {
					List<String> values = new ArrayList<>();
					while (rs.next()) {
						values.add(rs.getString(1));
					}
					return values;
				});
	}
}
