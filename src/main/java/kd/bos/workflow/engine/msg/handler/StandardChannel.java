/*
 * Lists the built-in message channels, each bound to the string key used to look it up.
 */
package kd.bos.workflow.engine.msg.handler;

public enum StandardChannel {

    sysnotice("sysnotice"),
    sms("sms"),
    dingding("dingding"),
    welink("welink"),
    email("email"),
    weixinqy("weixinqy"),
    kingdee_sky("kingdee_sky"),
    yunzhijia("yunzhijia"),
	yunzhijiaup("yunzhijiaup"),
	yunzhijiaeco("yunzhijiaeco");

    private String value;
    private static final StandardChannel[] standardChannels = StandardChannel.values();

    StandardChannel(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Linear scan of the cached values array; an unknown or null value returns null.
     */
    public static StandardChannel getStandardChannel(String value) {
        for (StandardChannel standardChannel : standardChannels) {
            if (standardChannel.getValue().equals(value)) {
                return standardChannel;
            }
        }
        return null;
    }

}
