/*
 * Holds the property keys and fixed values that NodeTemplateEntityImpl uses to read and write its
 * backing DynamicObject. Its other constants group by role: version names, development-type names
 * and codes, map keys, stored flag codes, fixed record ids, permission item ids and node stencil
 * type names. It has a private constructor, so it is only a holder for static constants.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

public final class NodeTemplateEntityConstants {

    private NodeTemplateEntityConstants() {
    }

    /**
     * Property names of the backing record. The getters, setters and getPersistentState all key on
     * these strings, so renaming one changes which stored field is read.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    public static final String STENCILTYPE = "stenciltype";
    public static final String GROUPID = "groupid";
    public static final String APPID = "appid";
    public static final String ENTITYID = "entityid";
    public static final String ISINITIALIZATION = "isinitialization";
    public static final String ISEXTEND = "isextend";
    public static final String ISSYSTEMNODE = "issystemnode";
    public static final String CREATOR = "creator";
    public static final String CREATORID = "creatorid";
    public static final String DEVELOPMENTTYPE = "developmenttype";
    public static final String ENABLE = "enable";
    public static final String STATUS = "status";
    public static final String MASTERID = "masterid";
    public static final String PROPERTIES = "properties";
    public static final String BIZIDENTIFICATION = "bizidentification";
    public static final String CLOUDID = "cloudid";
    public static final String PROCESSTYPE = "processtype";
    public static final String VERSION = "version";
    public static final String CREATETIME = "createtime";
    public static final String MODIFIER = "modifier";
    public static final String MODIFIERID = "modifierid";
    public static final String MODIFYTIME = "modifytime";
    public static final String ISHIDDEN = "ishidden";
    /**
     * Holds the same string as NODE_HRACTIVITY, so the two compare equal.
     */
    public static final String HRACTIVITY = "HRActivity";
    public static final String PROPSDEFINITION = "propsdefinition";

    /**
     * Version names, compared as strings with the version property.
     */
    public static final String VERSION_PREMIUM = "Premium";
    public static final String VERSION_STANDARD = "Standard";

    /**
     * Development-type names. Their stored single-letter codes are the *_VALUE constants further
     * down.
     */
    public static final String DEVELOPMENTTYPE_EXPEND = "expend";
    public static final String DEVELOPMENTTYPE_ADDNEW = "addNew";
    public static final String DEVELOPMENTTYPE_COPY = "copy";

    /**
     * Keys for maps that carry template data. ISRETAINBILLINFO and MODELTYPE are camel-cased like
     * these, unlike the lower-case property names above.
     */
    public static final String MAP_BASICINFORMATION = "basicInformation";
    public static final String MAP_NEWESTPROPERTIES = "newestProperties";
    public static final String MAP_DOMAINMODELSTENCILS = "domainModelStencils";
    public static final String ISRETAINBILLINFO = "isRetainBillInfo";
    public static final String MODELTYPE = "modelType";

    /**
     * Stored string codes. ENABLEVALUE and HIDDENVALUE share one string, and so do STATUSVALUE and
     * DEVELOPMENTTYPE_ADD_VALUE, so a value alone does not tell which constant produced it.
     */
    public static final String ENABLEVALUE = "1";
    public static final String HIDDENVALUE = "1";
    public static final String STATUSVALUE = "C";
    public static final String DEVELOPMENTTYPE_COPY_VALUE = "D";
    public static final String DEVELOPMENTTYPE_ADD_VALUE = "C";
    public static final String DEVELOPMENTTYPE_EXPEND_VALUE = "B";
    /**
     * Fixed record ids held as boxed Long. Compare them with equals, not ==, because autoboxing
     * caches only values from -128 to 127.
     */
    public static final Long SYSTEMNODEID = 1392695779386227712L;
    public static final Long SSCNODEID = 1392710537170679808L;

    /**
     * Permission item ids, used only as opaque strings.
     */
    public static final String PERMNODEWORKBOX = "2QY6K1GEB8LR";
    public static final String PERMNODETEMPLATEEXPEND = "39DYSNBAI96I";
    public static final String PERMNODETEMPLATEEXPORTSQL = "39DZNN+5RFT/";

    /**
     * Stencil type names that can appear in the stenciltype property.
     */
    public static final String NODE_USERTASK = "UserTask";
    public static final String NODE_AUDITTASK = "AuditTask";
    public static final String NODE_YUNZHIJIATASK = "YunzhijiaTask";
    public static final String NODE_SSCAPPROVE = "SSCApprove";
    public static final String NODE_AUTOTASK = "AutoTask";
    public static final String NODE_HRACTIVITY = "HRActivity";
}
