/*
 * Test message channel that only writes debug logs. The three to-do operations log the to-do when
 * the "unittest" channel is enabled in WfConfigurationUtil, and otherwise log that it is disabled.
 * sendMessage logs every message, whether or not the channel is enabled. It never sends anything
 * to an outside service.
 */
package kd.bos.workflow.engine.msg.handler;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

public class UnittestMessageServiceHandler extends AbstractMessageServiceHandler {

    private static final Log log = LogFactory.getLog(UnittestMessageServiceHandler.class);

    private static final String TYPE = "unittest";
    private static final String LOGDESCRIPTION = "Message channel unittest is not enabled!";

    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {
        // The enabled flag is read on each call, so a configuration change takes effect without
        // recreating the handler.
        if (WfConfigurationUtil.isEnabled(TYPE)) {
            log.debug(TYPE + " createToDo..." + info);
        } else {
            log.debug(LOGDESCRIPTION);
        }
    }

    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {
        if (WfConfigurationUtil.isEnabled(TYPE)) {
            log.debug(TYPE + " dealToDo..." + info);
        } else {
            log.debug(LOGDESCRIPTION);
        }
    }

    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        if (WfConfigurationUtil.isEnabled(TYPE)) {
            log.debug(TYPE + " deleteToDo..." + info);
        } else {
            log.debug(LOGDESCRIPTION);
        }
    }

    @Override
    public void sendMessage(MessageContext ctx, MessageInfo message) {
        // Unlike the to-do methods, this does not check whether the channel is enabled.
        log.debug(TYPE + " sendMessage..." + message);
    }

}
