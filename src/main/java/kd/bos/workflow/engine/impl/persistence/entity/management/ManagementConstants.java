/*
 * Collects string keys used for workflow management fields, entry entities, plugins and
 * parameters, plus three shared SuspensionState instances. Many values are lower-case column
 * names, while others are camel-case keys. Several constants share a value, so changing one string
 * does not change its twin.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

public final class ManagementConstants {
  public static final String SHOWTEXT = "showtext";
  public static final String DESCRIPTION = "description";
  public static final String VALIDTIME = "validtime";
  public static final String EXPRESSION = "expression";
  public static final String VERSION = "version";
  public static final String PLUGIN = "plugin";
  /**
   * PROCDEFID and PROCESS_DEFINITION_ID further down both hold "procdefid", while PROCDEF_ID holds
   * "procdefId".
   */
  public static final String PROCDEFID = "procdefid";
  /**
   * MODIFIERID holds the lower-case "modifierid" and MODIFIER_ID below the camel-case
   * "modifierId"; string comparison is case-sensitive, so the two are not interchangeable.
   */
  public static final String MODIFIERID = "modifierid";
  public static final String PROCESSDEFINITIONID = "processDefinitionId";
  public static final String ACTIVITYID = "activityId";
  public static final String FORMKEY = "formkey";
  public static final String MOBILEFORMKEY = "mobileFormkey";
  public static final String SUBJECT = "subject";
  public static final String OPERATIONWHENSAVE = "operationWhenSave";
  public static final String FIELDMODIFIED = "fieldModified";
  /**
   * CREATORID is camel-case "creatorId", unlike CREATOR_ID further down, which is "creatorid" as
   * used by the dynamic-form mapping entity.
   */
  public static final String CREATORID = "creatorId";
  public static final String MODIFIER_ID = "modifierId";

  public static final String NUMBER = "number";
  public static final String PAGENUMBER = "pagenumber";
  public static final String FIELDNUMBER = "fieldnumber";
  public static final String HIDE = "hide";
  public static final String MODIFY = "modify";
  public static final String CREATOR_ID = "creatorid";
  /**
   * MODIFIERED holds the same "modifierid" as MODIFIERID above, so either name gives the column
   * the dynamic-form mapping entity uses.
   */
  public static final String MODIFIERED = "modifierid";
  public static final String PROCESSDEFINITION_ID = "processdefinitionid";
  public static final String TASKDEFINITIONKEY = "taskdefinitionkey";

  public static final String NAME = "name";
  public static final String PAGENAME = "pagename";
  public static final String FIELDNAME = "fieldname";

  public static final String BIZTRACENO = "biztraceno";
  public static final String BIZTRACENODESC = "biztracenodesc";
  public static final String PUSHSTATUSPLUGIN = "pushstatusplugin";
  public static final String PERMISSIONSPLUGIN = "permissionsplugin";

  public static final String BILLID = "billId";
  public static final String BILLNAME = "billName";
  public static final String REFERORGANIZATION = "referOrganization";
  public static final String BUSINESSFIELDMAPPINGINFO = "businessFieldMappingInfo";
  @Deprecated
  public static final String BILLSUBJECTNAME = "billSubjectName";
  public static final String BILLSUBJECT = "billSubject";
  public static final String SAMPLE = "sample";
  /**
   * ENTITYNUMBER is camel-case "entityNumber"; ENTITY_NUMBER below is "entitynumber", the key the
   * dynamic-form mapping queries filter on.
   */
  public static final String ENTITYNUMBER = "entityNumber";

  /**
   * FORM_KEY is "formKey" while FORMKEY above is "formkey"; they differ only in case.
   */
  public static final String FORM_KEY = "formKey";
  public static final String FORMKEYNAME = "formKeyName";
  public static final String BILLSUBJECTMOBNAME = "billSubjectMobName";
  public static final String BILLSUBJECTMOB = "billSubjectMob";
  public static final String SUBJECTSHOWNAME = "subjectShowname";
  public static final String MAINFIELD = "mainfield";
  public static final String ID = "id";
  public static final String LEFTBRACKET = "leftbracket";
  public static final String PARAMNUMBER = "paramnumber";
  /**
   * OPERATION and OPERATION_NUMBER further down hold the same string "operation".
   */
  public static final String OPERATION = "operation";
  public static final String VALUE = "value";
  public static final String RIGHTBRACKET = "rightbracket";
  public static final String LOGIC = "logic";
  public static final String VALUETYPE = "valuetype";
  public static final String SEQ = "seq";
  public static final String ENTITY_NUMBER = "entitynumber";
  public static final String TYPE = "type";
  public static final String ELEMENTID = "elementid";
  /**
   * ENTRYENTITY and ORGTYPEENTRYENTITY below hold the same "entryentity".
   */
  public static final String ENTRYENTITY = "entryentity";
  public static final String CATEGORY = "category";

  public static final String KEYWORD = "key";

  public static final String DEPLOYMENT_TIME = "deploymenttime";
  public static final String ENGINE_VERSION = "engineversion";
  public static final String PARENTSCHEMEID = "parentschemeid";
  public static final String STATE = "state";
  public static final String ISDEFAULT = "isdefault";
  public static final String JSONRESOURCEID = "jsonresourceid";
  public static final String JSONPATCHID = "jsonpatchid";
  public static final String XMLRESOURCEID = "xmlresourceid";
  public static final String CONDITIONID = "conditionid";
  public static final String CONDITIONTEXT = "conditiontext";
  public static final String CONDITIONEXPRESSION = "conditionexpression";
  public static final String SOURCEKEY = "sourcekey";
  public static final String CREATEDATE = "createdate";
  public static final String MODIFYDATE = "modifydate";
  /**
   * STATUS and ENABLE below name the two columns the dynamic-form mapping queries test, status
   * against "0" and enable against "1".
   */
  public static final String STATUS = "status";



  /**
   * Management org type constants.
   */

  public static final String ORGTYPEENTRYENTITY ="entryentity";
  /**
   * The keys from SCHEMEID through ORGRELATION are all camel-case, unlike the lower-case column
   * keys above.
   */
  public static final String SCHEMEID ="schemeId";
  public static final String CONDITION_EXPRESSION = "conditionExpression";
  public static final String MAINDESCRIPTION = "mainDescription";
  /**
   * ORGUNITID "orgUnitId" differs only in case from ORGUNIT_ID "orgunitid" further down.
   */
  public static final String ORGUNITID = "orgUnitId";
  public static final String BUSINESSORGFIELD = "businessOrgField";
  public static final String ROLEID = "roleId";
  public static final String REFERENCEPERSON = "referencePerson";
  public static final String REPORTTYPE = "reportType";
  public static final String PERSONRELATION = "personRelation";
  public static final String REFERENCEORG = "referenceOrg";
  public static final String ORGRELATION = "orgRelation";

  public static final String PROCDEF_ID = "procdefId";
  public static final String TASKACTIVITYID = "taskActivityId";
  public static final String ACTIVITYNAME = "activityname";
  public static final String DEFAULTCONDITION = "defaultCondition";

  public static final String REQUIRED = "required";
  public static final String CONDRULEID = "condRuleId";
  public static final String SHOWVALUE = "showValue";
  public static final String RELATIONTYPE = "relationType";
  public static final String MODELJSONPARTID = "modeljsonpartid";
  public static final String DIMENSIONFIELD = "dimensionField";
  public static final String REFERENCEPERSONSHOWVALUE = "referencePersonShowValue";
  public static final String REFERENCEORGSHOWVALUE = "referenceOrgShowValue";
  public static final String REPORTTO = "reportTo";
  public static final String COLLABORATIONPARAMS = "collaborationParams";


  /**
   * MODELID and MODEL_ID both hold "modelid", and PROCESS_DEFINITION_ID repeats "procdefid" from
   * PROCDEFID.
   */
  public static final String MODELID = "modelid";
  public static final String PROCESS_DEFINITION_ID = "procdefid";
  public static final String EXCEPTION_CONFIG = "exceptionconfig";
  public static final String STRAT_CONDITION = "startcondition";
  public static final String CONDITIONNAL_RULE_ID = "condruleid";
  public static final String OPERATION_NUMBER = "operation";
  public static final String IS_ALLOW_NEXT_PERSON_WHEN_PROC_START = "isallownextperson";

  /**
   * ENABLE and ENABLE_ENABLE share the string "enable"; ENABLE_ENABLE, ENABLE_DISABLE and
   * ENABLE_TESTING form a group of three strings under one prefix.
   */
  public static final String ENABLE = "enable";
  public static final String ALLOWSTART = "allowstart";
  public static final String BATCHNUMBER = "batchnumber";
  public static final String BATCHNUMNAME = "batchnumname";
  public static final String STARTTYPE = "starttype";
  public static final String EVENTNUMBER = "eventnumber";
  public static final String PROCESSTYPE = "processtype";
  /**
   * STARTTYPE_EVENT holds "event" and is grouped by prefix with the STARTTYPE key above it.
   */
  public static final String STARTTYPE_EVENT = "event";
  public static final String ENABLE_ENABLE = "enable";
  public static final String ENABLE_DISABLE = "disable";
  public static final String ENABLE_TESTING = "testing";
  public static final String NEWEST = "newest";
  public static final String HISTORICAL = "historical";
  public static final String CATEGORY_ID = "categoryid";
  public static final String DEPLOYMENTID = "deploymentid";
  /**
   * The constant's name and value differ, since RESOURCE_NAME holds "resourceid", so search by
   * value when tracing where that string is used.
   */
  public static final String RESOURCE_NAME = "resourceid";
  public static final String GRAPH_NAME = "graphname";
  public static final String ENTRABILL = "entrabill";
  public static final String BUSINESSID = "businessid";
  public static final String ENTRABILL_ID = "entrabillid";
  public static final String ORGUNIT_ID = "orgunitid";
  public static final String ORGVIEWID = "orgviewid";
  public static final String CATEGORY_NAME = "categoryname";
  public static final String GRAPHICAL_DEFINED = "graphicaldefined";
  public static final String PARENT_PROC_ID = "parentprocid";
  public static final String MODEL_ID = "modelid";
  public static final String VERSION_DESCRIPTION = "versiondesc";
  public static final String VERSIONSTATE = "versionstate";
  public static final String PUBLISHNAME = "publishname";

  public static final String APPLICATIONID = "applicationid";

  public static final String PRIMARYSUBPROCESS = "primarysubprocess";
  /**
   * PRIMARYSUBPROCESS_VALUE_MAIN and PRIMARYSUBPROCESS_VALUE_SUB hold "main" and "sub", grouped by
   * prefix under the PRIMARYSUBPROCESS key.
   */
  public static final String PRIMARYSUBPROCESS_VALUE_MAIN = "main";
  public static final String PRIMARYSUBPROCESS_VALUE_SUB = "sub";
  public static final String INFOJSONID = "infoJsonId";

  public static final String ACTID = "actId";
  public static final String ENTITYNAME = "entityName";

  /**
   * Role management related data constants
   */
  public static final String ORGUNIT = "orgUnit";
  /**
   * ORGUNIT just above holds camel-case "orgUnit", the key KeyAuditorEntityImpl reads and its
   * manager selects, as distinct from ORGUNIT_ID "orgunitid".
   */
  public static final String MANAGER = "manager";
  public static final String ROLEENTRY = "roleentry";
  public static final String USECOUNT = "useCount";
  public static final String ROLETYPE = "roleType";
  public static final String INCLUDADMINSUB = "includadminsub";
  public static final String PARAM = "param";

  /**
   * Suspension state constants
   */

  public static final SuspensionState ACTIVE = new SuspensionState.SuspensionStateImpl("1", "active");
  /**
   * ACTIVE, SUSPENDED and CUSTOMSUSPEND are static final instances, each built from a code string
   * and a name string: "1", "2" and "101" with "active", "suspended" and "customSuspend".
   */
  public static final SuspensionState SUSPENDED = new SuspensionState.SuspensionStateImpl("2", "suspended");
  public static final SuspensionState CUSTOMSUSPEND = new SuspensionState.SuspensionStateImpl("101", "customSuspend");

  /**
   * MOBILEFORMKEYNAME "mobileFormKeyName" differs in case from MOBILEFORMKEY "mobileFormkey" near
   * the top.
   */
  public static final String MOBILEFORMKEYNAME = "mobileFormKeyName";

  /**
   * KEYAUDITOR at the end holds "keyauditor", the same entry-collection key that
   * KeyAuditorEntityImpl reads for getUser and KeyAuditorEntityManagerImpl selects.
   */
  public static final String ROLEDIMENSION = "roledimension";

  /**
   * plugin key to allow viewer to view chat big icon flow image
   */
  public static final String VIEW_CHAT_FLOW_PERM_PLUGIN = "viewchatflowpermplugin";

  /**
   * plugin key to filter approval records
   */
  public static final String FILTER_APPROVAL_RECORD_PLUGIN = "filterapprovalrecordplg";


  /**
   * approval classified members constants
   */
  public static final String KEYAUDITOR = "keyauditor";
}
