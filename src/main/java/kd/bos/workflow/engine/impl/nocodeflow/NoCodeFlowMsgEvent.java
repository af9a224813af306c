/*
 * Keeps workflow detail log records in step with asynchronous message delivery results. The
 * success and failure callbacks first run the interface's default handling. Both then call
 * updateDetailLog. That method finds wf_detaillog rows by message id and channel, writes the
 * reported state and any error text into them, and saves them. It logs any exception from loading
 * or saving and does not rethrow it, so a failed log update never reaches the messaging caller.
 */
package kd.bos.workflow.engine.impl.nocodeflow;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.IMsgEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 无代码异步调用监听
 */
public class NoCodeFlowMsgEvent implements IMsgEventListener {
    private static Log log = LogFactory.getLog(NoCodeFlowMsgEvent.class);

    private static final String NOTIFYTYPE = "notifyType";
    private static final String STATE = "state";
    private static final String ERRORINFO = "errorinfo";

    @Override
    public void subSuccessMsgInfo(Long msgId, Map<String, Object> data) {
        IMsgEventListener.super.subSuccessMsgInfo(msgId, data);
        updateDetailLog(msgId,data);
    }

    @Override
    public void subFailMsgInfo(Long msgId, Map<String, Object> data) {
        IMsgEventListener.super.subFailMsgInfo(msgId, data);
        updateDetailLog(msgId,data);
    }

    /**
     * Reads three keys from the callback data: notifyType selects the channel, state goes into the
     * opinion field, and errorinfo, if present, goes into errormessage. The data map itself must
     * not be null, because it is read without a check.
     */
    private static void updateDetailLog(Long msgId, Map<String, Object> data) {
        // Without a notifyType there is no channel value to filter on, so the call does nothing.
        if (data.get(NOTIFYTYPE) == null) {
            return;
        }
        log.debug("NoCodeFlowMsgEvent enter");
        QFilter q1 = new QFilter("messageid", "=", msgId);
        QFilter q2 = new QFilter( "channel", "=", data.get(NOTIFYTYPE));
        QFilter[] filters = new QFilter[]{q1,q2};
        try {
            // The query matches both the message id and the channel, so a message sent on several
            // channels only touches the row for the channel that reported back.
            DynamicObject[] objs = BusinessDataServiceHelper.load("wf_detaillog","id,errormessage,opinion,modifydate",filters);
            if (objs == null || objs.length == 0) {
                return;
            }
            // Only the first loaded row is changed, but the whole loaded array is passed to save
            // below.
            objs[0].set("opinion", data.get(STATE));
            if (data.get(ERRORINFO) != null) {
                // The error text is passed through WfUtils.subStringForMax with 900 as its limit
                // before it is stored.
                objs[0].set("errormessage", WfUtils.subStringForMax(data.get(ERRORINFO).toString(), 900));
            }
            SaveServiceHelper.save(objs);
        } catch (Exception e) {
            log.error("NoCodeFlowMsgEvent updateDetailLog is error : " + WfUtils.getExceptionStacktrace(e));
        }
    }

}
