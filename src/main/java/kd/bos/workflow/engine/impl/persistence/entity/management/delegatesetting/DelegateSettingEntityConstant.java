/*
 * Holds the field keys of the delegation setting record. DelegateSettingEntityImpl uses each key
 * both to read and write its backing dynamic object and as the key in the map built by
 * getPersistentState. Two further string codes are defined for the delegation way.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

public final class DelegateSettingEntityConstant {
    /**
     * Each key must match the property name in the entity type, because getters and setters look
     * fields up by these exact strings.
     */
    public static final String ASSIGNORID = "assignorid";
    public static final String TRUSTEEID = "trusteeid";
    public static final String SCOPE = "scope";
    public static final String PROCESSDEFINITIONID = "processdefinitionid";
    public static final String DELEGATENODEID = "delegatenodeid";
    public static final String DELEGATENODENAME = "delegatenodename";
    public static final String ENTRABILLID = "entrabillid";
    public static final String DELEGATERULE = "delegaterule";
    public static final String DELEGATEEXPRESSION = "delegateexpression";
    public static final String DELERULESHOWTEXT = "deleruleshowtext";
    public static final String STARTTIME = "starttime";
    public static final String ENDTIME = "endtime";
    public static final String SENDMSGTOASSIGNOR = "sendmsgtoassignor";
    public static final String RECEIVETODOTASK = "receivetodotask";
    public static final String STATUS = "status";
    public static final String DELEGATETODO = "delegatetodo";
    public static final String CREATORID = "creatorid";
    public static final String MODIFIERID = "modifierid";
    public static final String ISLATESTVERSION = "islatestversion";
    public static final String SOURCE = "source";
    
    /**
     * These two codes tell a delegation by process ("1") apart from a delegation by bill ("2").
     * They are compared as strings, not numbers.
     */
    public static final String DELEGATIONWAY_PROCESS = "1";
    public static final String DELEGATIONWAY_BILL = "2";
    /**
     * The private constructor stops anyone creating an instance, so the class is only a holder of
     * constants.
     */
    private DelegateSettingEntityConstant() {
    }
}
