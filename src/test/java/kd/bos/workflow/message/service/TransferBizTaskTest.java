/*
 * Starts a one-task process assigned to user 1 and transfers that task through
 * IMessageCenterService.transferBizTask, with user 1 as operator and a new user as transferer.
 * After the bill's jobs are awaited, the result must report one success. The task's participant
 * list must then contain the new user and no longer contain user 1.
 */
package kd.bos.workflow.message.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.operation.TransferOperationParam;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

class TransferBizTaskTest {

	@Test
	void transferBizTaskHandsTheTaskFromTheOperatorToTheTransferer() {
		WorkflowService wf = ProcessTestSupport.start();
		long to = ProcessTestSupport.newUser("biztransferee");
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy("1").getKey(), bill, new HashMap<>());
		TaskEntity task = ProcessTestSupport.firstTask(pi);
		TransferOperationParam param = new TransferOperationParam();
		param.setTaskIds(Collections.singletonList(task.getId()));
		param.setOperaterId(1L);
		param.setTransfererId(to);
		param.setTransferOpinion(new LocaleString("please"));
		param.setTransferSubscribe(Boolean.FALSE);

		BatchOperateResult result = ServiceFactory.getService(IMessageCenterService.class).transferBizTask(param);
		ProcessTestSupport.waitForJobs(bill);

		// getValidateMsg is passed as the assertion message, so a refused transfer shows its
		// reason.
		assertEquals(1, result.getSucessCount(), result.getValidateMsg());
		// Participants are read per task id as identity-link entries and reduced to their user ids
		// for the two membership checks.
		List<Long> users = wf.getTaskService().getParticipantInfoByTaskIds(Collections.singletonList(task.getId())).stream()
				.map(HistoricIdentityLinkEntity::getUserId).collect(Collectors.toList());
		assertTrue(users.contains(to), users.toString());
		assertFalse(users.contains(1L), users.toString());
	}
}
