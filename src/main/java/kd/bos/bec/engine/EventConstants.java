/*
 * Holds shared string constants used as map keys for event parameters, and evt_-prefixed names
 * that identify engine records. Holding them in one place keeps producers and readers of these
 * keys matched, since the lookups compare exact, case-sensitive strings.
 */
package kd.bos.bec.engine;

public class EventConstants {
    /**
     * Key for an event's kind; the two constants below are its values.
     */
    public static final String EVENT_TYPE = "eventType";
    public static final String EVENT_TYPE_ENTITY = "entityEvent";
    public static final String EVENT_TYPE_JSON = "jsonEvent";

    /**
     * Keys read for JSON events: the event number and the raw JSON text.
     */
    public static final String EVENT_PARAMS_EVENTNUMBER = "eventNumber";
    public static final String EVENT_PARAMS_JSON = "json";

    /**
     * Keys for entity events. The business key uses all-lowercase "businesskeys", unlike its
     * camelCase neighbours, so lookups must use this exact spelling.
     */
    public static final String EVENT_PARAMS_ENTITYNUMBER = "entityNumber";
    public static final String EVENT_PARAMS_BUSINESSKEYS = "businesskeys";
    public static final String EVENT_PARAMS_OPERATION = "operation";

    public static final String EVT_DEADLETTERJOB = "evt_deadletterjob";
    public static final String EVT_JOB = "evt_job";
    public static final String EVT_TIMERJOB = "evt_timerjob";
    public static final String EVT_ABNORMALINSTANCE = "evt_abnormalinstance";
    public static final String EVT_LOG = "evt_log";
    public static final String EVT_EVENT = "evt_event";
    public static final String EVT_SERVICE = "evt_service";
    public static final String EVT_SUBSCRIPTION = "evt_subscription";

    /**
     * Parameter keys naming the event, service and service configuration, the business-key line,
     * the sub-app number and the parameter record id.
     */
    public static final String EVENT_PARAMS_EVENT = "event";
    public static final String EVENT_PARAMS_SERVICE = "service";
    public static final String EVENT_PARAMS_SERVICECONFIG = "serviceconfig";
    public static final String EVENT_PARAMS_EVENTBIZKEYLINE ="eventBizkeyLine";
    public static final String EVENT_PARAMS_APPNUMFORSUBAPP = "appNumForSubApp";
    public static final String EVENT_PARAMS_ID = "eventParamsId";


    public static final String EVT_HIJOB = "evt_hijob";
    public static final String EVT_RULE = "evt_rule";
    public static final String EVT_ABNORMALSUBS= "evt_abnormalsubs";
    public static final String EVT_HIABNORMALSUBS= "evt_hiabnormalsubs";
    public static final String EVT_ADDABNOMALSUB="evt_addabnomalsub";
    public static final String EVT_RULEPARAM="evt_ruleparam";
}
