package kd.bos.workflow.engine.msg;

/**
 * The kinds of workflow messages and to-dos; the number is the scene key message templates are
 * registered under.
 */
public enum MessageTypeEnum {

    TODO("todo"),
    CIRCULATION("circulation"),
    COORDINATE("coordinate"),
    /**
     * Numbers are case sensitive: "coordinateReply" is not "coordinatereply".
     */
    COORDINATEREPLY("coordinateReply"),
    TRANSFER("transfer"),
    WITHDRAW("withdraw"),
    ADDSIGN("addsign"),
    REMINDERS("reminders"),
    REJECT("reject"),
    URGENCY("urgency"),
    COMPLETEDELEGATE("completeDelegate"),
    PROCEND("procEnd"),
    SUBSCRIBEYZJRESULT("subscribeYzjResult"),
    /**
     * Number and constant name differ here, so map between them with getNumber, not name().
     */
    ADMINALARM("alarmNotation");

    private final String number;

    MessageTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
