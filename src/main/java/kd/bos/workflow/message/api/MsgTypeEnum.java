package kd.bos.workflow.message.api;

/**
 * The message types of the message centre; the number is the type stored on a message
 * ({@code MessageInfo.setType}) and used to pick its channels.
 */
public enum MsgTypeEnum {

    /**
     * getTaskAndMessageFields matches these four numbers, ignoring case, to return the message
     * fields.
     */
    MESSAGE("message"),
    NOTICE("notice"),
    WARNING("warning"),
    ALARM("alarm");

    private final String number;

    MsgTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
