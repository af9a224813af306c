/*
 * Delivers workflow messages as in-system notices; to-do create, deal and delete calls, and URL
 * domain wrapping, do nothing here. sendMessage first requires either a to-all flag or at least
 * one user id. It then sends only when the params carry a non-blank systemNotice map.
 * sendSystemNoticeMessage normalises that map's showType and timeOut, which may arrive as strings
 * or numbers. It then merges them with the message fields into one parameter map for
 * SystemNoticeCommonUtil.
 */
package kd.bos.workflow.engine.msg.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.util.sysnotice.SystemNoticeCommonUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

public class SysNoticeServiceHandler extends AbstractServiceHandler {

    private static Log logger = LogFactory.getLog(SysNoticeServiceHandler.class);

    public static final String TYPE = "sysnotice";
    private static final String SYSTEMNOTICE = "systemNotice";
    private static final String SHOWTYPE = "showType";
    private static final String TIMEOUT = "timeOut";
    private static final String URL = "url";
    private static final String DURATION = "duration";
    private static final String CLICKCLASSNAME = "clickClassName";
    private static final String NOTICETYPE = "noticeType";

    @Override
    public String getServiceType() {
        return TYPE;
    }

    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {
    }

    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {
    }

    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
    }

    @Override
    public void wrappMessageUrlDomain(ToDoInfo todoInfo, MessageInfo messageInfo) {
    }

    @Override
    public void sendMessage(MessageContext ctx, MessageInfo message) {
        logger.debug(String.format("SysNotice-sendMsg, content:%s", message.getContent()));
        try {
            super.sendMessage(ctx, message);

            List<Long> userIds = message.getUserIds();
            boolean toAll = message.isToAll();
            // A notice must target everyone or at least one user; otherwise it fails, and the
            // catch below wraps the error with the sysnotice code.
            if (!toAll && (userIds == null || userIds.isEmpty())) {
                throw new WFMessageServiceException(null, WFErrorCode.yzjsendMsgError(),
                        "sysnotice toAll=false or userIds=null");
            }
            Map<String, Object> params = message.getParams();
            // 只有配置了系统通知时才发送
            if (!params.isEmpty() && StringUtils.isNotBlank(params.get(SYSTEMNOTICE))) {
                // Without a systemNotice entry the call ends quietly, with nothing sent and no
                // error.
                sendSystemNoticeMessage(message);
            }

        } catch (Exception e) {
            throw new WFMessageServiceException(e, WFErrorCode.sendMsgErrorCode(TYPE),
                    WfUtils.getExceptionStacktrace(e));
        }
    }

    private void sendSystemNoticeMessage(MessageInfo message) {
        Map<String, Object> params = message.getParams();
        Map<String, Object> systemNoticeParam = (Map<String, Object>) params.get(SYSTEMNOTICE);
        Object st;
        // showType defaults to 1 when absent or of another type; for example "2" parses to 2,
        // while a non-numeric string throws and is wrapped by sendMessage.
        int showType = 1;
        st = systemNoticeParam.get(SHOWTYPE);
        if (st instanceof String) {
            showType = Integer.parseInt((String) st);
        } else if (st instanceof Integer) {
            showType = (int) st;
        }
        // 消息中心暂时不处理"列表提示"
        if (3 == showType) {
            logger.debug("SystemNoticeCommonUtil--showType=列表提示");
            return;
        }

        // timeOut keeps the util's default unless a String, Integer or Long is given; an Integer
        // such as 30 is widened to 30L.
        long timeOut = SystemNoticeCommonUtil.TIMEOUT;
        Object to = systemNoticeParam.get(TIMEOUT);
        if (to instanceof String) {
            timeOut = Long.parseLong((String) to);
        } else if (to instanceof Integer) {
            timeOut = (int) to + 0L;
        } else if (to instanceof Long) {
            timeOut = (long) to;
        }

        // Each optional field keeps its empty or zero default unless the notice map holds a
        // non-blank value for it.
        Object url = "";
        Object duration = 0;
        String clickClassName = "";
        String noticeType = "";

        if (StringUtils.isNotBlank(systemNoticeParam.get(URL))) {
            url = systemNoticeParam.get(URL);
        }
        if (StringUtils.isNotBlank(systemNoticeParam.get(DURATION))) {
            duration = systemNoticeParam.get(DURATION);
        }
        if (StringUtils.isNotBlank(systemNoticeParam.get(CLICKCLASSNAME))) {
            clickClassName = (String) systemNoticeParam.get(CLICKCLASSNAME);
        }
        if (StringUtils.isNotBlank(systemNoticeParam.get(NOTICETYPE))) {
            noticeType = (String) systemNoticeParam.get(NOTICETYPE);
        }

        Map<String, Object> param = new HashMap<>();
        param.put(SHOWTYPE, showType);
        param.put(TIMEOUT, timeOut);
        param.put(URL, url);
        param.put(DURATION, duration);
        param.put(CLICKCLASSNAME, clickClassName);
        param.put("content", message.getContent());
        param.put("title", message.getTitle());
        param.put("messageContent", message.getMessageContent());
        param.put("messageTitle", message.getMessageTitle());
        param.put("accountId", RequestContext.get().getAccountId());
        param.put("userId", message.getUserIds());
        param.put("toAll", message.isToAll());
        param.put("msgId", message.getId());
        // A non-blank noticeType from the notice map overrides the message's own type.
        param.put("msgType", WfUtils.isNotEmpty(noticeType) ? noticeType : message.getType());
        SystemNoticeCommonUtil.sendSystemNoticeMessage(param);

        logger.debug("SysNotice-sendMsgOK");
    }
}
