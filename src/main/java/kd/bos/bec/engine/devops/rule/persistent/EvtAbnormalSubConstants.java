/*
 * Holds the property keys of the abnormal-subscription record, read and written by
 * EvtAbnormalSubEntityImpl, and the fixed values its relieve type and subscription state take.
 */
package kd.bos.bec.engine.devops.rule.persistent;

public class EvtAbnormalSubConstants {
    private EvtAbnormalSubConstants() {}

    /**
     * In the entity implementation each key serves both as the DynamicObject property name and as
     * the SimplePropertyAttribute name, so changing a key here changes both.
     */
    public static final String REGULAR_ID = "regularId";
    public static final String EVENT_ID = "eventId";
    public static final String EVENT_NUMBER = "eventNumber";
    public static final String EVENT_NAME = "eventName";
    public static final String SUBSCRIPTION_ID = "subscriptionId";
    public static final String SUBSCRIPTION_NUMBER = "subscriptionNumber";
    public static final String SUBSCRIPTION_NAME = "subscriptionName";
    public static final String OPERATE_TYPE = "operateType";
    public static final String DEAL_OPTION = "dealOption";
    public static final String EXPLAIN = "explain";
    public static final String RELIEVE_DATE = "relieveDate";
    public static final String RELIEVE_TYPE = "relieveType";
    public static final String SUB_STATE = "subState";
    public static final String SCENE = "scene";
    public static final String CREATOR_ID = "creatorId";
    public static final String CREATOR_NAME = "creatorName";
    public static final String RELIEVER_ID = "relieverId";
    public static final String RELIEVER_NAME = "relieverName";
    public static final String ERROR_LEVEL = "errorLevel";

    /**
     * Values stored under RELIEVE_TYPE.
     */
    public static final String RELIEVETYPE_VALUE_AUTO = "auto";
    public static final String RELIEVETYPE_VALUE_MANUAL = "manual";
    /**
     * 订阅状态：1:挂起，0:执行中，2:恢复中
     */
    public static final String VALUE_SUSPEND = "1";
    public static final String VALUE_EXECUTING = "0";
    /**
     * CompleteRelieveSuspendSubCmd queries for this relieving value and replaces it with
     * VALUE_EXECUTING before moving records to history.
     */
    public static final String VALUE_RELIEVEING = "2";

}
