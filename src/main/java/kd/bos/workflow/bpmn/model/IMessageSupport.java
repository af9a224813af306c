package kd.bos.workflow.bpmn.model;

import java.util.List;

/**
 * Holds the messages sent when a node is entered and when it is left.
 */
public interface IMessageSupport {

    /**
     * 获取流出消息
     */
    List<MessageSendModel> getOutMsg();

    /**
     * 获取流入消息
     */
    List<MessageSendModel> getInMsg();

    /**
     * 设置流出消息
     * @param outMsg
     */
    void setOutMsg(List<MessageSendModel> outMsg);

    /**
     * 设置流入消息
     * @param inMsg
     */
    void setInMsg(List<MessageSendModel> inMsg);
}
