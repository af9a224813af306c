/*
 * Calls message-centre services through ServiceFactory and MessageCenterServiceHelper. Outcomes
 * are checked in the recorded calls, in the result map and in the wf_msg_message and wf_taskjob
 * entities. message builds a MessageInfo for user 1 on the given channels with a unique title, so
 * a stored message can be found again by that title. The SMS test creates an sms channel entry
 * only when none exists. It looks only at CALLS entries added after a size taken before the send,
 * so earlier entries do not count.
 */
package kd.bos.workflow.message.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.framework.StandInRecorder;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.engine.msg.handler.SMSServiceHandler;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.task.service.MessageLogService;

/** The message centre services the host calls through the service factory. */
class MessageCenterServiceTest {

	/**
	 * The generated id in the title makes the existence queries by title match only this message.
	 */
	static MessageInfo message(String channels) {
		MessageInfo msg = new MessageInfo();
		msg.setTitle("service " + ID.genLongId());
		msg.setMessageContent(new LocaleString("content"));
		msg.setContent("content");
		msg.setNotifyType(channels);
		msg.setUserIds(new ArrayList<>(Collections.singletonList(1L)));
		return msg;
	}

	@Test
	void smsChannelRefusesWithoutTheLicenceAndSendsNothing() {
		EngineTestSupport.start();
		// The channel is created only when none exists. An sms channel already present is reused
		// with whatever settings it has.
		if (!QueryServiceHelper.exists("msg_channel", new QFilter[] { new QFilter("number", "=", "sms") })) {
			DynamicObject sms = BusinessDataServiceHelper.newDynamicObject("msg_channel");
			sms.set("number", "sms");
			sms.set("enable", Boolean.TRUE);
			sms.set("serviceclass", SMSServiceHandler.class.getName());
			sms.set("smsprovider", "cloudplat");
			SaveServiceHelper.save(new DynamicObject[] { sms });
		}
		IMessageCenterService service = ServiceFactory.getService(IMessageCenterService.class);
		MessageInfo msg = message("sms");
		int before = StandInRecorder.CALLS.size();

		WFMessageServiceException e = assertThrows(WFMessageServiceException.class, () -> service.sendMessage(msg));

		// The refusal is recognised by 'license' in the exception message. No entry named 'sms'
		// may appear after the remembered size, so reaching the handler before refusing fails the
		// test.
		assertTrue(e.getMessage().contains("license"), e.getMessage());
		synchronized (StandInRecorder.CALLS) {
			assertFalse(StandInRecorder.CALLS.subList(before, StandInRecorder.CALLS.size()).stream().anyMatch(c -> "sms".equals(c[0])));
		}
	}

	@Test
	void batchSendStoresWhatItCanAndReportsAChannelThatIsNotConfigured() {
		EngineTestSupport.start();
		MessageInfo stored = message("mcenter");
		MessageInfo unknown = message("nosuchchannel");

		Map<String, Object> result = MessageCenterServiceHelper.batchSendMessages(Arrays.asList(stored, unknown));

		// One unconfigured channel makes the whole batch report failure, with exactly one fail
		// message naming it. The mcenter message must still be stored, and the unknown one must
		// not be.
		assertEquals(Boolean.FALSE, result.get("success"));
		assertEquals(Collections.singletonList("[nosuchchannel] channel is not enable"),
				((Map<?, ?>) result.get("data")).get("failMsgs"));
		assertTrue(QueryServiceHelper.exists("wf_msg_message", new QFilter[] { new QFilter("title", "=", stored.getTitle()) }));
		assertFalse(QueryServiceHelper.exists("wf_msg_message", new QFilter[] { new QFilter("title", "=", unknown.getTitle()) }));
	}

	@Test
	void messageLogRecordsAToDoHandedToAChannel() {
		EngineTestSupport.start();
		MessageLogService log = (MessageLogService) ServiceFactory.getService("MessageLogService");
		MessageContext ctx = new MessageContext();
		ctx.setBusinessKey(String.valueOf(ID.genLongId()));
		ToDoInfo todo = new ToDoInfo();
		todo.setTaskId(ID.genLongId());
		todo.setState(ToDoInfo.State.DEAL);

		log.insertTaskJob(ctx, todo, "email", "DEALSUCCESS");

		List<DynamicObject> rows = QueryServiceHelper.query("wf_taskjob", "channel,todostate,state,businesskey",
				new QFilter[] { new QFilter("taskid", "=", todo.getTaskId()) });
		assertEquals(1, rows.size());
		assertEquals("email", rows.get(0).getString("channel"));
		assertEquals("DEALSUCCESS", rows.get(0).getString("todostate"));
		assertEquals("DEAL", rows.get(0).getString("state"));
		assertEquals(ctx.getBusinessKey(), rows.get(0).getString("businesskey"));
	}
}
