/*
 * Copies the entries of a parameter map into a MessageInfo and passes it to
 * BaseMessageServiceHelper.showMessage, except when the show type is "3", where it only logs. The
 * returned map is always empty.
 */
package kd.bos.workflow.engine.msg.util.sysnotice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.basmsg.api.MessageInfo;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.message.BaseMessageServiceHelper;

public class SystemNoticeCommonUtil {

    private static Log logger = LogFactory.getLog(SystemNoticeCommonUtil.class);
    public static final int SHOWTYPE = 1;
    public static final Long TIMEOUT = 30000L;




    /**
     * Each value is cast to a fixed type, so a wrong type (such as an Integer under msgId) throws
     * ClassCastException, while a missing key gives null.
     */
    public static Map<String, Object> sendSystemNoticeMessage(Map<String, Object> param) {
        // 返回对象
        Map<String, Object> resultMap = new HashMap<>();

        logger.info("SystemNoticeCommonUtil-begine invoke base api");
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setId((Long)param.get("msgId"));
        messageInfo.setTitle((String)param.get("title"));
        messageInfo.setContent((String)param.get("content"));
        messageInfo.setMessageTitle((ILocaleString)param.get("messageTitle"));
        messageInfo.setMessageContent((ILocaleString)param.get("messageContent"));
        messageInfo.setToAll((Boolean)param.get("toAll"));
        // The recipient list is read from the key userId.
        messageInfo.setUserList((List)param.get("userId"));
        // String.valueOf accepts a number or a string: showType 3 or "3" both become "3", and a
        // missing key becomes "null", which is then shown.
        messageInfo.setShowType(String.valueOf(param.get("showType")));
        messageInfo.setTimeOut((Long)param.get("timeOut"));
        messageInfo.setUrl((String)param.get("url"));
        messageInfo.setDuration((Integer)param.get("duration"));
        messageInfo.setMsgType((String)param.get("msgType"));
        messageInfo.setClickClassName((String)param.get("clickClassName"));


        // Show type "3" is the list prompt, so no popup is sent.
        if (messageInfo.getShowType().equals("3")) {
            logger.info("SystemNoticeCommonUtil--showType=列表提示");
        } else {
            BaseMessageServiceHelper.showMessage(messageInfo);
        }
        //返回处理结果
        return resultMap;
    }


}
