/*
 * String codes used as keys in OperationsRegister and as the fieldName of operation metadata. The
 * keys ending in Expire are registered to expire operation classes.
 */
package kd.bos.workflow.engine.task.center.operation;

public class OperationKeys {

    public static final String SENDYZJMESSAGEO_PERATION = "sendYzjMessage";
    public static final String MOVETOFOLDER_PERATION = "moveToFolder";
    public static final String SETTASKLEVEL_PERATION = "setTaskLevel";
    public static final String CIRCULATED_PERATION = "circulated";
    /**
     * Codes are matched as exact, case-sensitive map keys, so this value must be used with its
     * capital T.
     */
    public static final String TRANSFER_PERATION = "Transfer";

    public static final String SENDMESSAGEEXPIRE = "sendMessageExpire";

    public static final String AUTOAUDITEXPIRE = "autoAuditExpire";

    public static final String SKIPEXPIRE = "skipExpire";

    public static final String TRANSFEREXPIRE = "transferExpire";

    public static final String PLUGINEXPIRE = "pluginExpire";

}
