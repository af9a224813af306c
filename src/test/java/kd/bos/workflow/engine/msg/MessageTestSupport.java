package kd.bos.workflow.engine.msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import kd.bos.id.ID;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** Messages for the message tests: a context and a message, sent through the engine's message service. */
public final class MessageTestSupport {

	/**
	 * Only static helpers, so there are no instances.
	 */
	private MessageTestSupport() {
	}

	static ProcessEngineConfigurationImpl cfg() {
		// Starts the engine first so that a default process engine exists.
		EngineTestSupport.start();
		return ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
	}

	/** Configures the channel in the host (msg_channel) with the engine's handler class, unless it is there. */
	static void channel(String number, Class<?> handler, Consumer<DynamicObject> settings) {
		// Matched by number only. An existing channel keeps its handler and settings, and the
		// arguments are ignored.
		if (QueryServiceHelper.exists("msg_channel", new QFilter[] { new QFilter("number", "=", number) })) {
			return;
		}
		DynamicObject channel = BusinessDataServiceHelper.newDynamicObject("msg_channel");
		channel.set("number", number);
		channel.set("enable", Boolean.TRUE);
		channel.set("serviceclass", handler.getName());
		channel.set("modifydate", new Date());
		// The settings run after the defaults, so they can override them.
		settings.accept(channel);
		SaveServiceHelper.save(new DynamicObject[] { channel });
	}

	/** A new enabled user with that phone and mail address. */
	static Long user(String phone, String email) {
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		Long id = ID.genLongId();
		user.set("id", id);
		user.set("number", "u" + id);
		user.set("phone", phone);
		user.set("email", email);
		user.set("enable", "1");
		SaveServiceHelper.save(new DynamicObject[] { user });
		return id;
	}

	static MessageContext context() {
		MessageContext ctx = new MessageContext();
		// A fresh business key for each message keeps messages of different tests apart.
		ctx.setBusinessKey(String.valueOf(ID.genLongId()));
		ctx.setEntityNumber("wf_testbill");
		return ctx;
	}

	public static MessageInfo message(String title, String channels, Long... userIds) {
		MessageInfo msg = new MessageInfo();
		msg.setTitle(title);
		msg.setContent("content of " + title);
		msg.setMessageTitle(new LocaleString(title));
		msg.setMessageContent(new LocaleString("content of " + title));
		msg.setNotifyType(channels);
		// A mutable list, not the fixed-size view that Arrays.asList returns.
		msg.setUserIds(new ArrayList<>(Arrays.asList(userIds)));
		return msg;
	}

	/** Sends the message in a command, as the engine does: a message job that the host runs after the command. */
	static void send(MessageContext ctx, MessageInfo msg) {
		cfg().getCommandExecutor().execute(c -> {
			c.getMessageService().sendMessage(ctx, msg);
			return null;
		});
	}
}
