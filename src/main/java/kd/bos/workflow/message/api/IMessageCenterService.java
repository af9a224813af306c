package kd.bos.workflow.message.api;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.operation.CirculateOperationParam;
import kd.bos.workflow.engine.task.operation.TransferOperationParam;

/**
 * The message centre: sends and stores the messages sent to it, circulates and transfers business tasks,
 * and gives the fields and links of its lists.
 */
public interface IMessageCenterService {

    /** Sends the message through the channels of its notify type. */
    void sendMessage(MessageInfo messageInfo);

    /**
     * Stores without sending; the implementation also counts the unread message for each receiver
     * when its type is known.
     */
    void saveMessage(MessageInfo messageInfo);

    /**
     * Each task is handled on its own; failures are counted in the result rather than thrown.
     */
    BatchOperateResult circulateBizTask(CirculateOperationParam param);

    BatchOperateResult transferBizTask(TransferOperationParam param);

    /** The fields ("fieldKey", ...) of the task and message list of the query type. */
    List<Map<String, String>> getTaskAndMessageFields(String queryType);

    /** The link of a bill ("data") for a message: the form, its mobile form and the bill id. */
    Map<String, Object> builMessageUrl(String formId, String mobileFormId, Long billId, Map<String, Object> params);
}
